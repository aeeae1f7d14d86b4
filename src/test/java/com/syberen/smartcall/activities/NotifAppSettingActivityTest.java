/*
 * Checks the notification settings screen against what the app reads back. The call-vibration
 * checkbox is toggled through the preference list the way a tap would, and each state must show up
 * through SettingsReader.isVibrateOnCall. A second test commits an empty message ringtone and
 * requires the activity to stay open.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.SettingsReader;

public class NotifAppSettingActivityTest extends SignedInAppTest {

    @Test
    public void turningCallVibrationOffAndOnIsWhatTheServiceReads() {
        NotifAppSettingActivity screen = Robolectric.buildActivity(NotifAppSettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.notif_setting_fragment);
        CheckBoxPreference vibrate = (CheckBoxPreference) fragment.findPreference(app.getString(R.string.call_vibrate_key));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Row order comes from the preference layout, so the vibrate checkbox's position is found
        // by scanning for that exact preference object rather than by a fixed index.
        int row = 0;
        while (rows.getItem(row) != vibrate) {
            row++;
        }
        assertTrue(vibrate.isChecked());
        assertTrue(SettingsReader.isVibrateOnCall(app));

        // Clicking the row with a null view goes through the list's item-click handling, which
        // toggles and persists the checkbox. It starts checked, so this click turns it off and the
        // second one turns it back on.
        list.performItemClick(null, row, 0);
        assertFalse(vibrate.isChecked());
        assertFalse(SettingsReader.isVibrateOnCall(app));

        list.performItemClick(null, row, 0);
        assertTrue(SettingsReader.isVibrateOnCall(app));
    }

    @Test
    public void choosingSilentForTheMessageRingtoneKeepsTheScreen() {
        NotifAppSettingActivity screen = Robolectric.buildActivity(NotifAppSettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.notif_setting_fragment);
        // What the ringtone picker's "Silent" stores.
        ((RingtonePreference) fragment.findPreference(app.getString(R.string.message_ringtone_key))).getEditor()
                .putString(app.getString(R.string.message_ringtone_key), "").commit();
        assertFalse(screen.isFinishing());
    }
}
