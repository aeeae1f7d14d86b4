/*
 * Shows a fixed set of group rows and a floating action bar whose buttons open the add-group
 * screen. Views are found through the activity, so setup waits for onActivityCreated, when the
 * fragment's view is attached. onViewCreated registers a local theme receiver that rebuilds the
 * add-group buttons on a new helper, as onActivityCreated does. The receiver is unregistered in
 * onDestroyView, and onDestroy drops the held views and context.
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

import unnamed.BaseFragment;
import unnamed.ActionBarHelper;
import unnamed.ThemeResolver;
import unnamed.AdsHelper;

public class GroupFragment extends BaseFragment {

	private View rootView;
	private Context context;
	private FrameLayout container;
	private ActionBarHelper actionBarHelper;
	private RelativeLayout schoolGroup;
	private RelativeLayout partyGroup;
	private RelativeLayout funnyPhotosGroup;
	private RelativeLayout roommatesGroup;

	private ActionBrodcastListener themeReceiver;
	/**
	 * Shared by all four group rows; setupViews installs whatever this field holds at that moment,
	 * and a later assignment does not reach the rows.
	 */
	View.OnClickListener groupClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.group_layout, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupViews();
		setupAddGroupButton();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		themeReceiver = new ActionBrodcastListener();
		IntentFilter themeFilter = new IntentFilter();
		themeFilter.addAction("action.intent.UPDATE_BACKGROUND_THEME");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeReceiver, themeFilter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(themeReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
			themeReceiver = null;
		}
	}

	private void setupViews() {
		// Found through the activity rather than rootView, which works because the fragment's view
		// is already attached when onActivityCreated runs.
		container = (FrameLayout) getActivity().findViewById(R.id.group_container);
		actionBarHelper = new ActionBarHelper();
		actionBarHelper.attach(getActivity(), container);
		schoolGroup = (RelativeLayout) getActivity().findViewById(R.id.school_group);
		partyGroup = (RelativeLayout) getActivity().findViewById(R.id.party_group);
		funnyPhotosGroup = (RelativeLayout) getActivity().findViewById(R.id.funny_photos_group);
		roommatesGroup = (RelativeLayout) getActivity().findViewById(R.id.roommates_group);
		// Raises the container above its siblings so the helper's buttons are drawn over the group
		// rows.
		container.bringToFront();

		schoolGroup.setOnClickListener(groupClickListener);
		partyGroup.setOnClickListener(groupClickListener);
		funnyPhotosGroup.setOnClickListener(groupClickListener);
		roommatesGroup.setOnClickListener(groupClickListener);

	}
	private void checkBottomAds() {
		// the result is not acted upon
		if(AdsHelper.shouldShowAd(getActivity())) {

		}
	}

	private void setupAddGroupButton() {
		// The buttons go on a new helper over the same container, which the theme receiver clears.
		actionBarHelper = new ActionBarHelper();
		actionBarHelper.attach(getActivity(), container);

		View.OnClickListener addGroupListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBottomAds();
				Intent intent = new Intent(context, AddNewGroupActivity.class);
				startActivity(intent);
			}
		};
		// Adds the add-group entry with its listener, then sets the main menu button to the plus
		// icon, both in the theme's current promoted layout.
		actionBarHelper.addMenuButton(getResources().getDrawable(R.drawable.ic_group_add), addGroupListener, ThemeResolver.getInstance().getPromotedButtonLayout(context));
		actionBarHelper.setMenuButton(getResources().getDrawable(R.drawable.plus), ThemeResolver.getInstance().getPromotedButtonLayout(context));
	}

	@Override
	public void onAttach(Activity activity) {
		// Set before super so the add-group listener and the themed layouts have a context;
		// cleared in onDestroy.
		context = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		rootView = null;
		context = null;
		container = null;
		schoolGroup = null;
		partyGroup = null;
		funnyPhotosGroup = null;
		roommatesGroup = null;
		super.onDestroy();
	}

	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if(intentAction.equals("action.intent.UPDATE_BACKGROUND_THEME")) {
				// Clears the current helper's buttons before setupAddGroupButton attaches a new
				// helper, so the newly themed buttons replace the old ones.
				actionBarHelper.clear();
				setupAddGroupButton();
			}
		}
	}
}
