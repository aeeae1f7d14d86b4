/*
 * Shows the device's phone contacts in a pull-to-refresh list, loaded in the background through
 * the support LoaderManager and fed into a ThreadSelector adapter. The loader callbacks hand each
 * cursor to showCursor. On the first delivery showCursor builds the adapter, and after that it
 * swaps cursors, then posts to uiHandler to end the refresh indicator. The first view creation, a
 * pull-down and a saved new contact all use the same loader id, so a reload replaces the previous
 * query. A switch slides the list in and out, and a local theme broadcast rebuilds the add-contact
 * button on the action bar helper.
 */
package com.syberen.smartcall.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.InCallAndOutGoingActivity;
import com.syberen.smartcall.activities.SearchActivity;
import com.syberen.smartcall.custom.ProgressBarCircular;
import com.syberen.smartcall.custom.PullToRefreshListView;
import com.syberen.smartcall.custom.RoundedImageView;
import com.syberen.smartcall.tables.MessageItem;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ThreadSelector;
import unnamed.BaseFragment;
import unnamed.ListFooter;
import unnamed.ActionBarHelper;
import unnamed.MockMessageData;
import unnamed.ThemeResolver;
import unnamed.AdsHelper;

/**
 * Lifecycle order matters: onAttach stores context, onCreateView builds the views, onViewCreated
 * registers the theme receiver and starts the loader, and onActivityCreated attaches the action
 * bar helper, ads and add button.
 */
public class ContactsFragment extends BaseFragment {

	private SwitchCompat switchView;
	private PullToRefreshListView listView;
	private TextView emptyView;
	private TextView nameView;
	/**
	 * Tracks which way the switch last sent the list; it starts true in onCreateView, and each
	 * click flips it before the animation is chosen.
	 */
	private boolean listVisible;
	private ActionBarHelper actionBarHelper;
	private View rootView;
	private FrameLayout container;
	private RelativeLayout bottomAdsView;
	private Context context;
	private ProgressBarCircular progressBar;
	private ArrayList<MessageItem> messages;
	/**
	 * Created lazily by showCursor and cleared whenever the view is rebuilt or destroyed, so each
	 * new list gets its own adapter.
	 */
	private ThreadSelector adapter;

