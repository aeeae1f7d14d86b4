/*
 * Shows a list of conversations from MockMessageData, plus an avatar and name picked by a rotating
 * index. Conversations are loaded once by an OnlineLoadTask that writes the result into the
 * fragment through its owner field, and populateList then shuffles and shows them. A switch slides
 * the list in or out. Pull-down and pull-up wait one second on a plain thread and post a handler
 * message that only resets the indicator or the footer. The theme receiver is registered in
 * setupContainer and removed in onDestroy.
 */
package com.syberen.smartcall.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.MessageChatActivity;
import com.syberen.smartcall.activities.SearchActivity;
import com.syberen.smartcall.custom.ProgressBarCircular;
import com.syberen.smartcall.custom.PullToRefreshListView;
import com.syberen.smartcall.custom.RoundedImageView;
import com.syberen.smartcall.tables.MessageItem;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.ActionBarHelper;
import unnamed.AdsHelper;
import unnamed.BaseFragment;
import unnamed.ListFooter;
import unnamed.MockMessageData;
import unnamed.OnlineMessageAdapter;
import unnamed.ThemeResolver;
import unnamed.ThreadSelector;

public class OnlineFragment extends BaseFragment
{
    private PullToRefreshListView listView;
    private OnlineMessageAdapter adapter;
    private ArrayList<MessageItem> items;
    private FrameLayout container;
    private RelativeLayout adContainer;
    private ActionBarHelper actionBarHelper;
    private ThreadSelector threadSelector;
    private ActionBrodcastListener themeReceiver;
    private View rootView;
    private SwitchCompat toggle;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    private ProgressBarCircular progressBar;
    /**
     * Tracks what the switch last asked for. It flips on each click before the slide starts, so it
     * can run ahead of an animation still in progress.
     */
    private boolean listVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.online_layout, container, false);
        toggle = (android.support.v7.widget.SwitchCompat)rootView.findViewById(R.id.switchcompat);
        progressBar = (com.syberen.smartcall.custom.ProgressBarCircular)rootView.findViewById(R.id.online_progress);
        listView = (com.syberen.smartcall.custom.PullToRefreshListView)rootView.findViewById(R.id.online_list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int index, long id)
            {
                // Opens the chat screen with no extras, so the tapped row does not select a
                // conversation.
                Intent intent = new Intent(context, MessageChatActivity.class);
                startActivity(intent);
            }
        });
        listVisible = true;
        // Starts true to match the list being shown; each click flips it and slides the list in or
        // out.
        toggle.setOnClickListener(new android.view.View.OnClickListener(){
            public void onClick(android.view.View v)
            {
                listVisible = !listVisible;
                if(listVisible){
                    showList();
                }
                else
                    hideList();
            }
        });
        listView.setPullDownStateListener(new PullToRefreshListView.PullDownStateListener() {
            @Override
            public void onPullDown(PullToRefreshListView sender) {
                listView.setRefreshing(true);

                // Nothing is reloaded here. A background thread waits one second and posts message
                // 1, which only stops the refresh indicator.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(1000);
                            handler.sendEmptyMessage(1);
                        } catch (InterruptedException e) {

                        }
                    }
                }.start();
            }
        });

        listView.setPullUpStateListener(new PullToRefreshListView.PullUpStateListener() {
            @Override
            public void onPullUp(PullToRefreshListView sender) {

                // Load-more likewise waits one second and posts message 2, which returns the
                // footer to Idle without adding rows.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(1000);
                            handler.sendEmptyMessage(2);
                        } catch (InterruptedException e) {

                        }
                    }
                }.start();
            }
        });
        // profileIndex rises once per created view and wraps when it reaches 7. The indices used
        // therefore run 1,2,3,4,5,6,0,1,…, so icons and names need at least 7 entries.
        profileIndex++;
        avatarView = (RoundedImageView)rootView.findViewById(R.id.personal_profile_imageview);
        nameView = (TextView)rootView.findViewById(R.id.name_textview);
        if(profileIndex == 7)
            profileIndex = 0;
        // The same index selects both the icon and the name, so the two arrays must line up entry
        // for entry.
        avatarView.setImageResource(MockMessageData.getInstance().icons[profileIndex]);
        nameView.setText(MockMessageData.getInstance().names[profileIndex]);
        return rootView;
    }
    private RoundedImageView avatarView ;
    private TextView nameView;
    /**
     * On a theme change it clears the action bar and calls setupActionBar, which attaches a new
     * helper and adds the buttons again.
     */
    public class ActionBrodcastListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("action.intent.UPDATE_BACKGROUND_THEME"))
            {
                actionBarHelper.clear();
                setupActionBar();

            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // setupContainer must come first: it finds the container that setupActionBar attaches to
        // and registers the theme receiver. The load starts last, after the views exist.
        setupContainer();
        setupAds();
        setupActionBar();
        startLoader();
    }
    private void setupContainer()
    {
        container = (FrameLayout)rootView.findViewById(R.id.online_container);
        actionBarHelper = new ActionBarHelper();
        actionBarHelper.attach(getActivity(), container);

        themeReceiver = new ActionBrodcastListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.intent.UPDATE_BACKGROUND_THEME");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeReceiver, filter);

    }

    private void setupAds()
    {
        adContainer = (RelativeLayout)getActivity().findViewById(R.id.online_bottom_ads_view);
        AdsHelper.loadAds(getActivity(),adContainer);
    }

    private void checkAdStatus(){
        if(AdsHelper.shouldShowAd(getActivity()))
        {

        }
    }
    private void showList(){
        // The list is set VISIBLE when the slide starts, so it is seen moving in over the 700 ms.
        YoYo.with(Techniques.SlideInUp)
                .duration(700)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        listView.setVisibility(View.VISIBLE);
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

                }).playOn(listView);
    }
    private void hideList(){
        // The list stays visible while it slides out and is set GONE only when the 700 ms
        // animation ends.
        YoYo.with(Techniques.SlideOutDown)
                .duration(700)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                }).playOn(listView);
    }

    private void setupActionBar()
    {
        // Actions go on a new helper over the same container, which the theme receiver clears.
        actionBarHelper = new ActionBarHelper();
        actionBarHelper.attach(getActivity(), container);

        View.OnClickListener listener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                checkAdStatus();
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("param_open_as", 1);
                startActivity(intent);
            }
        };

        // Adds the search button and sets the menu button's drawable to the plus icon, both with
        // the promoted layout for the current theme.
        actionBarHelper.addMenuButton(getResources().getDrawable(R.drawable.ic_action_search),listener, ThemeResolver.getInstance().getPromotedButtonLayout(getActivity()));
        actionBarHelper.setMenuButton(getResources().getDrawable(R.drawable.plus), ThemeResolver.getInstance().getPromotedButtonLayout(getActivity()));
    }
    private Context context;
    public void onAttach(Activity activity)
    {
        // Stored for the click handlers and for OnlineLoadTask, which reads owner.context on its
        // background thread. onDestroy clears it.
        context = activity;
        super.onAttach(activity);
    }


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void startLoader(){
        // Loads the conversations in an OnlineLoadTask owned by this fragment.
        loadTask = new OnlineLoadTask();
        // owner must be set before execute, since every callback reaches the fragment's fields
        // through it.
        loadTask.owner = this;
        loadTask.execute();

    }

    private OnlineLoadTask loadTask;
    private void populateList()
    {
        // Does nothing for a null or empty list, which leaves the old rows in place.
        if(items != null
                && items.size()>0)
        {
            if (adapter == null)
                adapter = new OnlineMessageAdapter(getActivity());
            // Shuffles items in place, so each load shows the conversations in a new random order.
            Collections.shuffle(items);
            listView.setVisibility(View.VISIBLE);
            adapter.setMessages(items);
            // add the adapter to listview
            listView.setAdapter(adapter);
            // The refresh indicator is switched on, and message 1 is queued straight after to
            // switch it off once the new rows are set.
            listView.setRefreshing(true);
            handler.sendEmptyMessage(1);
        }
    }

    public class OnlineLoadTask extends AsyncTask<Void, Void, Boolean>
    {
        OnlineFragment owner;
        protected Boolean loadInBackground(Void... params)
        {
            try
            {
                // getConversations supplies the list and the mobile conversations are appended to
                // that same list, which becomes owner.items. If the second call throws, items
                // already holds the first result and false is returned.
                owner.items = MockMessageData.getInstance().getConversations(owner.context);
                owner.items.addAll(MockMessageData.getInstance().getMobileConversations(owner.context));
            }
            catch (Exception ex)
            {
                return false;
            }
            return true;
        }

        protected void onLoaded(Boolean success)
        {
            super.onPostExecute(success);
            if(owner.progressBar != null)
                owner.progressBar.setVisibility(View.GONE);
            // success is not checked. populateList decides from items alone, so a load that set no
            // items keeps the previous rows.
            owner.populateList();
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            if(owner.progressBar != null)
                owner.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onLoaded(aBoolean);
        }
    }
    @Override
    public void onDestroy()
    {
        // Cancelling keeps onPostExecute from running against the fields nulled below.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The theme receiver is removed here because it was registered from onActivityCreated, not
        // per view.
        if(themeReceiver != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }
        progressBar = null;
        items = null;
        adapter = null;
        threadSelector = null;
        listView = null;
        container = null;
        rootView = null;
        context = null;
        super.onDestroy();
    }
    private int profileIndex;
    // what 1: pull-down refresh finished, what 2: load-more finished
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The sleeping threads post here, and the handler runs these cases on the looper it
            // was created with. That is the thread that built the fragment.
            switch (msg.what) {
                case 1:
                    listView.setRefreshing(false);
                    break;
                case 2:
                    listView.getLoadingFooter().setState(ListFooter.State.Idle);
                    break;
            }
        }
    };

}
