/*
 * Shows the chat settings layout under a toolbar titled for chat settings; the up arrow just
 * performs a back press.
 */
package com.syberen.smartcall.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;

public class ChatSettingActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_chat_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.smartx_chat_setting_toolbar_title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is added to the menu, but true still allows it to be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retVal;

        switch (menuItem.getItemId()) {
            // The up arrow from the toolbar is routed to the normal back behavior.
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
