package com.portsip.sipsample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library Fragment that shows preferences inflated from XML in a ListView, as the
 * platform PreferenceFragment does for platform fragments. The platform PreferenceManager keeps
 * the members that build, hold and bind a screen out of the public API, so they are reached by
 * reflection. Values are stored in the default SharedPreferences.
 */
public abstract class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager can't be created", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        bindPreferences();
        return listView;
    }

    @Override
    public void onStop() {
        super.onStop();
        callManager("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dialogs of dialog preferences that are still open.
        callManager("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callManager("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        Boolean changed = (Boolean) callManager("setPreferences",
                new Class<?>[]{PreferenceScreen.class}, preferenceScreen);
        if (changed && preferenceScreen != null) {
            bindPreferences();
        }
    }

    /**
     * Inflates the XML and adds its preferences to the current screen (a new one the first time).
     */
    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen((PreferenceScreen) callManager("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen()));
    }

    public Preference findPreference(CharSequence key) {
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    /**
     * Null before onCreateView and after onDestroyView.
     */
    public ListView getListView() {
        return listView;
    }

    private void bindPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null && listView != null) {
            call(PreferenceScreen.class, preferenceScreen, "bind", new Class<?>[]{ListView.class}, listView);
        }
    }

    private Object callManager(String name, Class<?>[] types, Object... args) {
        return call(PreferenceManager.class, preferenceManager, name, types, args);
    }

    private static Object call(Class<?> owner, Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = owner.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager call failed: " + name, e);
        }
    }
}
