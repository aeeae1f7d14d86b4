/*
 * Shows the settings screen. The layout is inflated in onCreateView, and once the activity exists,
 * onActivityCreated wires up the rows, the bottom ad area and the share action bar in that order.
 * Row taps go through one shared listener that opens a text dialog, the ringtone picker or the
 * location prompt, or logs the user out. A local broadcast receiver lives from onViewCreated to
 * onDestroyView; each theme-update broadcast clears the current ActionBarHelper and builds the
 * share row again. The fragment keeps a per-instance counter that picks which mock profile picture
 * and name appear at the top.
 */
package com.syberen.smartcall.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.LoginSMSActivity;
import com.syberen.smartcall.custom.RoundedImageView;

import unnamed.AccountUtils;
import unnamed.ActionBarHelper;
import unnamed.AdsHelper;
import unnamed.BaseFragment;
import unnamed.MockMessageData;
import unnamed.ThemeResolver;

public class SettingsFragment extends BaseFragment {
    public static String fragmentTag = "app_setting_fragment_tag";
    private View rootView;
    private RoundedImageView profileImage;
    private RelativeLayout locationLayout, ringtoneLayout, vibrateLayout, soundLayout, notificationLayout
            , privacyLayout, reportProblemLayout, termOfServiceLayout, licensesLayout, helpLayout;
    private RelativeLayout logoutLayout;
    private TextView nameText, ringtoneSelectedText;
    /**
     * Counts onCreateView calls on this instance; initViews uses it as an index into the mock
     * profile arrays and resets it to 0 when it reaches 7.
     */
    private int profileIndex;
    /**
     * Holds the helper built most recently: initViews sets it, initShareRow replaces it, and the
     * theme receiver clears whichever one is current.
     */
    private ActionBarHelper actionBarHelper;
    private FrameLayout settingsContainer;
    private RelativeLayout bottomAdsLayout;

    /**
     * Stores the position in the argument bundle under "position", so the framework can hand it
     * back when it recreates the fragment.
     */
    public static SettingsFragment newInstance(int position) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The counter goes up before initViews reads it, so the first view of a new instance shows
        // profile entry 1, not 0.
        profileIndex = profileIndex + 1;
        rootView = inflater.inflate(R.layout.settings_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The receiver is kept in a field so onDestroyView can unregister this exact instance;
        // each registration here must be matched there.
        themeReceiver = new ActionBrodcastListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.intent.UPDATE_BACKGROUND_THEME");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeReceiver, intentFilter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs here rather than in onCreateView because these views are looked up through the
        // activity. The fragment's view must already be in the activity's hierarchy. initShareRow
        // sets the actionBarHelper field that the theme receiver refreshes.
        initViews();
        loadBottomAds();
        initShareRow();
    }


    private void loadBottomAds() {
        // The ad container is found through the activity rather than rootView, so it only resolves
        // once the fragment's views are attached.
        bottomAdsLayout = (RelativeLayout) getActivity().findViewById(R.id.settings_bottom_ads_view);
        AdsHelper.loadAds(getActivity(), bottomAdsLayout);
    }

    private void maybeShowAd() {
        if (AdsHelper.shouldShowAd(getActivity())) {
        }
    }

    private void initViews() {
        // The container comes from rootView, which onCreateView must already have set; otherwise
        // this line throws.
        settingsContainer = (FrameLayout) rootView.findViewById(R.id.settings_container);
        actionBarHelper = new ActionBarHelper();
        actionBarHelper.attach(getActivity(), settingsContainer);

        // These lookups search the whole activity hierarchy; if an id is missing, findViewById
        // returns null and the setOnClickListener calls below throw NullPointerException.
        reportProblemLayout = (RelativeLayout) getActivity().findViewById(R.id.report_problem_parent);
        termOfServiceLayout = (RelativeLayout) getActivity().findViewById(R.id.term_of_service_parent);
        licensesLayout = (RelativeLayout) getActivity().findViewById(R.id.licenses_parent);
        privacyLayout = (RelativeLayout) getActivity().findViewById(R.id.privacy_parent);
        notificationLayout = (RelativeLayout) getActivity().findViewById(R.id.notification_parent);
        vibrateLayout = (RelativeLayout) getActivity().findViewById(R.id.vibrate_parent);
        soundLayout = (RelativeLayout) getActivity().findViewById(R.id.sound_parent);
        ringtoneLayout = (RelativeLayout) getActivity().findViewById(R.id.ringtone_parent);
        helpLayout = (RelativeLayout) getActivity().findViewById(R.id.help_parent);
        locationLayout = (RelativeLayout) getActivity().findViewById(R.id.location_parent);
        logoutLayout = (RelativeLayout) getActivity().findViewById(R.id.logout_view);

        profileImage = (RoundedImageView) getActivity().findViewById(R.id.settings_personal_profile_imageview);
        nameText = (TextView) getActivity().findViewById(R.id.name_textview);

        ringtoneSelectedText = (TextView) getActivity().findViewById(R.id.ringtone_selected_textview);

        // All eleven rows share one listener, which works out the tapped row from the view id.
        logoutLayout.setOnClickListener(rowClickListener);
        termOfServiceLayout.setOnClickListener(rowClickListener);
        licensesLayout.setOnClickListener(rowClickListener);
        privacyLayout.setOnClickListener(rowClickListener);
        notificationLayout.setOnClickListener(rowClickListener);
        vibrateLayout.setOnClickListener(rowClickListener);
        soundLayout.setOnClickListener(rowClickListener);
        locationLayout.setOnClickListener(rowClickListener);
        helpLayout.setOnClickListener(rowClickListener);
        reportProblemLayout.setOnClickListener(rowClickListener);
        ringtoneLayout.setOnClickListener(rowClickListener);

        // wrap the profile index back to the first entry
        if (profileIndex == 7) profileIndex = 0;

        // Index example: after the seventh onCreateView the counter is 7 and is reset to 0; before
        // that it runs 1 to 6, so both arrays need at least seven entries.
        profileImage.setImageResource(MockMessageData.getInstance().icons[profileIndex]);
        nameText.setText(MockMessageData.getInstance().names[profileIndex]);

    }

