/*
 * Lets the user pick group members from a list of conversations filtered by name, adding each
 * tapped name to the search field. The filter uses only the text after the last comma. Typing
 * posts message 1 to the handler after 300 ms, and this restarts on every change. When it fires,
 * reloadMessages cancels any running LoadMessagesTask and starts a new one, which rebuilds
 * allMessages and filteredMessages in the background, then on the main thread hides the progress
 * bar and rebinds the adapter. searchText and both lists are shared by the text watcher, the task
 * and updateList. A floating done button finishes the screen, and the photo view opens a
 * single-choice dialog that only shows a toast.
 */
package com.syberen.smartcall.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.custom.ProgressBarCircular;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import java.util.ArrayList;

import unnamed.ActionBarHelper;
import unnamed.MessageItemAdapter;
import unnamed.MockMessageData;
import unnamed.ThemeResolver;

public class AddNewGroupActivity extends BaseActivity {

    private EditText searchEditText;
    private ImageView addPersonImageView;
    private ListView listView;

    /**
     * Created on the first non-empty result and reused on later loads.
     */
    private MessageItemAdapter adapter;
    private Context context;
    private ProgressBarCircular progressBar;
    private LoadMessagesTask loadTask;
    /**
     * Rebuilt on every load from the conversations and mobile conversations of the mock data
     * source.
     */
    private ArrayList<MessageItem> allMessages;
    /**
     * Holds new items that copy only the name and the selected flag; null when nothing was loaded.
     */
    private ArrayList<MessageItem> filteredMessages;

    /**
     * Set to false while a row tap appends the name, so that the append does not start a search.
     */
    private boolean textWatchEnabled;
    /**
     * Read by filterMessages on the background thread; empty on start, so the first load lists
     * every named conversation.
     */
    private String searchText;
    
