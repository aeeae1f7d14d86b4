/*
 * Shows a purchase-success page in a WebViewFragment, with the title in the toolbar and one action
 * button. start() passes a URL, fallback HTML content and a title as extras, and opens the screen
 * with startActivityForResult. The button returns RESULT_OK with an empty intent, so the caller
 * only learns that the page was confirmed. The up button and key presses go to the web fragment
 * first, so web history is walked back before the screen closes.
 */
package com.syberen.smartcall.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;

import unnamed.AppUtils;
import unnamed.WebViewFragment;

public class PurchaseSuccessPageActivity extends BaseActivity {

    WebViewFragment webFragment;
    Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_customweb_with_action);

        // The extra keys must match the ones written by start(). An empty string is passed as the
        // fallback for each value.
        String url = AppUtils.getStringExtra(getIntent(), "param_url_to_shown", "");
        String html = AppUtils.getStringExtra(getIntent(), "param_default_content", "");
        String titleToShown = AppUtils.getStringExtra(getIntent(), "param_title_to_shown", "");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(titleToShown);

        // A fragment restored under this tag is removed in a separate committed transaction before
        // the replacement is added, so one web fragment remains under the tag.
        WebViewFragment existingFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.FRAGMENT_TAG);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (existingFragment != null)
            ft.remove(existingFragment);
        ft.commit();

        ft = getSupportFragmentManager().beginTransaction();
        // Unlike the info page, this also hands the fragment the HTML content from the intent
        // along with the URL.
        webFragment = WebViewFragment.newInstance(100, url, html);
        ft.replace(R.id.page_main_fragment, webFragment, WebViewFragment.FRAGMENT_TAG);
        ft.commit();

        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The result intent has no extras. The caller only checks the result code and the
                // request code.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so only the up button reaches
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up first tries to go back in the web history. Only when goBack returns false, or
                // the fragment reference is gone, does it fall back to onBackPressed.
                if (webFragment == null || webFragment.goBack() == false)
                    onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the fragment reports the key as handled, it is consumed here. Otherwise the default
        // activity handling runs.
        if (webFragment != null && webFragment.handleKey(keyCode, event) == true)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so the home and key handlers take their null branches
        // from this point.
        webFragment = null;
        super.onDestroy();
    }

    /**
     * requestCode is returned unchanged in the caller's onActivityResult.
     */
    public static void start(final Activity activity, final String url, final String defaultContent, final String title, int requestCode) {
        Intent intent = new Intent(activity, PurchaseSuccessPageActivity.class);
        intent.putExtra("param_url_to_shown", url);
        intent.putExtra("param_default_content", defaultContent);
        intent.putExtra("param_title_to_shown", title);
        activity.startActivityForResult(intent, requestCode);
    }
}
