/*
 * Hosts the media settings fragment and binds to SmartXService for as long as the screen lives.
 * When the binding connects, the service and its SIP SDK are stored in fields, and an ON_RUNNING
 * ServiceStateEvent is posted on the default EventBus. Subscribers can then fetch the service
 * through getService(). The binding is released in onDestroy.
 */
package com.syberen.smartcall.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.portsip.PortSipSdk;
import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.services.SmartXService;

import org.greenrobot.eventbus.EventBus;
import android.support.v4.app.FragmentTransaction;
import unnamed.MediaSettingFragment;
import unnamed.ServiceStateEvent;

public class SIPSettingActivity extends BaseActivity {

    ServiceConnection serviceConnection;

    PortSipSdk sipSdk;
    SmartXService smartXService;

    /**
     * Returns null until onServiceConnected has run, so callers must expect null, especially while
     * the fragment is being created.
     */
    public SmartXService getService() {
        return smartXService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_sip_setting);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(getText(R.string.smartx_sip_setting_toolbar_title));

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This cast only holds for a binder returned by the service's own LocalBinder,
                // meaning the service runs in the same process.
                smartXService = ((SmartXService.LocalBinder)service).getService();
                sipSdk = smartXService.getSipSdk();

                // Posted only after both fields are assigned, so a subscriber that calls
                // getService() in response receives a non-null service.
                EventBus.getDefault().post(new ServiceStateEvent(ServiceStateEvent.State.ON_RUNNING));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent serviceIntent = new Intent(getApplicationContext(), SmartXService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binding belongs to this
        // activity, so it is undone in onDestroy.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // A fragment restored under this tag is removed in its own committed transaction before a
        // fresh instance is added, so only one settings fragment exists.
        MediaSettingFragment existingFragment = (MediaSettingFragment) getSupportFragmentManager().findFragmentByTag(MediaSettingFragment.FRAGMENT_TAG);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (existingFragment != null)
            ft.remove(existingFragment);
        ft.commit();

        ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.sip_setting_main_fragment, MediaSettingFragment.newInstance(100), MediaSettingFragment.FRAGMENT_TAG);
        ft.commit();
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
                // Up behaves exactly like the back button.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // The connection is created in onCreate, so it is unbound here before the activity is torn
        // down.
        if (serviceConnection != null)
            unbindService(serviceConnection);
        super.onDestroy();
    }
}
