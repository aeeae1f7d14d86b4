/*
 * Inflates the main preference XML. The preferences it defines are stored in the default
 * SharedPreferences when the user changes them.
 */
package com.syberen.smartcall.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.syberen.smartcall.R;

/**
 * Main settings screen, placed by the layout of MainAppSettingActivity. Its switches are saved in
 * the default SharedPreferences, where SettingsReader reads them.
 */
public class MainSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which creates the preference manager this call needs.
        addPreferencesFromResource(R.xml.preferences_main_setting);
    }
}
