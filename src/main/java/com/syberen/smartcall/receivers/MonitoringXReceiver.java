/*
 * Calls MonitoringService.startMonitoring with true for every broadcast, whatever its action or
 * extras, while the boot and connectivity receivers use the one-argument form.
 */
package com.syberen.smartcall.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syberen.smartcall.services.MonitoringService;

public class MonitoringXReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MonitoringService.startMonitoring(context, true);
    }
}
