/*
 * Shows the stored message threads in a pull-to-refresh list and lets the user open, mark read or
 * delete them. loadThreads starts a ThreadLoadTask, which fills a new list in the background and
 * hands it to populateList on the UI thread. Each new load cancels the previous task. Loads are
 * started by view creation, onResume, pull-down, the local message-arrived broadcast and two
 * EventBus event types. The threads list, the adapter and selectedPosition are shared between the
 * long-press dialog and the load path. Handler message 1 stops the refresh indicator after each
 * populate.
 */
package com.syberen.smartcall.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.MessageChatActivity;
import com.syberen.smartcall.activities.SearchActivity;
import com.syberen.smartcall.custom.ProgressBarCircular;
import com.syberen.smartcall.custom.PullToRefreshListView;
import com.syberen.smartcall.services.SmartXService;
import com.syberen.smartcall.tables.LastMessageThread;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import unnamed.ActionBarHelper;
import unnamed.AdsHelper;
import unnamed.BaseFragment;
import unnamed.ListFooter;
import unnamed.MessageThreadEvent;
import unnamed.PaymentEvent;
import unnamed.ThemeResolver;
import unnamed.ThreadListAdapter;
import unnamed.UiHelper;

public class MessagesFragment extends BaseFragment
{
    private ProgressBarCircular progressBar;
    private View rootView;
    private PullToRefreshListView listView;
    private TextView emptyView;
    private ThreadListAdapter adapter;
    /**
     * Entries in adapter order. Each finished load replaces the whole list, while marking read and
     * removing change it in place before notifying the adapter.
     */
    private ArrayList<LastMessageThread> threads;
    private FrameLayout container;
    private RelativeLayout adContainer;
    private ActionBarHelper actionBarHelper;
    private Context context;
    private ThreadLoadTask loadTask;
    private ActionBrodcastListener themeReceiver;
    /**
     * Adapter index of the last long-pressed row. It is set before the thread dialog opens and
     * read again when an option is chosen; it is -1 until the first long press.
     */
    private int selectedPosition = -1;

    /**
     * Builds the fragment with the section number stored in its arguments under the key
     * "position".
     */
    public static MessagesFragment newInstance(int sectionNumber) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt("position", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.messages_layout, container, false);

