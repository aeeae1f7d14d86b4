/*
 * Starts a new message: phone contacts are loaded with a CursorLoader into a ContactCursorAdapter
 * shown in the list. Tapping a row highlights it, records it as selectedItem, shows its name and
 * slides in the button bar. The send button finds or creates a MessageThread for the selected
 * contact and opens MessageChatActivity with the typed text, and the location button toggles a
 * flag and its icon. A nested AsyncTask can fill messages from MockMessageData and show them
 * through SelectableListAdapter in the same list view. onDestroy cancels that task and clears the
 * views so late callbacks find null.
 */
package com.syberen.smartcall.activities;

import android.animation.Animator;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.custom.ProgressBarCircular;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import unnamed.ContactCursorAdapter;
import unnamed.MockMessageData;
import unnamed.SelectableListAdapter;

public class NewMessageActivity extends BaseActivity {

    /**
     * Null until the first loader result creates it; later results only swap its cursor.
     */
    ContactCursorAdapter adapter;
    private Context context;
    private RelativeLayout titleView;
    private TextView nameView;
    private EditText messageInput;
    /**
     * Written by LoadThreadsTask on its background thread and read by showMessageThreads on the
     * main thread after the task ends.
     */
    private ArrayList<MessageItem> messages;
    private ProgressBarCircular progressBar;
    private ListView messageList;
    private LoadThreadsTask loadTask;
    private SelectableListAdapter listAdapter;
    /**
     * Set true in initViews and flipped by the location button; in this class it only selects the
     * icon.
     */
    private boolean useLocation;
    private LinearLayout buttonViewParent;
    private ImageView locationIcon;
    /**
     * The row tapped last; the send button does nothing while this is null.
     */
    private MessageItem selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_message_layout);
        context = this;

        initViews();

        // Guarantees the first updateContacts call builds a new adapter and attaches it to the
        // list.
        adapter = null;

        loadContacts();
    }

    /**
     * Initialize the views.
     */
    private void initViews() {
        useLocation = true;
        locationIcon = (ImageView) findViewById(R.id.location_imageview);
        buttonViewParent = (LinearLayout) findViewById(R.id.message_button_view_parent);
        titleView = (RelativeLayout) findViewById(R.id.title_view);
        nameView = (TextView) findViewById(R.id.name_textview);
        messageInput = (EditText) findViewById(R.id.new_message_edittext);
        progressBar = (ProgressBarCircular) findViewById(R.id.msg_progress);
        messageList = (ListView) findViewById(R.id.msg_list_view);

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the position in the adapter and redraws the rows before the item is read.
                selectItem(position);

                // The row's messageThread supplies the name shown here and the numbers and names
                // used when sending.
                selectedItem = adapter.getMessageAt(position);
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(selectedItem.messageThread.hisName);
                selectedItem.setSelected(true);

                // Plays on every tap, so picking another contact replays the slide.
                showAnimatedButtons();
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title bar closes the screen.
                finish();
            }
        });
    }

    /**
     * Show the how buttons.
     */
    private void showAnimatedButtons() {
        // The bar becomes visible when the 500 ms slide starts, so the motion is seen from its
        // first frame.
        YoYo.with(Techniques.SlideInUp)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        buttonViewParent.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(findViewById(R.id.message_button_view_parent));
    }

    /**
     * Select the item.
     * @param position
     */
    private void selectItem(int position) {
        adapter.setSelectedPosition(position);
        // Without the notify the highlight would not change until the list redraws for another
        // reason.
        adapter.notifyDataSetChanged();
    }

    /**
     * Load and show the contacts.
     */
    public void loadContacts() {
        // initLoader reuses a running loader with the same id, e.g. after a rotation, and delivers
        // its last cursor instead of querying again; the empty Bundle is not read by
        // onCreateLoader.
        getSupportLoaderManager().initLoader(79, new Bundle(), cursorCallbacks);
    }

    /**
     * Show the message threads.
     */
    private void showMessageThreads() {
        // Null or empty messages hide the list instead of showing an empty adapter.
        if (messages != null && messages.size() > 0) {

            // Built once and reused; later calls only replace its items.
            if (listAdapter == null) {
                listAdapter = new SelectableListAdapter(context);
            }

            messageList.setVisibility(View.VISIBLE);
            listAdapter.setItems(messages);
            // Replaces whatever adapter the list had, including the contact adapter.
            messageList.setAdapter(listAdapter);

        } else {
            messageList.setVisibility(View.GONE);
        }
    }

    /**
     * Loader callbacks that supply the contacts data.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Rows come from the phone-number table, one per number, so a contact with two numbers
            // appears twice.
            String[] PROJECTION = new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
            };

            // Rows are ordered by display name ascending.
            String SORT = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
            // Null selection and arguments return every phone row.
            return new CursorLoader(NewMessageActivity.this,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION, null, null,
                    SORT);
        }


        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            updateContacts(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Passing null lets the adapter drop the cursor the loader is about to release.
            updateContacts(null);
        }
    };

    /**
     * Show the contacts.
     * @param data
     */
    public void updateContacts(Cursor data) {
        // The list is null after onDestroy, so a late loader result is ignored.
        if (messageList != null) {
            if (adapter == null) {

                adapter = new ContactCursorAdapter(this, data, 0);
                messageList.setAdapter(adapter);
            } else {
                adapter.swapCursor(data);
            }

            messageList.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Click event listener of the buttons.
     * @param v
     */
    public void viewClikedHandler(View v) {
        if (v.getId() == R.id.text_parent ||
            v.getId() == R.id.camera_parent ||
            v.getId() == R.id.picture_parent ||
            v.getId() == R.id.smiley_parent ||
            v.getId() == R.id.recording_parent) {

        } else if (v.getId() == R.id.send_parent) {

            // Send without a chosen contact is ignored.
            if (selectedItem != null) {
                Date currentTime = Calendar.getInstance().getTime();

                // An existing thread for these two parties is reused; otherwise one is created
                // stamped with currentTime.
                MessageThread thread = MessageThread.findOrCreate(
                        selectedItem.messageThread.hisNumber, selectedItem.messageThread.hisName,
                        selectedItem.messageThread.myNumber, selectedItem.messageThread.myName,
                        currentTime);

                // The typed text is handed to the chat, which stores and sends it once the thread
                // is loaded. Empty text only opens the chat.
                MessageChatActivity.openChatWithMessage(this, thread.getId(), messageInput.getText().toString());
            }

        } else  if (v.getId() == R.id.location_parent) {
            // Flips the flag; true shows ic_action_location and false the blue variant.
            useLocation = useLocation ? false : true;

            if (useLocation) {
                locationIcon.setBackgroundResource(R.drawable.ic_action_location);
            } else {
                locationIcon.setBackgroundResource(R.drawable.ic_action_location_blue);
            }
        }
    }

    /**
     * The class defines the threads loader.
     */
    public class LoadThreadsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is shown before the background work starts and hidden in onPostExecute.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Both lists are merged into one; any exception from either call returns false.
                messages = MockMessageData.getInstance().getConversations(context);
                messages.addAll(MockMessageData.getInstance().getMobileConversations(context));
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Context is null after onDestroy, so a result arriving later is dropped without
            // touching views.
            if (context != null) {
                super.onPostExecute(success);

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // The success flag is not checked; showMessageThreads decides from messages alone,
                // hiding the list when there is nothing.
                showMessageThreads();
            }
        }

    }

    @Override
    protected void onDestroy() {
        if (context != null) {
            if (loadTask != null) {
                // Passing true interrupts the background thread if it is still running.
                loadTask.cancel(true);
                loadTask = null;
            }

            // Cleared views make the null checks in the task and loader callbacks skip UI work.
            titleView = null;
            nameView = null;
            messages = null;
            progressBar = null;
            messageList = null;

            context = null;

            super.onDestroy();
        }
    }
}
