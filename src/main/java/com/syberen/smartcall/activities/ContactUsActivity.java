/*
 * Shows the contact page inside a WebViewFragment, using a URL from SmartXConstant. When the
 * screen is started with from "LoginVerifySMSActivity" and a non-empty mdn, the mdn is URL-encoded
 * and added as a query. The up arrow and key presses go to the fragment first, so the page can
 * move back through its own history before the activity closes. The two static start methods put
 * in the extras that onCreate reads.
 */
package com.syberen.smartcall.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.syberen.smartcall.R;
import com.syberen.smartcall.config.SmartXConstant;
import com.syberen.smartcall.core.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.AppUtils;
import unnamed.WebViewFragment;

/**
 * 연락처(Contact Us) 정보를 보여주는 Activity
 */
public class ContactUsActivity extends BaseActivity {
    /**
     * The shown page, used by the up arrow and key handling; null after onDestroy.
     */
    WebViewFragment contactFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_contact_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.smartx_contact_us_toolbar_title));

        contactFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.FRAGMENT_TAG);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removes a fragment restored under the same tag so that only the new page remains.
        if(contactFragment != null)
        {
            transaction.remove(contactFragment);
        }
        transaction.commit();
        transaction = getSupportFragmentManager().beginTransaction();
        String url = SmartXConstant.getInstance().getWebviewContactUs();
        // A missing extra gives null, which skips the query below.
        String from = AppUtils.getStringExtra(getIntent(), "from_param", null);
        String mdn = AppUtils.getStringExtra(getIntent(), "general_data_param", null);
        if(!TextUtils.isEmpty(from)){
            switch (from){
                case "LoginVerifySMSActivity":
                    if(!TextUtils.isEmpty(mdn)){
                        try {
                            // URLEncoder turns "+" into "%2B" and a space into "+", so "+62 812"
                            // adds "?mdn=%2B62+812".
                            url += "?mdn="+URLEncoder.encode(mdn, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        contactFragment = WebViewFragment.newInstance(100, url);
        transaction.replace(R.id.contact_us_main_fragment, contactFragment, WebViewFragment.FRAGMENT_TAG);
        transaction.commit();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Starts as true, so the up arrow counts as handled even when the fragment navigated back
        // instead of the activity closing.
        boolean retVal = true;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Leaves the screen only when there is no fragment or its goBack returns false.
                if(contactFragment == null || !contactFragment.goBack()){
                    onBackPressed();
                }
                break;
            default:
                retVal = super.onOptionsItemSelected(menuItem);
                break;
        }
        return retVal;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        // Keys the fragment reports as handled are not passed to the default handling.
        if(contactFragment != null && contactFragment.handleKey(keyCode, event)){
            handle = true;
        }else{
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    @Override
    protected void onDestroy() {
        contactFragment = null;
        super.onDestroy();
    }

    /**
     * Starts the screen without extras, so the plain contact URL is loaded.
     */
    public static void start(Context cxt){
        cxt.startActivity(new Intent(cxt, ContactUsActivity.class));
    }

    /**
     * The mdn is used only when from is "LoginVerifySMSActivity"; any other value opens the plain
     * URL.
     */
    public static void start(Context cxt, String from, String mdn){
        Intent intent = new Intent(cxt, ContactUsActivity.class);
        intent.putExtra("from_param", from);
        intent.putExtra("general_data_param", mdn);
        cxt.startActivity(intent);
    }
}
