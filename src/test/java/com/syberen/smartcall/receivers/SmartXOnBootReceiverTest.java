/*
 * Delivers boot and connectivity broadcasts to the receivers the manifest declares and checks the
 * services each one starts. The expected order is the main service, carrying a wake-hold extra,
 * then the monitoring service. The monitoring service is then run alone to check two things: after
 * a minute it starts the main service again, and removing the task opens a screen that finishes at
 * once. Starts are consumed from Robolectric's started-service queue, so each assertion reads only
 * what was started since the previous one.
 */
package com.syberen.smartcall.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.syberen.smartcall.SipTest;
import com.syberen.smartcall.activities.KeepServiceActivity;
import com.syberen.smartcall.services.MonitoringService;
import com.syberen.smartcall.services.SmartXService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

public class SmartXOnBootReceiverTest extends SipTest {

    /**
     * Pops two entries from the started-service queue and checks their classes in order; a missing
     * start surfaces as a null intent failing on getComponent.
     */
    private void assertStarts(Class<?> first, Class<?> second) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(first.getName(), started.getComponent().getClassName());
        if (first == SmartXService.class) {
            assertEquals(1, started.getIntExtra("wakefull", 0)); // held awake until the service starts
        }
        assertEquals(second.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Delivers a system broadcast to the receivers the manifest declares for it. */
    private void broadcast(Intent intent) throws Exception {
        // Only receivers whose manifest filters match the intent are returned, so this tests the
        // declarations as well as the receivers. Each match is instantiated by class name through
        // its no-argument constructor and handed the intent directly.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    /**
     * Builds a CONNECTIVITY_ACTION broadcast carrying a Wi-Fi NetworkInfo whose detailed state,
     * state and connected flag all follow the argument, so a receiver reading any of them gets the
     * same answer.
     */
    private static Intent connectivity(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void bootAndNetworkBroadcastsStartTheServiceAndItsWatchdog() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertStarts(SmartXService.class, MonitoringService.class);

        broadcast(connectivity(false));
        // A broadcast for a lost network starts nothing, so the queue stays empty.
        assertNull(shadowOf(app).getNextStartedService());
        broadcast(connectivity(true));
        // Peeking leaves the start in the queue for assertStarts and keeps the intent to hand to
        // the service afterwards.
        Intent serviceStart = shadowOf(app).peekNextStartedService();
        assertStarts(SmartXService.class, MonitoringService.class);

        // The started service takes the start and lets the device sleep again.
        startService(serviceStart);

        // The watchdog starts the service again within a minute when it is gone, and keeps the
        // app's task alive when the user swipes it away.
        ServiceController<MonitoringService> watchdog = Robolectric.buildService(MonitoringService.class).create().startCommand(0, 1);
        // Advancing the main looper by 61 seconds passes the one-minute interval by a second, so a
        // restart due within that minute has run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(SmartXService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Removing the task is expected to start KeepServiceActivity; started fetches that intent,
        // and the activity is built only as far as create.
        watchdog.get().onTaskRemoved(null);
        // (the system goes no further than onCreate with a screen that finished there)
        assertTrue(Robolectric.buildActivity(KeepServiceActivity.class, started(KeepServiceActivity.class))
                .create().get().isFinishing());
        // Destroying the controller runs the service's onDestroy, closing the lifecycle begun with
        // create.
        watchdog.destroy();
    }
}
