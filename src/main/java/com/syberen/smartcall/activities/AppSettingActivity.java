/*
 * Hosts the app settings screen. It sets up a toolbar with an up arrow and a title, swaps in a new
 * SettingsFragment built with argument 100, and treats the up arrow like the back key.
 */
package com.syberen.smartcall.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.fragments.SettingsFragment;

public class AppSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_app_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.smartx_main_setting_toolbar_title));

        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.fragmentTag);

        // Any SettingsFragment already registered under the tag, for example one restored after
        // recreation, is removed in its own transaction, so only the new instance added next
        // remains.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (settingsFragment != null) {
            transaction.remove(settingsFragment);
        }
        transaction.commit();

        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.app_setting_main_fragment, SettingsFragment.newInstance(100),
                SettingsFragment.fragmentTag);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retVal;

        switch (menuItem.getItemId()) {
            // The up arrow enabled in onCreate acts as a back press.
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(menuItem);
                break;
        }
        return retVal;
    }
}
