package com.syberen.smartcall.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.syberen.smartcall.R;
import com.syberen.smartcall.config.SmartXConstant;
import com.syberen.smartcall.core.BaseActivity;

import unnamed.FragmentTransaction;
import unnamed.WebFragment;

/**
 * MyProfileActivity
 *
 */
public class MyProfileActivity extends BaseActivity {

    WebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout_myprofile);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        h().a(true);
        h().e(true);
        h().c(true);
        h().a(getText(R.string.smartx_myprofile_toolbar_title));


        // Looks up any WebFragment already held under FRAGMENT_TAG from an earlier creation; null
        // means there is none.
        WebFragment fragment = (WebFragment) f().a(
                WebFragment.FRAGMENT_TAG);
        FragmentTransaction ft = f().a();

        if  (fragment != null) {
            ft.a(fragment);
        }

        ft.b();

        FragmentTransaction ft2 = f().a();

        // A new fragment is created on every onCreate, loading the My Profile URL from
        // SmartXConstant.
        webFragment = WebFragment.newInstance(100, SmartXConstant.getInstance().getWebviewMyProfile());
        ft2.b(R.id.myprofile_main_fragment,  webFragment, WebFragment.FRAGMENT_TAG);
        ft2.b();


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
                // Up first navigates back inside the web content. The activity closes only when
                // goBack returns false.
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
        // Keys go to the web fragment first, and a true return consumes them before the activity
        // sees them.
        if (webFragment != null && webFragment.handleKey(keyCode, event) == true) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cleared so the key and up handlers stop reaching the fragment after destroy.
        webFragment = null;

        super.onDestroy();
    }

    /**
     * Start activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MyProfileActivity.class);
        context.startActivity(intent);
    }
}