	private RoundedImageView profileImage;
	private int profileIndex;
	/**
	 * Registered in onViewCreated and unregistered in onDestroyView, so one receiver lives for
	 * each view.
	 */
	private ActionBrodcastListener themeReceiver;
	

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			// Only the row id, name, number and thumbnail URI are queried, so the adapter can read
			// just these columns.
			String[] projection = {
					ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI };
			// A row is kept when its account type equals the first argument or contains either of
			// the other two substrings, and rows are sorted by lowercased display name, so "alice"
			// comes before "Bob".
			return new CursorLoader(getActivity(),
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, "account_type= ? OR account_type LIKE ? OR account_type LIKE ?", new String[] { "com.google",
							"%contacts.card%", "%contacts.phone%" },
					"lower(display_name) ASC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			showCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Passes null through showCursor, so the adapter is built or swapped with no cursor.
			showCursor(null);
		}
	};

	/**
	 * Stores index in the arguments under the key "position", which the framework keeps when it
	 * re-creates the fragment.
	 */
	public static ContactsFragment newInstance(int index) {
		ContactsFragment contactsFragment = new ContactsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", index);
		contactsFragment.setArguments(bundle);
		return contactsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated without attaching; the framework adds the returned root to container itself.
		rootView = inflater.inflate(R.layout.online_layout, container, false);

		switchView = (SwitchCompat) rootView.findViewById(R.id.switchcompat);
		progressBar = (ProgressBarCircular) rootView.findViewById(R.id.online_progress);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.online_list_view);

		emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Adapter indices are one less than list positions, so a click at position 3 reads
				// item 2. Position 0 is the header row, which cannot be tapped.
				MessageItem messageItem = adapter.getMessageItem(position - 1);
				InCallAndOutGoingActivity.startCall(context, messageItem.messageThread.hisNumber);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Hands the row view's tag, cast to a HashMap, to the adapter; returning true
				// consumes the event so no normal click follows.
				adapter.handleLongClick((HashMap) view.getTag());
				return true;
			}
		});
		listVisible = true;
		switchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listVisible = !listVisible;
				if(listVisible) {
					slideListIn();
				} else {
					slideListOut();
				}
			}
		});
		listView.setPullDownStateListener(new PullToRefreshListView.PullDownStateListener() {
			@Override
			public void onPullDown(PullToRefreshListView pullToRefreshListView) {
				// The indicator set here is cleared only when the reloaded cursor reaches
				// showCursor and uiHandler handles message 1.
				listView.setRefreshing(true);
				restartLoader();
			}
		});
		listView.setPullUpStateListener(new PullToRefreshListView.PullUpStateListener() {
			@Override
			public void onPullUp(PullToRefreshListView pullToRefreshListView) {

			}
		});
		// profileIndex survives view recreation on the same instance, so it goes 1, 2, up to 6 and
		// then 7 wraps to 0. The icons and names arrays need at least indices 0 to 6.
		profileIndex++;
		profileImage = (RoundedImageView) rootView.findViewById(R.id.personal_profile_imageview);
		nameView = (TextView) rootView.findViewById(R.id.name_textview);
		// wrap the profile index back to the first entry
		if(profileIndex == 7) {
			profileIndex = 0;
		}
		// Both arrays come from the same singleton and use the same index, so the picture and the
		// name come from one entry.
		profileImage.setImageResource(MockMessageData.getInstance().icons[profileIndex]);
		nameView.setText(MockMessageData.getInstance().names[profileIndex]);
		// Forces showCursor to build a new adapter for this view's list instead of swapping a
		// cursor into one bound to an old list.
		adapter = null;
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.contact_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.searchContacts:
				SearchActivity.startForCall(context);
				break;
		}
		// Every item also goes to the base class, including the search one, so the return value is
		// whatever super reports.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupContainer creates actionBarHelper, so it must run before setupAddContactButton.
		setupContainer();
		// The ads view is looked up in the activity's layout, not in rootView.
		setupBottomAds();
		setupAddContactButton();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		themeReceiver = new ActionBrodcastListener();
		IntentFilter themeFilter = new IntentFilter();
		themeFilter.addAction("action.intent.UPDATE_BACKGROUND_THEME");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeReceiver,themeFilter);
		// initLoader reuses a live loader with the same id, so after a view rebuild the last
		// result is delivered again rather than queried afresh.
		initLoader();
	}

	private void setupContainer() {
		container = (FrameLayout) rootView.findViewById(R.id.online_container);
		actionBarHelper = new ActionBarHelper();
		actionBarHelper.attach(getActivity(), container);
	}

	private void setupBottomAds() {
		bottomAdsView = (RelativeLayout) getActivity().findViewById(R.id.online_bottom_ads_view);
		AdsHelper.loadAds(getActivity(), bottomAdsView);
	}

	private void slideListIn() {
		// The list is made visible as the slide starts, so it is seen rising from below; both
		// directions run for 700 ms.
		YoYo.with(Techniques.SlideInUp).duration(700).withListener(new Animator.AnimatorListener() {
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
		}).playOn(getActivity().findViewById(R.id.online_list_view));
	}

	private void slideListOut() {
		YoYo.with(Techniques.SlideOutDown).duration(700).withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Hidden only once the slide ends, so the list stays on screen while it moves out.
				listView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).playOn(getActivity().findViewById(R.id.online_list_view));
	}

	private void setupAddContactButton() {

		View.OnClickListener addContactListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				// Request code 11 is matched in onActivityResult to reload the list after a save.
				startActivityForResult(intent, 11);
			}
		};
		// Takes ThemeResolver's current promoted layout, which is why the theme receiver clears
		// the helper and calls this method again.
		actionBarHelper.addMenuButton(ContextCompat.getDrawable(getActivity(), R.drawable.ic_person_add_white_24dp), addContactListener, ThemeResolver.getInstance().getPromotedButtonLayout(context));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// reload the contacts after a new contact was saved
		if(requestCode == 11 && resultCode == Activity.RESULT_OK) {
			restartLoader();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		// Set before super so the click handlers, menu and button setup have a context; cleared in
		// onDestroy.
		context = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void initLoader() {
		// restartLoader uses this same loader id; initLoader keeps a live loader, while
		// restartLoader discards it and runs the query again.
		getActivity().getSupportLoaderManager().initLoader(78, new Bundle(), loaderCallbacks);
	}

	private void restartLoader() {
		getActivity().getSupportLoaderManager().restartLoader(78, new Bundle(), loaderCallbacks);
	}
	/**
	 * Runs on the thread that creates the fragment; message 1 ends the pull-down indicator, and
	 * message 2 returns the list footer to Idle, each after the adapter redraws.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				case 1:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					if (listView != null) {
						listView.setRefreshing(false);
					}
					break;
				case 2:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					if (listView != null) {
						listView.getLoadingFooter().setState(ListFooter.State.Idle);
					}
					break;
			}
		}
	};

	/**
	 * Does nothing when listView is null, as after onDestroy. Refreshing is turned on here and
	 * turned off when message 1 is handled on a later pass of the message loop, after
	 * notifyDataSetChanged, so a pull-down indicator ends once data has arrived.
	 */
	public void showCursor(Cursor cursor) {
		if (listView != null) {
			if (adapter == null) {
				adapter = new ThreadSelector(getActivity(), cursor, 0);
				listView.setAdapter(adapter);
			} else {
				adapter.swapCursor(cursor);
			}
			listView.setVisibility(View.VISIBLE);
			listView.setRefreshing(true);
			uiHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter = null;
		if(themeReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
			themeReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		progressBar = null;
		messages = null;
		// Pending messages are removed before the handler is dropped, so none runs against the
		// fields cleared below.
		if (uiHandler != null) {
			uiHandler.removeMessages(1);
			uiHandler.removeMessages(2);
			uiHandler = null;
		}
		adapter = null;
		listView = null;
		container = null;
		rootView = null;
		context = null;
		super.onDestroy();
	}

	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// On a theme change the helper's buttons are cleared and the add-contact button is
			// added again with the current theme layout.
			if(intentAction.equals("action.intent.UPDATE_BACKGROUND_THEME")) {
				actionBarHelper.clear();
				setupAddContactButton();
			}
		}
	}
}
