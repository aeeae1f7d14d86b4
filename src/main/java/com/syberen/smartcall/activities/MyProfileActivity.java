/*
 * Shows the profile pages in a WebViewFragment loaded with the profile URL from SmartXConstant.
 * onCreate removes any fragment already held under the shared tag and then places a fresh one in
 * the profile container, keeping that instance in webFragment. Up and key events go to the
 * fragment first: goBack or handleKey returning true keeps the screen open, and only otherwise
 * does the activity go back or use the default key handling.
 */
package com.syberen.smartcall.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.syberen.smartcall.R;
import com.syberen.smartcall.config.SmartXConstant;
import com.syberen.smartcall.core.BaseActivity;

import unnamed.WebViewFragment;

/**
 * MyProfileActivity
 *
 */
public class MyProfileActivity extends BaseActivity {

    /**
     * The fragment created in onCreate; up and key events are routed to it until onDestroy clears
     * it.
     */
    WebViewFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout_myprofile);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.smartx_myprofile_toolbar_title));


        // Looks up any WebViewFragment already held under FRAGMENT_TAG from an earlier creation; null
        // means there is none.
        WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(
                WebViewFragment.FRAGMENT_TAG);
        // Removal is committed in its own transaction before the second one adds the new fragment,
        // so the tag refers only to the fresh instance.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if  (fragment != null) {
            ft.remove(fragment);
        }

        ft.commit();

        FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();

        webFragment = WebViewFragment.newInstance(100, SmartXConstant.getInstance().getWebviewMyProfile());
        ft2.replace(R.id.myprofile_main_fragment,  webFragment, WebViewFragment.FRAGMENT_TAG);
        // Replace clears the container and tags the new fragment with FRAGMENT_TAG for the lookup
        // on the next creation.
        ft2.commit();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // A true goBack means the web view showed its previous page, so nothing more is
                // done.
                if (webFragment != null && webFragment.goBack() == true) {

                } else {
                    onBackPressed();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key the fragment handles is consumed here, e.g. back while the web view has history.
        if (webFragment != null && webFragment.handleKey(keyCode, event) == true) {
            return true;
        }

        // Unhandled keys get the activity's default behaviour, including closing on back.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cleared so no reference to the fragment outlives the activity.
        webFragment = null;

        super.onDestroy();
    }

    /**
     * Start activity.
     */
    public static void start(Context context) {
        // Started with no extras; everything the screen needs is read in onCreate.
        Intent intent = new Intent(context, MyProfileActivity.class);
        context.startActivity(intent);
    }
}
