/*
 * Binds SmartXService for as long as the activity lives and fills the whole content area with a
 * VideoFragment. Binding starts in onCreate and ends in onDestroy. The service reference is set
 * only once the binding connects, and an ON_RUNNING event on the default EventBus announces that
 * moment.
 */
package com.syberen.smartcall.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.syberen.smartcall.core.BaseActivity;
import com.syberen.smartcall.services.SmartXService;

import org.greenrobot.eventbus.EventBus;

import unnamed.ServiceStateEvent;
import unnamed.VideoFragment;

/**
 * Hosts VideoFragment and binds to SmartXService, which the fragment reads through getService().
 */
public class TestActivity extends BaseActivity {

    ServiceConnection serviceConnection;
    SmartXService smartXService;

    /**
     * Null until onServiceConnected has run.
     */
    public SmartXService getService() {
        return smartXService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast holds only for the in-process LocalBinder that SmartXService returns.
                smartXService = ((SmartXService.LocalBinder) service).getService();
                // VideoFragment attaches the video views when it hears that the service runs.
                EventBus.getDefault().post(new ServiceStateEvent(ServiceStateEvent.State.ON_RUNNING));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(getApplicationContext(), SmartXService.class), serviceConnection, BIND_AUTO_CREATE);

        // After recreation, the fragment manager restores the existing VideoFragment, so a new one
        // is added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, VideoFragment.newInstance(0), VideoFragment.FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding before super.onDestroy releases the connection, so it is not leaked with the
        // activity.
        if (serviceConnection != null)
            unbindService(serviceConnection);
        super.onDestroy();
    }
}