    /**
     * Dispatches on the tapped view's id; any id not listed here falls through and does nothing.
     */
    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.report_problem_parent) {
                showMessageDialog(getResources().getString(R.string.report_a_problem));
            } else if (v.getId() == R.id.term_of_service_parent) {
                showMessageDialog(getResources().getString(R.string.term_of_service));
            } else if (v.getId() == R.id.licenses_parent) {
                showMessageDialog(getResources().getString(R.string.licenses));
            } else if (v.getId() == R.id.privacy_parent) {
                showMessageDialog(getResources().getString(R.string.privacy));
            } else if (v.getId() == R.id.notification_parent) {
                // no action for the notification, vibrate and sound rows
            } else if (v.getId() == R.id.vibrate_parent) {
            } else if (v.getId() == R.id.sound_parent) {
            } else if (v.getId() == R.id.ringtone_parent) {
                showRingtoneDialog(getResources().getString(R.string.ringtone));
            } else if (v.getId() == R.id.help_parent) {
                showMessageDialog(getResources().getString(R.string.help));
            } else if (v.getId() == R.id.location_parent) {
                showLocationDialog();
            } else if (v.getId() == R.id.logout_view) {
                // Credentials are cleared before the login screen starts, and finish() removes
                // this activity so Back does not return to settings.
                AccountUtils.clearCredentials(getActivity());
                LoginSMSActivity.launch(getActivity());
                getActivity().finish();
            }
        }
    };

    /**
     * Sends plain text through ACTION_SEND wrapped in a chooser, so the user picks the target app
     * on each share.
     */
    private void shareText(final String subject, final String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
    }

    /**
     * No button callbacks are attached, so either answer only closes the dialog and nothing is
     * saved.
     */
    private void showLocationDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.useGoogleLocationServices)
                .content(R.string.useGoogleLocationServicesPrompt)
                .positiveText(R.string.agree)
                .negativeText(R.string.disagree)
                .show();
    }

    /**
     * Only the title depends on the tapped row; every one of these dialogs shows the same body
     * text resource.
     */
    private void showMessageDialog(String title) {
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .content(R.string.loremIpsum)
                .positiveText(R.string.agree)
                .negativeText(R.string.disagree)
                .show();
    }

    private void showRingtoneDialog(String title) {
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .items(R.array.ringtone_string)
                .itemsCallbackSingleChoice(2, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // For example, choosing index 0 shows a toast of "0: " followed by that
                        // item's text, and the row label changes to the same text.
                        Toast.makeText(getActivity(), which + ": " + text, Toast.LENGTH_SHORT).show();
                        ringtoneSelectedText.setText(text);
                        // Returning true tells the dialog to accept the selection rather than keep
                        // the previous one.
                        return true;
                    }
                })
                .positiveText(R.string.choose)
                .show();
    }

    /**
     * Set in onViewCreated and set back to null in onDestroyView after it has been unregistered.
     */
    private ActionBrodcastListener themeReceiver;

    /**
     * Only the theme-update action is handled. A refresh clears the field actionBarHelper set in
     * initShareRow, then rebuilds the share row.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the theme-update action is registered, so this check normally passes; an intent
            // without an action would throw here on getAction().equals.
            if (intent.getAction().equals("action.intent.UPDATE_BACKGROUND_THEME")) {
                actionBarHelper.clear();
                initShareRow();
            }
        }
    }

    ;

    /**
     * Puts a new ActionBarHelper, which the theme receiver clears, over the container. Each call
     * reloads the container and adds a share button and a plus button.
     */
    private void initShareRow() {
        // The container is read again from rootView, so calls made by the theme receiver still
        // reach the current view.
        settingsContainer = (FrameLayout) rootView.findViewById(R.id.settings_container);
        actionBarHelper = new ActionBarHelper();
        actionBarHelper.attach(getActivity(), settingsContainer);

        View.OnClickListener shareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maybeShowAd();
                // The share link is the store page for this app's own package name, built at tap
                // time from the running activity.
                shareText(getString(R.string.share_subject), "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
            }
        };
        // Both buttons take their layout from ThemeResolver, which is why the theme receiver
        // rebuilds them after a theme change.
        actionBarHelper.addMenuButton(ContextCompat.getDrawable(getActivity(), R.drawable.ic_share), shareListener, ThemeResolver.getInstance().getPromotedButtonLayout(getActivity()));
        actionBarHelper.setMenuButton(ContextCompat.getDrawable(getActivity(), R.drawable.plus), ThemeResolver.getInstance().getPromotedButtonLayout(getActivity()));

    }

    @Override
    public void onDestroyView() {
        // The null check together with the reset below makes a second call harmless; unregistering
        // happens before super, while getActivity() is still set.
        if (themeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
            themeReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dropping these references lets the destroyed fragment's views be garbage collected; a
        // view recreated later is looked up again in onActivityCreated.
        settingsContainer = null;
        rootView = null;
        profileImage = null;
        nameText = null;
        profileImage = null;
        helpLayout = null;
        locationLayout = null;
        ringtoneLayout = null;
        vibrateLayout = null;
        soundLayout = null;
        notificationLayout = null;
        privacyLayout = null;
        reportProblemLayout = null;
        termOfServiceLayout = null;
        licensesLayout = null;
        nameText = null;
        ringtoneSelectedText = null;
        logoutLayout = null;

        super.onDestroy();
    }
}
