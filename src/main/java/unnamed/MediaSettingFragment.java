/*
 * Shows media preferences from an XML resource and pushes them into the SIP sdk held by the
 * running service. The sdk reference is fetched from the hosting SIPSettingActivity when the view
 * is created, and again whenever a ServiceStateEvent reports the service running. A change to the
 * shared preferences only sets needsRefresh. The real work happens in onPause, which rebuilds the
 * audio and video codec lists, sets audio processing, applies call forwarding and sets reliable
 * provisional responses. The bitrate is sent to the sdk as soon as it changes, and the forward
 * address is checked against a SIP address pattern while it is edited.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.portsip.PortSipSdk;
import com.portsip.sipsample.util.PreferenceFragment;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.SIPSettingActivity;
import com.syberen.smartcall.services.SmartXService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MediaSettingFragment extends PreferenceFragment {

    /**
     * Stores the index in the arguments under the "position" key.
     */
    public static MediaSettingFragment newInstance(int index) {
        MediaSettingFragment fragment = new MediaSettingFragment();
        Bundle args = new Bundle();
        args.putInt("position", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * EventBus calls this while the fragment is registered, between onViewCreated and
     * onDestroyView; it picks up the sdk once the service has started.
     */
    @Subscribe
    public void onEvent(ServiceStateEvent event) {
        if (event.getState() == ServiceStateEvent.State.ON_RUNNING) {
            refreshSdk();
        }
    }

    /**
     * One listener is shared by the three preferences. It always returns true, so each new value
     * is accepted, including a forward address that only gets a warning toast.
     */
    class MediaPreferenceListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(
                Preference preference, Object newValue) {

            if (preference.getKey().equals(getString(R.string.str_bitrate))) {
                // The bitrate preference must supply an Integer; any other type throws
                // ClassCastException here. Before the service runs there is no sdk to apply it to.
                if (sdk != null)
                    sdk.setVideoBitrate((Integer) newValue);

            } else if (preference.getKey().equals(getString(R.string.str_resolution))) {

            } else if (preference.getKey().equals(getString(R.string.str_fwtokey))) {

                // Assumes the forward preference holds text; a null value throws
                // NullPointerException on matches.
                String address = (String) newValue;
                final String pattern = "^(sip:)(\\+)?[a-z0-9]+([_\\.-][a-z0-9]+)*@([a-z0-9]+([\\.-][a-z0-9]+)*)+\\.[a-z]{2,}(:[0-9]{2,5})?$";

                if (!address.matches(pattern)) {
                    // Only warns. The toast uses the activity captured in onCreate.
                    Toast.makeText(context, "The forward address must likes sip:xxxx@sip.portsip.com.", Toast.LENGTH_LONG).show();
                }

            }
            return true;
        }
    }

    public static String FRAGMENT_TAG = "sip_setting_fragment_tag";
    /**
     * Null until refreshSdk finds a running service; each use of sdk in this class checks for that
     * first.
     */
    PortSipSdk sdk;

    PreferenceManager preferenceManager;
    SharedPreferences sharedPreferences;

    /**
     * Starts as true, so the first pause after creation applies the stored settings even if
     * nothing was edited.
     */
    boolean needsRefresh = true;

    Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The preferences must be added before the findPreference calls below, which would
        // otherwise return null and fail on setOnPreferenceChangeListener.
        addPreferencesFromResource(R.xml.media_set);
        this.context = getActivity();

        preferenceManager = getPreferenceManager();

        sharedPreferences = preferenceManager.getSharedPreferences();

        MediaPreferenceListener preferenceListener = new MediaPreferenceListener();

        {
            Preference preference = findPreference(getString(R.string.str_bitrate));
            preference.setOnPreferenceChangeListener(preferenceListener);
        }

        {
            Preference preference = findPreference(getString(R.string.str_resolution));
            preference.setOnPreferenceChangeListener(preferenceListener);
        }

        {
            Preference preference = findPreference(getString(R.string.str_fwtokey));
            preference.setOnPreferenceChangeListener(preferenceListener);
        }

        // Any key change in this preference file marks the settings for reapplying, not only the
        // three keys handled above.
        sharedPreferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                needsRefresh = true;

            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A cache color hint of 0 turns off the list's solid-color scroll cache; the white
        // background set last replaces the transparent one set just before it.
        getListView().setBackgroundColor(0);
        getListView().setCacheColorHint(0);
        getListView().setBackgroundColor(Color.WHITE);
        // The sdk is fetched before registering for events; if the service is not running yet, the
        // ON_RUNNING event fills it in later.
        refreshSdk();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void refreshSdk() {
        // The host must be a SIPSettingActivity or the cast throws. A null service leaves any
        // earlier sdk reference in place.
        SIPSettingActivity activity = (SIPSettingActivity) getActivity();
        SmartXService smartXService = activity.getService();
        if (smartXService != null) {
            this.sdk = smartXService.getSipSdk();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Before the service runs there is no sdk yet; the settings stay marked for the next
        // pause.
        if (needsRefresh && sdk != null) {

            // The codec list is cleared and rebuilt each time, so unchecking a box removes that
            // codec; codecs are added in the order of the checks below.
            sdk.clearAudioCodec();

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_G722),
                    false)) {
                sdk.addAudioCodec(9);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_G729),
                    false)) {
                sdk.addAudioCodec(18);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_AMR),
                    false)) {
                sdk.addAudioCodec(98);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_AMRWB), false)) {
                sdk.addAudioCodec(99);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_GSM),
                    false)) {
                sdk.addAudioCodec(3);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_PCMA),
                    false)) {
                sdk.addAudioCodec(8);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_PCMU),
                    false)) {
                sdk.addAudioCodec(0);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_SPEEX),
                    false)) {
                sdk.addAudioCodec(100);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_SPEEXWB),
                    false)) {
                sdk.addAudioCodec(102);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_ILBC),
                    false)) {
                sdk.addAudioCodec(97);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_ISACWB),
                    false)) {
                sdk.addAudioCodec(103);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_ISACSWB),
                    false)) {
                sdk.addAudioCodec(104);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_OPUS), false)) {
                sdk.addAudioCodec(105);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_DTMF), false)) {
                sdk.addAudioCodec(101);
            }

            // If the preference was never written, VAD, AEC, AGC and CNG default to on and ANS
            // defaults to off. AEC, ANS and AGC take 1 or 0 instead of a boolean.
            sdk.enableVAD(sharedPreferences.getBoolean(getString(R.string.MEDIA_VAD), true));

            sdk.enableAEC(sharedPreferences.getBoolean(getString(R.string.MEDIA_AEC), true) ? 1 : 0);

            sdk.enableANS(sharedPreferences.getBoolean(getString(R.string.MEDIA_ANS), false) ? 1 : 0);

            sdk.enableAGC(sharedPreferences.getBoolean(getString(R.string.MEDIA_AGC), true) ? 1 : 0);

            sdk.enableCNG(sharedPreferences.getBoolean(getString(R.string.MEDIA_CNG), true));
            //video codec
            sdk.clearVideoCodec();

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_H263), false)) {
                sdk.addVideoCodec(34);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_H26398), false)) {
                sdk.addVideoCodec(115);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_H264), false)) {
                sdk.addVideoCodec(125);
            }

            if (sharedPreferences.getBoolean(getString(R.string.MEDIA_VP8), false)) {
                sdk.addVideoCodec(120);

            }

            // Fixed port values, applied on every pass whatever the preferences say.
            sdk.setRtpPortRange(2000, 3000, 3002, 4000);

            // Forwarding is applied before the provisional-response setting, and its return value
            // is not used here.
            applyCallForward();

            sdk.enableReliableProvisional(sharedPreferences.getBoolean(getString(R.string.str_pracktitle), false));


        }
    }

    /**
     * Forwarding is turned off unless the switch is on and the stored target is non-empty and fits
     * the same SIP pattern the editor checks. An invalid target is dropped here with no toast.
     * Only the enable path returns the sdk's result; every disable path falls through to the fixed
     * value at the end.
     */
    private int applyCallForward() {
        boolean forward = sharedPreferences.getBoolean(getString(R.string.str_fwopenkey), false);
        if (!forward) {

            sdk.disableCallForward();

        } else {

            String toTarget = sharedPreferences.getString(getString(R.string.str_fwtokey), "");
            // The busy flag defaults to true when unset and is passed as the first argument to
            // enableCallForward.
            boolean forwardBusy = sharedPreferences.getBoolean(getString(R.string.str_fwbusykey), true);
            if (toTarget.length() > 0) {
                final String pattern = "^(sip:)(\\+)?[a-z0-9]+([_\\.-][a-z0-9]+)*@([a-z0-9]+([\\.-][a-z0-9]+)*)+\\.[a-z]{2,}(:[0-9]{2,5})?$";
                if (!toTarget.matches(pattern)) {

                    sdk.disableCallForward();
                } else {
                    return forwardBusy ? sdk.enableCallForward(true, toTarget) : sdk.enableCallForward(false, toTarget);
                }

            } else {
                sdk.disableCallForward();
            }

        }
        // result when forwarding was not enabled
        return -60003;
    }
}
