/*
 * Searches the phone's contacts and acts on the chosen one. Each text change restarts a
 * CursorLoader, delayed so typing only triggers one query. The loader queries phone numbers by
 * name or number, limited to certain account types, and results go into a ContactCursorAdapter2
 * list. The intent sets what a tap does: mode 0 places a call, mode 1 opens a message thread, and
 * a plain-text share asks whether to send the shared text to that contact's chat. When nothing
 * matches but the text looks like a phone number, a card offers to call, message or add it as a
 * contact.
 */
package com.syberen.smartcall.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.custom.ProgressBarCircular;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.ContactCursorAdapter2;

public class SearchActivity extends BaseActivity {

    /**
     * Holds this activity from onCreate until onDestroy clears it.
     */
    private Context context;
    private AppCompatAutoCompleteTextView searchEditText;
    private ImageView cancelImage;
    private ProgressBarCircular progressBar;
    private ListView listView;
    private CardView zeroResultCard;
    TextView messagePanel;

    private ArrayList<MessageItem> pendingItems;

    private ArrayList<MessageItem> messageItems;
    private ContactCursorAdapter2 adapter;

    /**
     * The trimmed current query. The loader and the phone-pattern check both read it. It starts
     * empty, so the first load lists every contact.
     */
    private String searchText;
    /**
     * 0 means call, 1 means message, and -1 means no tap action. The initial value is replaced in
     * onCreate.
     */
    private int openMode = -1;
    private boolean sharing;

    public SearchActivity() {
        sharing = false;
        searchText = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);

        this.context = this;

        // Defaults to 0 (call) when the extra is absent, as with tel: intents. handleIntent sets a
        // share to -1 (no mode).
        this.openMode = AppUtils.getIntExtra(getIntent(), "param_open_as", 0);
        // Views are set up before handleIntent, because a tel: intent writes into searchEditText.
        // That write fires the text watcher and schedules a search.
        setupViews();
        initLoader();
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Uri data = intent.getData();

