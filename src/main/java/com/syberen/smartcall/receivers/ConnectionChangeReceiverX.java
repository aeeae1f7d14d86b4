/*
 * On a connectivity broadcast that reports a connected network, starts SmartXService through
 * startWakefulService, which holds a wake lock until the service completes the wakeful intent, and
 * then starts monitoring. It keeps no state between broadcasts, so every connected broadcast
 * starts both again.
 */
package com.syberen.smartcall.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syberen.smartcall.services.MonitoringService;
import com.syberen.smartcall.services.SmartXService;

public class ConnectionChangeReceiverX extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                Intent serviceIntent = new Intent(context.getApplicationContext(), SmartXService.class);
                // This key and value are the same ones SmartXOnBootReceiver uses when it starts
                // the service.
                serviceIntent.putExtra("wakefull", 1);
                startWakefulService(context, serviceIntent);
                MonitoringService.startMonitoring(context);
            }
        }
    }
}
