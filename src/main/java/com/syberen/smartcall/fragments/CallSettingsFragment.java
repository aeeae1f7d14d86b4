/*
 * Shows the call settings screen, keeps each video setting's summary in step with its stored
 * value, and passes bitrate and frame rate changes straight to the SIP SDK. onCreate loads the
 * preference screen, registers for shared-preference changes and binds to SmartXService, whose
 * connection callback supplies the SDK; onDestroy undoes both. Summaries are filled once in
 * onStart from stored values or resource defaults, then kept current by onSharedPreferenceChanged
 * and by one change listener shared by the three video preferences.
 */
package com.syberen.smartcall.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.portsip.PortSipSdk;
import com.portsip.sipsample.myview.SeekBarPreference;
import com.syberen.smartcall.R;
import com.syberen.smartcall.services.SmartXService;

public class CallSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    ServiceConnection serviceConnection;
    SmartXService smartXService;
    SharedPreferences preferences;
    /**
     * Null until the service connection reports in.
     */
    private PortSipSdk sipSdk;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_call_setting);
        // Writes the XML defaults into the stored preferences; with true as the last argument the
        // XML is read on every create, but only keys not yet set are filled.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences_call_setting, true);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                smartXService = ((SmartXService.LocalBinder) service).getService();
                sipSdk = smartXService.getSipSdk();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running.
        getActivity().bindService(new Intent(getActivity().getApplicationContext(),
                SmartXService.class), serviceConnection, getActivity().BIND_AUTO_CREATE);

        // One listener serves bitrate, resolution and frame rate, telling them apart by key.
        VideoSettingsChangeListener videoSettingsChangeListener = new VideoSettingsChangeListener();
        Preference videoSetting = findPreference(getString(R.string.str_bitrate));
        videoSetting.setOnPreferenceChangeListener(videoSettingsChangeListener);
        videoSetting = findPreference(getString(R.string.str_resolution));
        videoSetting.setOnPreferenceChangeListener(videoSettingsChangeListener);
        videoSetting = findPreference(getString(R.string.str_framerate));
        videoSetting.setOnPreferenceChangeListener(videoSettingsChangeListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        getActivity().unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Looks up the label for the stored value; a value missing from the entries gives -1
            // and leaves the summary as it was.
            int prefIndex = listPreference.findIndexOfValue(sharedPreferences.getString(key, ""));
            if (prefIndex >= 0) {
                preference.setSummary(listPreference.getEntries()[prefIndex]);
            }
        } else if (preference instanceof SeekBarPreference) {
            SeekBarPreference seekBarPreference = (SeekBarPreference) preference;
            if (key.equals(getText(R.string.str_bitrate))) {
                // Seek bars show their current progress with a unit, for example 512 Kbps.
                preference.setSummary(seekBarPreference.getProgress() + " Kbps");
            } else if (key.equals(getText(R.string.str_framerate))) {
                preference.setSummary(seekBarPreference.getProgress() + " fps");
            }
        }
    }

    private void updateSummaries() {
        SeekBarPreference seekBarPreference = (SeekBarPreference)
                findPreference(getText(R.string.str_bitrate));
        // -1 marks a value never stored, in which case the summary shows the default from
        // resources instead of the seek bar's progress.
        int setValue = preferences.getInt(getText(R.string.str_bitrate).toString(), -1);
        if (setValue == -1) {
            seekBarPreference.setSummary(Integer.parseInt(getText(
                    R.string.default_bitrate).toString())
                    + " Kbps");
        } else {
            seekBarPreference.setSummary(seekBarPreference.getProgress() + " Kbps");
        }
        seekBarPreference = (SeekBarPreference)
                findPreference(getText(R.string.str_framerate));
        setValue = preferences.getInt(getText(R.string.str_framerate).toString(), -1);
        if (setValue == -1) {
            seekBarPreference.setSummary(Integer.parseInt(getText(
                    R.string.default_framerate).toString())
                    + " fps");
        } else {
            seekBarPreference.setSummary(seekBarPreference.getProgress() + " fps");
        }
        ListPreference listPreference = (ListPreference) findPreference(getText(
                R.string.str_resolution));
        // Falls back to the default resolution string when none is stored, then shows the matching
        // entry label.
        int prefIndex = listPreference.findIndexOfValue(
                preferences.getString(getText(
                R.string.str_resolution).toString(),
                getText(
                        R.string.str_resolution_default).toString()));
        if (prefIndex >= 0) {
            listPreference.setSummary(listPreference.getEntries()[prefIndex]);
        }

    }

    class VideoSettingsChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // sipSdk is null until the service is bound; the value is saved either way.
            if (preference.getKey().equals(getString(R.string.str_bitrate))) {
                // The seek bar's new value is cast to Integer and applied to the SDK, and the
                // summary updates at once.
                if (sipSdk != null)
                    sipSdk.setVideoBitrate((Integer) newValue);
                preference.setSummary(newValue + " Kbps");
            } else if (preference.getKey().equals(getString(R.string.str_resolution))) {

            } else if (preference.getKey().equals(getString(R.string.str_framerate))) {
                if (sipSdk != null)
                    sipSdk.setVideoFrameRate((Integer) newValue);
                preference.setSummary(newValue + " fps");
            }
            // Returning true lets the preference save the new value, including resolution, which
            // this listener otherwise leaves alone.
            return true;
        }
    }
}
