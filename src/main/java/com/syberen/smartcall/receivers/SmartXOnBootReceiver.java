/*
 * Starts SmartXService through startWakefulService, with the same wakefull=1 extra as the
 * connectivity receiver, and then starts monitoring. The intent's action is not checked, so any
 * broadcast routed to this receiver triggers both.
 */
package com.syberen.smartcall.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syberen.smartcall.services.MonitoringService;
import com.syberen.smartcall.services.SmartXService;

public class SmartXOnBootReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context.getApplicationContext(), SmartXService.class);
        serviceIntent.putExtra("wakefull", 1);
        startWakefulService(context, serviceIntent);
        // start monitoring
        MonitoringService.startMonitoring(context);
    }
}
