/*
 * Shows an about page inside a WebViewFragment under a toolbar with an Up button. On every create
 * it removes any fragment already registered under the tag and adds a fresh one. Up and key
 * presses go to that fragment first, and only fall back to leaving the activity when the fragment
 * does not consume them.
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

public class AboutActivity extends BaseActivity
{
    WebViewFragment aboutFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.smartx_about_toolbar_title));

        // After a recreation the fragment manager brings back the earlier fragment under this tag,
        // so this lookup can find it and it can be removed.
        WebViewFragment existingFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.FRAGMENT_TAG);

        // 1) Tear down and commit any stale fragment...
        FragmentTransaction tx1 = getSupportFragmentManager().beginTransaction();
        if (existingFragment != null)
            tx1.remove(existingFragment);
        // Committed even when nothing was removed; the removal is queued ahead of the replace
        // below.
        tx1.commit();

        // 2) Bring up a fresh instance...
        FragmentTransaction tx2 = getSupportFragmentManager().beginTransaction();
        aboutFragment = WebViewFragment.newInstance(100, SmartXConstant.getInstance().getWebviewAbout());
        tx2.replace(R.id.about_main_fragment, aboutFragment, WebViewFragment.FRAGMENT_TAG);
        tx2.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true with nothing inflated, so no menu items appear; Up comes from the action
        // bar settings above.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            case android.R.id.home:
                // Leaves the activity when the fragment is gone or goBack returns false; otherwise
                // the fragment has handled Up itself.
                if (aboutFragment == null || !aboutFragment.goBack())
                    onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The key is offered to the fragment first, then to the default activity handling, and
        // false is returned when neither consumes it.
        if (aboutFragment != null && aboutFragment.handleKey(keyCode, event))
            return true;
        if(super.onKeyDown(keyCode, event))
            return true;
        return false;
    }

    @Override
    protected void onDestroy()
    {
        aboutFragment = null;
        super.onDestroy();
    }

    public static void start(Context context)
    {
        Intent i = new Intent(context, AboutActivity.class);
        context.startActivity(i);
    }
}
