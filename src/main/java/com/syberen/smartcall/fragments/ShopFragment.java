/*
 * Shows the group list screen with a floating add-group action. The layout is inflated in
 * onCreateView; then, in onActivityCreated, four group rows and a container are found through the
 * activity and an ActionBarHelper is attached whose button opens AddNewGroupActivity. The context
 * saved in onAttach feeds that intent and the button layout lookups until onDestroy clears it. A
 * local broadcast receiver, registered in onViewCreated and removed in onDestroyView, clears and
 * rebuilds the add-group button on each theme-update broadcast.
 */
package com.syberen.smartcall.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.AddNewGroupActivity;

import unnamed.ActionBarHelper;
import unnamed.AdsHelper;
import unnamed.BaseFragment;
import unnamed.ThemeResolver;

public class ShopFragment extends BaseFragment {
    private View rootView;
    private RelativeLayout schoolGroupLayout, partyGroupLayout, funnyPhotosGroupLayout, roommatesGroupLayout;
    private FrameLayout groupContainer;
    /**
     * The host activity saved in onAttach; the add-group click and ThemeResolver both use it, and
     * it is null after onDestroy.
     */
    private Context context;
    private ActionBarHelper actionBarHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.group_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        themeReceiver = new ActionBrodcastListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.intent.UPDATE_BACKGROUND_THEME");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeReceiver, intentFilter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initGroupViews();
        initAddGroupButton();
    }

    View.OnClickListener rowClickListener;

    private void initGroupViews() {
        // The container and rows are looked up through the activity, so this must run after the
        // fragment's view is attached, which onActivityCreated provides.
        groupContainer = (FrameLayout) getActivity().findViewById(R.id.group_container);
        actionBarHelper = new ActionBarHelper();
        actionBarHelper.attach(getActivity(), groupContainer);

        schoolGroupLayout = (RelativeLayout) getActivity().findViewById(R.id.school_group);
        partyGroupLayout = (RelativeLayout) getActivity().findViewById(R.id.party_group);
        funnyPhotosGroupLayout = (RelativeLayout) getActivity().findViewById(R.id.funny_photos_group);
        roommatesGroupLayout = (RelativeLayout) getActivity().findViewById(R.id.roommates_group);
        // Moves the container to the top of its parent's drawing order, so its buttons draw over
        // the group rows.
        groupContainer.bringToFront();

        schoolGroupLayout.setOnClickListener(rowClickListener);
        partyGroupLayout.setOnClickListener(rowClickListener);
        funnyPhotosGroupLayout.setOnClickListener(rowClickListener);
        roommatesGroupLayout.setOnClickListener(rowClickListener);
    }

    private void maybeShowAd() {
        if (AdsHelper.shouldShowAd(getActivity())) {
        }
    }

    /**
     * Builds a new ActionBarHelper on the group container and adds the add-group and plus
     * buttons. The click starts AddNewGroupActivity using the context saved in onAttach.
     */
    private void initAddGroupButton() {
        // Replaces the helper built in initGroupViews; the theme receiver runs this method again,
        // so each refresh builds a fresh helper on the same container.
        actionBarHelper = new ActionBarHelper();
        actionBarHelper.attach(getActivity(), groupContainer);

        View.OnClickListener addGroupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maybeShowAd();
                // Uses the context saved in onAttach rather than getActivity() to build the
                // intent.
                startActivity(new Intent(context, AddNewGroupActivity.class));
            }
        };
        actionBarHelper.addMenuButton(getResources().getDrawable(R.drawable.ic_group_add), addGroupListener, ThemeResolver.getInstance().getPromotedButtonLayout(context));
        actionBarHelper.setMenuButton(getResources().getDrawable(R.drawable.plus), ThemeResolver.getInstance().getPromotedButtonLayout(context));
    }

    private ActionBrodcastListener themeReceiver;

    public class ActionBrodcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.intent.UPDATE_BACKGROUND_THEME")) {
                actionBarHelper.clear();
                // re-initialize the button layout
                initAddGroupButton();
            }
        }
    }

    ;

    @Override
    public void onAttach(Activity activity) {
        // Saves the activity before calling super so the field is set by the time later callbacks
        // use it.
        this.context = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters after super, while getActivity() still returns the host; the field is nulled
        // so a repeat call skips this block.
        if (themeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the saved context and view references so the destroyed fragment no longer holds
        // the activity or its views.
        rootView = null;
        context = null;
        groupContainer = null;
        schoolGroupLayout = null;
        partyGroupLayout = null;
        funnyPhotosGroupLayout = null;
        roommatesGroupLayout = null;
        super.onDestroy();
    }
}