        // Only a text/plain share switches to sharing mode. Other send types leave the mode from
        // the extra unchanged.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                sharing = true;
                openMode = -1;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
            }
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getScheme().equals("tel")) {
            // For tel:5551234 the scheme-specific part is "5551234". Putting it in the box
            // searches for that number.
            searchEditText.setText(data.getSchemeSpecificPart());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                // If this screen was opened in another app's task, for example from a share, Up
                // rebuilds the parent's task stack. Otherwise it navigates back to the parent
                // within the current task.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntent(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void setupViews() {
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        this.searchEditText = (AppCompatAutoCompleteTextView) findViewById(R.id.search_edittext);
        AppUtils.showKeyboard(this, searchEditText);
        this.searchEditText.addTextChangedListener(textWatcher);

        this.cancelImage = (ImageView) findViewById(R.id.cancel_imageview);

        this.progressBar = (ProgressBarCircular) findViewById(R.id.msg_progress);
        this.listView = (ListView) findViewById(R.id.msg_list_view);

        zeroResultCard = (CardView) findViewById(R.id.search_zero_result_layout);
        messagePanel = (TextView) findViewById(R.id.message_panel);

        Button callButton = (Button) zeroResultCard.findViewById(R.id.search_zero_result_call_button);
        Button messageButton = (Button) zeroResultCard.findViewById(R.id.search_zero_result_message_button);
        Button addContactButton = (Button) zeroResultCard.findViewById(R.id.search_zero_result_add_contact_button);

        // The zero-result buttons act on the raw, untrimmed text in the box. The card holding them
        // is only visible when that text matches a phone pattern.
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callNumber(searchEditText.getText().toString());
                hideKeyboard();
                finish();
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finds or creates the thread with only the typed number. The name and own-number
                // fields are empty, and the current time is passed.
                @SuppressWarnings("deprecation")
                final MessageThread thread = MessageThread.findOrCreate(searchEditText.getText().toString(),
                        "", "", "", Calendar.getInstance().getTime());
                openChat(thread);
                hideKeyboard();
                finish();
            }
        });

        addContactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.openContactCard(SearchActivity.this, searchEditText.getText().toString());
                hideKeyboard();
                finish();
            }
        });

        listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView imageView = (ImageView) view.findViewById(R.id.pop_option_imageview);
                // The option icon's tag must hold the HashMap passed to showContactMenu. Returning
                // true consumes the long click, so no item click follows.
                adapter.showContactMenu((HashMap) imageView.getTag());
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
                // Maps the list position to a MessageItem whose messageThread carries the number
                // and names for this row.
                final MessageItem item = adapter.getMessageItem(position);
                // Mode 0 calls the row's number. Mode 1 finds or creates a thread from all four of
                // the row's fields and opens it. Mode -1 does neither.
                if (openMode == 0)
                    callNumber(item.messageThread.hisNumber);
                else if (openMode == 1) {
                    Date time = Calendar.getInstance().getTime();

                    @SuppressWarnings("deprecation")
                    final MessageThread thread = MessageThread.findOrCreate(item.messageThread.hisNumber,
                            item.messageThread.hisName, item.messageThread.myNumber, item.messageThread.myName, time);

                    openChat(thread);
                }
                hideKeyboard();

                // When sharing, no mode is set, so the tap itself neither calls nor opens a chat.
                // Confirming opens the chat on the thread with the shared text; cancelling just
                // finishes.
                if (sharing)
                    AppUtils.showDialogWithTwoButtons(SearchActivity.this, getText(R.string.search_from_sending_intent_title).toString(),
                            getText(R.string.search_from_sending_intent_content).toString(), "share", new Runnable() {
                        @Override
                        public void run() {
                            Date time = Calendar.getInstance().getTime();

                            @SuppressWarnings("deprecation")
                            final MessageThread thread = MessageThread.findOrCreate(item.messageThread.hisNumber,
                                    item.messageThread.hisName, item.messageThread.myNumber, item.messageThread.myName, time);

                            String text = AppUtils.getStringExtra(getIntent(), Intent.EXTRA_TEXT, "");
                            openChatWithText(thread, text);
                            finish();
                        }
                    }, "cancel", new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                else
                    finish();
            }
        });

        this.cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void openChat(final MessageThread thread) {
        MessageChatActivity.openChat(this, thread.getId());
    }

    private void openChatWithText(final MessageThread thread, final String text) {
        MessageChatActivity.openChatWithMessage(this, thread.getId(), text);
    }

    private void callNumber(final String number) {
        InCallAndOutGoingActivity.startCall(context, number);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimmed, so input made only of spaces counts as empty and reloads the full list.
            searchText = s.toString().trim();

            // Both branches reschedule the reload, so only the cancel icon differs. Removing the
            // pending message first pushes the query 300 ms past the last keystroke. Typing "ann"
            // quickly therefore runs a single query.
            if (!TextUtils.isEmpty(searchText) && searchText.length() > 0) {
                cancelImage.setVisibility(View.VISIBLE);
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 300);
            } else {
                cancelImage.setVisibility(View.GONE);
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 300);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Debounces typing: the contacts query is restarted 300 ms after the last text change
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clears any other pending reload before restarting, so each delayed message triggers
            // at most one query.
            handler.removeMessages(1);

            restartLoader();
        }
    };

    public void initLoader() {
        // initLoader reuses an existing loader with id 474, for example after recreation, instead
        // of querying again. restartLoader throws that loader away and calls onCreateLoader with
        // the current searchText.
        getSupportLoaderManager().initLoader(474, new Bundle(), this.loaderCallbacks);
    }

    public void restartLoader() {
        getSupportLoaderManager().restartLoader(474, new Bundle(), this.loaderCallbacks);
    }

    @SuppressWarnings("deprecation")
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final String[] projection = {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            };

            // An empty query lists every phone row from accounts whose type is exactly
            // "com.google" or contains "contacts.card" or "contacts.phone". Rows are sorted by
            // display name, ignoring case.
            if (TextUtils.isEmpty(searchText)) {
                return new CursorLoader(SearchActivity.this,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        "account_type= ? OR account_type LIKE ? OR account_type LIKE ?",
                        new String[]{"com.google", "%contacts.card%", "%contacts.phone%"},
                        "lower(display_name) ASC");
            }
            else
            {
                // data1 is the phone number column. "an" becomes the pattern "%an%", matched
                // against the name or the number. The parentheses keep the name/number OR apart
                // from the account-type ORs. The query text is passed as a selection argument, not
                // spliced into the SQL.
                return new CursorLoader(SearchActivity.this,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        "(display_name like ? or data1 like ?)" +
                                " and (account_type= ? OR account_type LIKE ? OR account_type LIKE ?)",
                        new String[]{"%" + searchText + "%", "%" + searchText + "%", "com.google", "%contacts.card%", "%contacts.phone%"},
                        "lower(display_name) ASC");
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            AppUtils.logPackageError(context, data.toString());

            showResults(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Called when the loader is about to close its cursor, so the adapter must let go of
            // it.
            showResults(null);
        }
    };

    private void showResults(Cursor cursor) {
        // listView is null after onDestroy, so late loader callbacks do nothing.
        if (listView != null) {
            if (cursor != null && cursor.getCount() > 0) {
                // Clears the field's dropdown adapter, so no suggestion popup covers the result
                // list.
                searchEditText.setAdapter(null);

                // The adapter is created once. Later loads swap in the new cursor, and swapCursor
                // leaves closing the old cursor to the loader.
                if (adapter == null) {
                    adapter = new ContactCursorAdapter2(context, SearchActivity.this, cursor, 0);
                    listView.setAdapter(adapter);
                }
                else
                    ((ContactCursorAdapter2)listView.getAdapter()).swapCursor(cursor);

                zeroResultCard.setVisibility(View.GONE);
                messagePanel.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            else {
                if (adapter == null) {
                    adapter = new ContactCursorAdapter2(context, SearchActivity.this, null, 0);
                    listView.setAdapter(adapter);
                }
                else
                    ((ContactCursorAdapter2)listView.getAdapter()).swapCursor(null);

                listView.setVisibility(View.GONE);

                // Checks the trimmed query. "555-1234" with no match shows the card and the
                // message panel, while "ann" with no match shows an empty screen.
                if (Patterns.PHONE.matcher(searchText).matches()) {
                    zeroResultCard.setVisibility(View.VISIBLE);
                    messagePanel.setVisibility(View.VISIBLE);
                } else {
                    zeroResultCard.setVisibility(View.GONE);
                    messagePanel.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the view and context references.
        if (context != null) {
            if (messageItems != null)
                messageItems = null;

            if (pendingItems != null)
                pendingItems = null;

            zeroResultCard = null;
            progressBar = null;
            listView = null;
            searchEditText = null;
            cancelImage = null;
            context = null;

            super.onDestroy();
        }
    }

    public static void startForCall(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // Mode 0 makes a tap on a result place a call.
        intent.putExtra("param_open_as", 0);
        context.startActivity(intent);
    }

    public static void startForMessage(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // Mode 1 makes a tap on a result open the contact's message thread.
        intent.putExtra("param_open_as", 1);
        context.startActivity(intent);
    }
}
