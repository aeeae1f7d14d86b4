/*
 * Receives only the broadcasts it is registered for and writes their action to the error log under
 * the "smartcall-x" tag.
 */
package com.syberen.smartcall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppUtils;

/**
 * Registered by SmartXService for battery low/okay and power connected/disconnected broadcasts;
 * logs the change of battery or charger state while the SIP service runs.
 */
public class BatteryStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action is logged. The intent's extras are not read.
        AppUtils.logError("smartcall-x", "battery status : " + intent.getAction());
    }
}
