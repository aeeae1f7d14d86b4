/*
 * Inflates the chat preference XML. The preferences it defines are stored in the default
 * SharedPreferences when the user changes them.
 */
package com.syberen.smartcall.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.syberen.smartcall.R;

/**
 * Chat settings screen, placed by the layout of ChatSettingActivity. Its switch is saved in the
 * default SharedPreferences, where SettingsReader reads it.
 */
public class ChatSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which creates the preference manager this call needs.
        addPreferencesFromResource(R.xml.preferences_chat_setting);
    }
}
