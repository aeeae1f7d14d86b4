/*
 * Shows the stored call history in a pull-to-refresh list and lets the user call, message, delete
 * or open the contact behind each entry. Each reload cancels any running HistoryLoader and starts
 * a new one, whose result replaces callHistories on the main thread and reaches the list through
 * updateList and a message to handler. Reloads start from onViewCreated, onResume, a pull-down and
 * a message-arrived local broadcast, while deletions trim callHistories in place. The dial button
 * lives in an ActionBarHelper set up in onActivityCreated and is rebuilt when a theme broadcast
 * arrives. Receivers registered in onViewCreated are unregistered in onDestroyView, and onDestroy
 * cancels the task, drops pending messages and releases the views.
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
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.Dialer2Activity;
import com.syberen.smartcall.activities.InCallAndOutGoingActivity;
import com.syberen.smartcall.activities.MessageChatActivity;
import com.syberen.smartcall.custom.ProgressBarCircular;
import com.syberen.smartcall.custom.PullToRefreshListView;
import com.syberen.smartcall.services.SmartXService;
import com.syberen.smartcall.tables.CallHistory;
import com.syberen.smartcall.tables.MessageThread;

import java.util.ArrayList;
import java.util.Calendar;

import unnamed.ActionBarHelper;
import unnamed.AdsHelper;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.CallHistoryAdapter;
import unnamed.ListFooter;
import unnamed.ShowcaseHelper;
import unnamed.ThemeResolver;
import unnamed.UiHelper;

public class CallFragment extends BaseFragment {

    private static final String ARG_POSITION = "position";
    private final String plusShowcaseId = "callfragment_showcase_plus";
    private final String dialerShowcaseId = "callfragment_showcase_dialer";
    // what 1: pull-down refresh finished, what 2: load-more finished
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    listView.setRefreshing(false);
                    break;
                case 2:
                    adapter.notifyDataSetChanged();
                    listView.getLoadingFooter().setState(ListFooter.State.Idle);
                    break;
            }
        }
    };
    /**
     * The load in flight, or null; reloadHistory cancels it before starting the next, so only the
     * newest load reaches onPostExecute.
     */
    private CallFragment.HistoryLoader loadTask;
    /**
     * The host activity, stored in onAttach and cleared in onDestroy; used for dialogs, calls and
     * opening the dialer.
     */
    private Context context;
    private FrameLayout messageContainer;
    private View rootView;
    /**
     * Null until the first load ends, and set back to null in onCreateView and onDestroyView so
     * that updateList builds a new adapter for each new list view.
     */
    private CallHistoryAdapter adapter;
    private PullToRefreshListView listView;
    private ProgressBarCircular progressBar;
    /**
     * Rows currently shown, replaced wholesale by each finished load and trimmed in place by
     * removeHistory; an index here equals the list row position minus one.
     */
    private ArrayList<CallHistory> callHistories;
    private RelativeLayout adsView;
    private TextView emptyView;
    private ActionBrodcastListener themeListener;
    /**
     * Reloads the history whenever the service broadcasts that a message arrived.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            reloadHistory();
        }
    };
    /**
     * Index into callHistories of the row last long-pressed, read by showCallOptions and by its
     * delete action.
     */
    private int selectedPosition = -1;
    private ActionBarHelper showcase;

    public CallFragment() {

    }

    /**
     * Puts the position in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static CallFragment newInstance(int position) {
        CallFragment f = new CallFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.call_history_layout, container, false);
        progressBar = (ProgressBarCircular) rootView.findViewById(R.id.msg_progress);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.msg_list_view);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions run one above history indexes, so row 1 is callHistories entry 0.
                selectedPosition = position - 1;
                showCallOptions();
                return true;
            }
        });
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same one-row offset as the long-press handler; a tap calls the entry's number at
                // once.
                CallHistory history = adapter.getCallHistory(position - 1);
                InCallAndOutGoingActivity.startCall(context, history.hisNumber);
            }
        });

        listView.setPullDownStateListener(new PullToRefreshListView.PullDownStateListener() {
            @Override
            public void onPullDown(PullToRefreshListView listView) {
                // Shows the spinner at once; updateList clears it when the new load ends.
                CallFragment.this.listView.setRefreshing(true);
                reloadHistory();
            }
        });

        listView.setPullUpStateListener(new PullToRefreshListView.PullUpStateListener() {
            @Override
            public void onPullUp(PullToRefreshListView listView) {
            }
        });

        adapter = null;

        // Without this the fragment is never asked to add call_history_menu.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.call_history_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clearAllHistory:
                // Deletes every stored row first, then removeHistory(-1) empties the shown list
                // without a reload; if no adapter exists yet it reloads instead, reading the now
                // empty store.
                CallHistory.deleteAll();
                removeHistory(-1);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupShowcase must come first: setupDialButton adds its button to the showcase helper
        // that it creates.
        setupShowcase();
        setupDialButton();
        setupAds();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Theme changes arrive as a local broadcast; the listener rebuilds the dial button with
        // the new layout.
        themeListener = new ActionBrodcastListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.intent.UPDATE_BACKGROUND_THEME");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeListener, filter);

        IntentFilter receiverfilter = new IntentFilter();
        receiverfilter.addAction(SmartXService.ACTION_MESSAGE_ARRIVED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, receiverfilter);

        // Starts the first load as soon as the view exists.
        reloadHistory();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void setupShowcase() {

        messageContainer = (FrameLayout) rootView.findViewById(R.id.message_container);
        showcase = new ActionBarHelper();
        showcase.attach(getActivity(), messageContainer);

        showcase.setShowcaseListener(new ActionBarHelper.ShowcaseListener() {
            @Override
            public void onShow() {

                // Points the dialer hint at the helper's view 0 and dismisses the helper when the
                // user confirms.
                ShowcaseHelper.show(getActivity(), -1L, dialerShowcaseId, "The Dialer is here", "GOT IT", showcase.getShowcaseView(0),
                        new Runnable() {
                            @Override
                            public void run() {
                                showcase.dismiss();
                            }
                        });
            }

            @Override
            public void onHide() {
            }
        });
    }

    private void setupAds() {
        // The ad container is looked up in the host activity's layout, not in rootView, so it must
        // exist there by onActivityCreated.
        adsView = (RelativeLayout) getActivity().findViewById(R.id.msg_bottom_ads_view);
        AdsHelper.loadAds(getActivity(), adsView);
    }

    private void checkAdsState() {
        if (AdsHelper.shouldShowAd(getActivity())) {
        }
    }

    private void showCallOptions() {
        // selectedPosition was set by the long press just before this call.
        final CallHistory history = callHistories.get(selectedPosition);
        String title = history.hisName + " (" + history.hisNumber + ")";
        // When name and number are equal the title drops the repeat: name and number both 555 give
        // 555 rather than 555 (555).
        if (history.hisName.equals(history.hisNumber)) {
            title = history.hisNumber;
        }
        UiHelper.buildDialog(context, title, R.array.call_history_string,
                new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // Indexes follow the order of entries in R.array.call_history_string;
                        // reordering that array changes what each choice does.
                        switch (i) {
                            case 0:
                                // Reuses or creates the message thread between the two parties,
                                // stamped with the current time, and opens it.
                                MessageThread thread = MessageThread.findOrCreate(history.hisNumber, history.hisName, history.myNumber, history.myName,
                                        Calendar.getInstance().getTime());
                                MessageChatActivity.openChat(getActivity(), thread.getId());
                                break;
                            case 1:
                                InCallAndOutGoingActivity.startCall(getActivity(), history.hisNumber);
                                break;
                            case 2:
                                // Starts the call with both media flags set.
                                InCallAndOutGoingActivity.startCallWithMedia(getActivity(), history.hisNumber, true, true);
                                break;
                            case 3:
                                // The stored row goes first, then the same index leaves the shown
                                // list, so no reload is needed.
                                CallHistory.deleteById(history.getId());
                                Toast.makeText(getActivity(), getString(R.string.call_history_succesfully_deleted), Toast.LENGTH_SHORT).show();
                                removeHistory(selectedPosition);
                                break;
                            case 4:
                                AppUtils.openContactCard(getActivity(), history.hisNumber);
                                break;
                        }
                    }
                }).show();

    }

    private void removeHistory(int position) {
        // Before the first load has ended there is no list yet: a new load reads the rows left.
        if (adapter == null) {
            reloadHistory();
            return;
        }
        // Any negative position clears the whole list; otherwise exactly that index is removed,
        // and ArrayList.remove throws if it is out of range.
        if (position <= -1) {
            callHistories.clear();
        } else {
            callHistories.remove(position);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground re-reads the store so the list matches it.
        reloadHistory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupDialButton() {

        // Opens the dialer on tap after checking whether an ad should show.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAdsState();
                Dialer2Activity.start(context);
            }
        };
        // The button layout comes from the current theme, which is why a theme broadcast clears
        // and re-adds the button.
        showcase.addMenuButton(ContextCompat.getDrawable(getActivity(), R.drawable.ic_dialpad_white_24dp), clickListener,
                ThemeResolver.getInstance().getPromotedButtonLayout(context));

    }

    @Override
    public void onAttach(Activity activity) {
        // Kept so listeners and dialogs can use the activity without calling getActivity.
        context = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void reloadHistory() {
        // A cancelled AsyncTask never runs onPostExecute, so an older, slower load cannot
        // overwrite a newer result.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new CallFragment.HistoryLoader();
        loadTask.execute();
    }

    private void updateList() {
        // Nothing to show before any load has finished.
        if (callHistories == null || callHistories.size() < 0) return;
        // First result for this view: build the adapter and attach it to the list.
        if (adapter == null) {
            adapter = new CallHistoryAdapter(getActivity());
            listView.setAdapter(adapter);
        }

        listView.setVisibility(View.VISIBLE);
        adapter.setCallHistories(callHistories);
        // Marks the list refreshing, then the handler message clears it after notifying the
        // adapter, which also ends a pull-down that started this load.
        listView.setRefreshing(true);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old adapter belongs to the view now gone; the next updateList builds one for the new
        // view.
        adapter = null;
        // Cleared after unregistering so a second pass does not unregister it again.
        if (themeListener != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeListener);
            themeListener = null;
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a pending result from writing into the fields nulled below.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Pending refresh messages would otherwise touch the adapter and list after they are
        // released.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
        }
        progressBar = null;
        callHistories = null;
        adapter = null;
        listView = null;
        messageContainer = null;
        rootView = null;
        context = null;
        super.onDestroy();
    }

    /**
     * Each run reads a new list on the background thread, which replaces callHistories on the
     * main thread when the run ends. It returns false if reading throws.
     */
    public class HistoryLoader extends AsyncTask<Void, Boolean, Boolean> {

        /**
         * Filled only by this run, so a cancelled run cannot leave rows in the list the fragment
         * shows.
         */
        private ArrayList<CallHistory> loaded;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Created before reading, so even when getAll throws the list is empty rather than
                // null.
                loaded = new ArrayList<CallHistory>();
                loaded.addAll(CallHistory.getAll());
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onLoadResult(aBoolean);
        }

        protected void onLoadResult(Boolean result) {
            super.onPostExecute(result);
            // The result flag is not checked here: callHistories takes whatever was read, an empty
            // list when reading failed.
            callHistories = loaded;
            // progressBar is null once onDestroy has run.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            updateList();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the theme broadcast registered in onViewCreated.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("action.intent.UPDATE_BACKGROUND_THEME")) {
                // Removes the old button before adding one built with the new theme layout, so
                // buttons do not pile up.
                showcase.clear();
                setupDialButton();
            }
        }
    }
}
