/*
 * Shows the notification preferences from preferences_notification_setting and keeps the summaries
 * of the light and ringtone preferences showing the current choice. onStart fills all four
 * summaries through refreshSummaries. The change listener registered in onCreate updates the one
 * preference whose key changed, until onDestroy unregisters it.
 */
package com.syberen.smartcall.fragments;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import com.syberen.smartcall.R;

public class NotifSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    SharedPreferences preferences;
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_notification_setting);
        // Writes the XML defaults for keys that have no value yet; values already stored are not
        // overwritten.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences_notification_setting, true);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        refreshSummaries();
    }

    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A key that is not on this screen gives null, which fails both instanceof checks and is
        // ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 when the stored value is empty or not among the entry
            // values, and the summary is then left as it was.
            int prefIndex = listPreference.findIndexOfValue(sharedPreferences.getString(key, ""));
            if (prefIndex >= 0) {
                preference.setSummary(listPreference.getEntries()[prefIndex]);
            }
        } else if (preference instanceof RingtonePreference) {
            Uri uri = Uri.parse(sharedPreferences.getString(key, ""));
            Ringtone rt = RingtoneManager.getRingtone(getActivity(),uri);
            // getRingtone can return null here too (see refreshSummaries)
            if(rt != null)
                preference.setSummary(rt.getTitle(getActivity()));
        }
    }
    /**
     * The four keys must be on this screen as two ListPreference and two RingtonePreference items.
     * A missing key gives null, and the call on it throws.
     */
    private void refreshSummaries(){
        ListPreference listPreference = (ListPreference)findPreference(getText(R.string.message_light_key));
        // The light choice is shown by its entry label, not its stored value. If the value is at
        // index 2 of the entry values, the summary becomes entry 2.
        int prefIndex = listPreference.findIndexOfValue(preferences.getString(getText(R.string.message_light_key).toString(), ""));
        if (prefIndex >= 0) {
            listPreference.setSummary(listPreference.getEntries()[prefIndex]);
        }
        RingtonePreference  ringtonePreference = (RingtonePreference)findPreference(getText(R.string.message_ringtone_key));
        // An empty stored value still parses to a Uri. A null Ringtone from it leaves the summary
        // unchanged.
        Uri uri = Uri.parse(preferences.getString(getText(R.string.message_ringtone_key).toString(),""));
        Ringtone rt = RingtoneManager.getRingtone(getActivity(),uri);
        if(rt != null)
            ringtonePreference.setSummary(rt.getTitle(getActivity()));

        ListPreference listCallPreference = (ListPreference)findPreference(getText(R.string.call_light_key));
        int prefCallIndex = listCallPreference.findIndexOfValue(preferences.getString(getText(R.string.call_light_key).toString(), ""));
        if (prefCallIndex >= 0) {
            listCallPreference.setSummary(listCallPreference.getEntries()[prefCallIndex]);
        }
        RingtonePreference  ringtoneCallPreference = (RingtonePreference)findPreference(getText(R.string.call_ringtone_key));
        Uri uri2 = Uri.parse(preferences.getString(getText(R.string.call_ringtone_key).toString(),""));
        Ringtone rt2 = RingtoneManager.getRingtone(getActivity(),uri2);
        if(rt2 != null)
            ringtoneCallPreference.setSummary(rt2.getTitle(getActivity()));

    }

}