    private FrameLayout container;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_group_layout);

        context = this;
        initViews();
        reloadMessages();

        setupActionButtons();

    }

    private void initViews() {
        textWatchEnabled = true;
        searchText = "";
        searchEditText = (EditText) findViewById(R.id.search_edittext);
        addPersonImageView = (ImageView) findViewById(R.id.person_add_imageview);

        progressBar = (ProgressBarCircular) findViewById(R.id.msg_progress);
        listView = (ListView) findViewById(R.id.msg_list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Positions refer to the filtered list currently in the adapter.
                MessageItem messageItem = adapter.getMessageItem(position);
                messageItem.setSelected(true);
                String member = messageItem.messageThread.hisName + " , ";
                textWatchEnabled = false;
                // Example: tapping "ANDI" appends "ANDI , "; with the watcher off, searchText and
                // any pending search are left as they were.
                searchEditText.append(member);
                textWatchEnabled = true;
                // The color applies to the whole field, not just the appended name.
                searchEditText.setTextColor(Color.BLUE);
                selectItem(position);
            }
        });
        searchEditText.addTextChangedListener(textWatcher);
    }

    private void showPhotoPicker() {
        new MaterialDialog.Builder(this)
                .title(R.string.upload_image)
                .items(R.array.photo_string)
                .itemsCallbackSingleChoice(1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Only reports the chosen index and label.
                        Toast.makeText(context, which + ": " + text, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                })
                .positiveText(R.string.choose)
                .show();
    }


    private void selectItem(int position) {
        // Marks the tapped row in the adapter, and the refresh redraws the rows.
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();

    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (textWatchEnabled) {
                textWatchEnabled = true;
                // Only the text after the last picked name searches, e.g. "ANDI , su" searches "su".
                searchText = s.toString().substring(s.toString().lastIndexOf(',') + 1).trim();
                // Both checks together mean the text after the last comma is not blank.
                if (!TextUtils.isEmpty(searchText) && searchText.length() > 0) {
                    addPersonImageView.setVisibility(View.GONE);
                    // Debounces typing: each change drops the pending message and posts a new one,
                    // so a quick run of keystrokes produces a single search 300 ms after the last
                    // one.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 300);
                } else {
                    // The add-person icon returns when nothing follows the last comma, for example
                    // "ANDI , ".
                    addPersonImageView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * The done item finishes the activity, and the main button uses the theme's button layout.
     */
    private void setupActionButtons() {
        container = (FrameLayout)findViewById(R.id.add_group_container);
        ActionBarHelper fab = new ActionBarHelper();
        // The floating buttons are placed inside the add_group_container layout.
        fab.attach(this.context, container);
        fab.addMenuButton(getResources().getDrawable(R.drawable.ic_action_done), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        },R.layout.main_promoted_action_button_tick);

        // The main button's layout comes from the theme resolver, while the done button uses a
        // fixed layout.
        int layout = ThemeResolver.getInstance().getPromotedButtonLayout(context);
        fab.setMenuButton(getResources().getDrawable(R.drawable.plus), layout);

    }

    /**
     * Only clicks on photo_view act; clicks on any other view are ignored.
     */
    public void viewClickedHandler(View view) {

        if (R.id.photo_view == view.getId()) {
            showPhotoPicker();
        }

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops any other queued search before the reload, so one delayed message starts only
            // one load.
            handler.removeMessages(1);
            reloadMessages();
        }
    };

    private void reloadMessages() {

        if (loadTask != null) {
            // A cancelled AsyncTask does not get onPostExecute, so only the newest task refreshes
            // the list.
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadMessagesTask();
        // The Void array is passed as the varargs array itself, which is why doInBackground can
        // cast params back to Void[].
        loadTask.execute(new Void[0]);
    }

    private void updateList() {

        // A null or empty result hides the list instead of showing stale rows.
        if (filteredMessages != null && filteredMessages.size() > 0) {


            if (adapter == null) {
                adapter = new MessageItemAdapter(context);
            }
            listView.setVisibility(View.VISIBLE);
            adapter.setMessages(filteredMessages);
            listView.setAdapter(adapter);
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    public class LoadMessagesTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            return loadMessages((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            // The result is always a Boolean from loadMessages, and the list is refreshed whether
            // or not loading succeeded.
            onLoadFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        protected Boolean loadMessages(Void... voids) {
            boolean success = false;

            try {
                // Runs on the background thread and writes the shared fields that updateList later
                // reads on the main thread.
                allMessages = MockMessageData.getInstance().getConversations(context);
                allMessages.addAll(MockMessageData.getInstance().getMobileConversations(context));
                filteredMessages = filterMessages(allMessages, searchText);
                success = true;
            } catch (Exception e) {

                success = false;
            }

            return success;
        }

        protected void onLoadFinished(Boolean success) {
            // context is null after onDestroy, so a result arriving later leaves the views alone.
            if (context != null) {
                super.onPostExecute(success);

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                updateList();
            }
        }
    }

    /**
     * Returns null for a null or empty input; otherwise it matches names case-insensitively
     * against the searchText field, so "su" keeps "Susi" and "Agus", and an empty searchText keeps
     * every non-empty name.
     */
    private ArrayList<MessageItem> filterMessages(ArrayList<MessageItem> allmessages, String filter) {
        ArrayList<MessageItem> filtered = null;
        if (allmessages != null && allmessages.size() > 0) {

            filtered = new ArrayList<MessageItem>();
            for (int i = 0; i < allmessages.size(); i++) {
                String hisName = allmessages.get(i).messageThread.hisName.toLowerCase();
                if (!TextUtils.isEmpty(hisName) && hisName.contains(searchText.toLowerCase())) {
                    MessageItem filterMessageItem = new MessageItem();
                    filterMessageItem.messageThread = new MessageThread();
                    filterMessageItem.messageThread.hisName = allmessages.get(i).messageThread.hisName;
                    filterMessageItem.setSelected(allmessages.get(i).isSelected());
                    filtered.add(filterMessageItem);
                }
            }
        }
        return filtered;
    }


    @Override
    protected void onDestroy() {

        if (context != null) {

            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            if (handler != null) {
                // Drops a pending search so that no reload starts after the screen is gone.
                handler.removeMessages(1);
                handler = null;
            }
            adapter = null;
            filteredMessages = null;
            allMessages = null;
            progressBar = null;
            listView = null;
            searchEditText = null;
            context = null;
            super.onDestroy();
        }
    }
}