        progressBar = (ProgressBarCircular)rootView.findViewById(R.id.msg_progress);
        listView = (com.syberen.smartcall.custom.PullToRefreshListView)rootView.findViewById(R.id.msg_list_view);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                           int index, long id)
            {
                // List positions are one ahead of the thread entries, so a long press on position
                // 3 selects threads entry 2.
                selectedPosition = index - 1;

                showThreadMenu();

                return true;
            }
        });

        emptyView = (TextView)rootView.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int index, long id)
            {
                // Applies the same one-off shift as the long press, but takes the thread id from
                // the adapter rather than from threads.
                long threadID = adapter.getThreadId(index - 1);
                MessageChatActivity.openChat(getActivity(), threadID);
            }
        });
        listView.setPullDownStateListener(new PullToRefreshListView.PullDownStateListener()
        {
            @Override
            public void onPullDown(PullToRefreshListView sender)
            {
                // Pull-down reloads from storage. Handler message 1 turns the indicator off once
                // populateList has run.
                listView.setRefreshing(true);
                loadThreads();
            }
        });

        listView.setPullUpStateListener(new PullToRefreshListView.PullUpStateListener()
        {
            @Override
            public void onPullUp(PullToRefreshListView sender)
            {

            }
        });

        // A null adapter makes the first populateList after the view is recreated build a new
        // adapter and attach it to the new list view.
        adapter = null;

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Registered in onViewCreated for the theme-change action. It clears the action bar and has
     * setupSearchAction add the search button again with the current promoted layout.
     */
    public class ActionBrodcastListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("action.intent.UPDATE_BACKGROUND_THEME"))
            {
                actionBarHelper.clear();
                setupSearchAction();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_thread_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Deletes every stored thread, then removeThread(-1) empties the in-memory list, since
            // any negative index means clear all.
            case R.id.clearAllThread:
                MessageThread.deleteAll();
                removeThread(-1);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Runs after onCreateView, so rootView and the activity's ad container exist.
        // setupContainer must come before setupSearchAction, which uses actionBarHelper.
        super.onActivityCreated(savedInstanceState);
        setupContainer();
        setupSearchAction();
        setupAds();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // BROADCAST
        themeReceiver = new ActionBrodcastListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.intent.UPDATE_BACKGROUND_THEME");
        // Both receivers go through the local broadcast manager, so only broadcasts sent through
        // it in this process reach them. onDestroyView unregisters both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(SmartXService.ACTION_MESSAGE_ARRIVED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter2);

        // This load overlaps the one onResume starts. loadThreads cancels the earlier task, so
        // only the later result is shown.
        loadThreads();
    }

    private void setupContainer()
    {
        container = (FrameLayout)rootView.findViewById(R.id.message_container);
        actionBarHelper = new ActionBarHelper();
        actionBarHelper.attach(getActivity(), container);
    }

    private void setupAds()
    {
        adContainer = (RelativeLayout)getActivity().findViewById(R.id.msg_bottom_ads_view);
        AdsHelper.loadAds(getActivity(),adContainer);
    }

    private void checkAdStatus(){
        if(AdsHelper.shouldShowAd(getActivity()))
        {

        }
    }
    private void showThreadMenu()
    {
        // selectedPosition must be a valid index into threads. For example, name "Ann" with number
        // "555" gives the title "Ann (555) ", while name "555" with number "555" gives just "555".
        final LastMessageThread thread = threads.get(selectedPosition);

        String title = (thread.hisName + " ("+thread.hisNumber+") ");
        if(thread.hisName.equals(thread.hisNumber))
            title = thread.hisNumber;
        UiHelper.buildDialog(context,
                title,
                R.array.message_thread_string,
                new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // The cases assume the order of the message_thread_string array: 0 opens
                        // the chat, 1 marks it read, 2 deletes it.
                        switch (i)
                        {
                            case 0:
                                MessageChatActivity.openChat(getActivity(),thread.threadID);
                                break;
                            case 1:
                                // Marks the stored messages read and zeroes the row's unreadcount
                                // to match. It then posts an UPDATE_MESSAGE_NOTIF event for
                                // subscribers of that type.
                                MessageItem.markThreadRead(thread.threadID);
                                markThreadRead(selectedPosition);
                                EventBus.getDefault().post( new PaymentEvent(PaymentEvent.PaymentEventType.UPDATE_MESSAGE_NOTIF) );
                                break;
                            case 2:
                                // Deletes the stored thread, then removes the same index from
                                // threads and refreshes the adapter.
                                MessageThread.deleteById(thread.threadID);
                                removeThread(selectedPosition);
                                break;
                        }
                    }

                }).show();
    }
    private void markThreadRead(int index)
    {
        // Only the in-memory count is zeroed here; the caller has already marked the stored
        // messages.
        threads.get(selectedPosition).unreadcount = 0;
        adapter.notifyDataSetChanged();
    }
    private void removeThread(int index)
    {
        // Any index of -1 or below clears the whole list. Otherwise the entry at that adapter
        // index is removed, so the index must be in range.
        if(index<=-1)
            threads.clear();
        else
            threads.remove(index);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads the whole list whenever SmartXService broadcasts that a message arrived.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            loadThreads();
        }
    };

    @Subscribe
    public void onEvent(PaymentEvent event)
    {
        // Payment events of any other type are ignored here.
        if (event.getType() == PaymentEvent.PaymentEventType.UPDATE_MESSAGELIST_AND_CHATBOARD)
        {
            // refresh the list
            loadThreads();
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // EventBus delivers to the @Subscribe methods only between this register and the
        // unregister in onPause. The reload here picks up changes made while paused.
        EventBus.getDefault().register(this);
        loadThreads();
    }

    @Subscribe
    public void onEvent(MessageThreadEvent event)
    {
        // Any thread change reloads the whole list rather than one row.
        loadThreads();
        onThreadUpdated(event.getThreadId());
    }

    private void onThreadUpdated(long threadId)
    {
    }

    @Override
    public void onPause()
    {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void setupSearchAction()
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                checkAdStatus();
                // Uses the context stored in onAttach to start the search screen for messages.
                SearchActivity.startForMessage(context);
            }
        };

        View.OnClickListener buttonListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                checkAdStatus();
            }
        };

        // The button gets the search-opening listener and the promoted button layout that
        // ThemeResolver gives for the current context.
        actionBarHelper.addMenuButton(ContextCompat.getDrawable(getActivity(), R.drawable.message_in_notif_white), listener,
                ThemeResolver.getInstance().getPromotedButtonLayout(context));
    }

    public void onAttach(Activity activity)
    {
        // Kept for the dialog and the search launch, which both run after attach. onDestroy clears
        // it.
        context = activity;
        super.onAttach(activity);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void loadThreads()
    {
        // A running load is cancelled before the new one starts. AsyncTask does not call
        // onPostExecute for a cancelled task, so an older result cannot overwrite a newer one.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new ThreadLoadTask();
        loadTask.execute();
    }

    private void populateList()
    {
        // Runs on the UI thread from onLoaded. The adapter is created once per view, and after
        // that it is only handed the new list.
        if(threads != null
                && threads.size() >= 0)
        {
            if (adapter == null)
            {
                adapter = new ThreadListAdapter(getActivity());
                listView.setAdapter(adapter);
            }

            listView.setVisibility(View.VISIBLE);
            adapter.setThreads(threads);
            // The refresh indicator is switched on and message 1 is queued to switch it off once
            // the adapter has the new list.
            listView.setRefreshing(true);
            handler.sendEmptyMessage(1);
        }
    }

    public class ThreadLoadTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Each task has its own list, so a cancelled task's partial result never reaches threads.
         */
        private final ArrayList<LastMessageThread> loaded = new ArrayList<>();

        protected Boolean loadInBackground(Void... params)
        {
            try
            {
                // A new list is filled here and handed over on the UI thread by onLoaded, so the
                // list the adapter shows is never changed off the UI thread.
                loaded.addAll(LastMessageThread.getAll());
            }
            catch (Exception ex)
            {
                // When getAll throws, loaded stays empty. onLoaded still installs it, so the list
                // shows as empty.
                return false;
            }
            return true;
        }

        protected void onLoaded(Boolean success)
        {
            super.onPostExecute(success);
            if(progressBar != null)
                progressBar.setVisibility(View.GONE);
            // The result is installed whatever success says.
            threads = loaded;
            populateList();
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            if(progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onLoaded(aBoolean);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadInBackground(params);
        }
    }

    @Override
    public void onDestroyView()
    {
        // The adapter belonged to the destroyed list view, so it is dropped and the next
        // populateList recreates it. Both receivers registered in onViewCreated are removed here.
        super.onDestroyView();

        adapter = null;

        if(themeReceiver != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }
        if (refreshReceiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onDestroy()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Queued messages 1 and 2 are dropped so handleMessage does not reach listView after it is
        // nulled below.
        if (handler != null)
        {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
        }

        progressBar = null;
        threads = null;
        adapter = null;
        listView = null;
        container = null;
        rootView = null;
        context = null;

        super.onDestroy();

    }
    /**
     * Created with the looper of the thread that constructs the fragment. Message 1 ends the
     * pull-down refresh; message 2 returns the list footer to Idle.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 1:
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    listView.setRefreshing(false);

                    break;
                case 2:
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    listView.getLoadingFooter().setState(ListFooter.State.Idle);
                    break;
            }
        }


    };
}
