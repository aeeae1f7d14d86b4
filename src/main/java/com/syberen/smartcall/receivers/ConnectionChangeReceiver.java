/*
 * onReceive reads the NetworkInfo carried by the broadcast and, when debug flags are on, logs it.
 * It then compares the network's type and subtype with two static fields that record the last
 * network reported online. These fields are shared by every receiver instance in the process, so
 * repeats are caught even though a new receiver handles each broadcast. They return to -1 when the
 * process restarts, and the first connected broadcast after that posts ONLINE again.
 */
package com.syberen.smartcall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppUtils;
import unnamed.DebugFlags;
import unnamed.NetworkEvent;

/**
 * Turns raw connectivity broadcasts into ONLINE and OFFLINE NetworkEvents and drops repeats
 * for a network already reported.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    private static final String MY_TAG = "MY_TAG";

    /**
     * -1 in both fields means no network is currently recorded as online.
     */
    static int lastNetworkType = -1;
    static int lastNetworkSubtype = -1;

    @Override
    public void onReceive(Context context, Intent intent) {

        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
            // Logging runs before the duplicate checks, so every broadcast that carries network
            // info is logged, repeats included.
            logIntentDetails(context, intent);
            if (networkInfo.isConnected()) {
                // A change of subtype alone counts as new. For example, with mobile/LTE recorded,
                // a connected broadcast for mobile/HSPA posts ONLINE again, with no OFFLINE in
                // between, and records HSPA.
                if (lastNetworkType == -1 || lastNetworkType != networkInfo.getType() || (networkInfo.getSubtype() != lastNetworkSubtype)) {
                    lastNetworkType = networkInfo.getType();
                    lastNetworkSubtype = networkInfo.getSubtype();
                    EventBus.getDefault().post(new NetworkEvent(NetworkEvent.NetworkState.ONLINE));
                }
            } else {
                // A disconnect counts only for the recorded network. If Wi-Fi was recorded and the
                // mobile network drops, nothing is posted and the record stays.
                if (networkInfo.getType() == lastNetworkType && networkInfo.getSubtype() == lastNetworkSubtype) {
                    // Clearing both fields lets the next connected broadcast of any network post
                    // ONLINE.
                    lastNetworkType = -1;
                    lastNetworkSubtype = -1;
                    EventBus.getDefault().post(new NetworkEvent(NetworkEvent.NetworkState.OFFLINE));
                }
            }
        }
    }


    /**
     * Reads EXTRA_NETWORK_INFO again and uses it without a null check, so it must be called only
     * after onReceive has found that extra present.
     */
    private void logIntentDetails(Context context, Intent intent) {

        if (DebugFlags.isEnabled()) {
            AppUtils.logError(MY_TAG, "onReceive(): CONNECTIVITY CHANGED ");
            boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo mOtherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

            AppUtils.logError(MY_TAG, "onReceive(): mNetworkInfo=" + mNetworkInfo + " mOtherNetworkInfo = " +
                    (mOtherNetworkInfo == null ? "[none]" : mOtherNetworkInfo));
            AppUtils.logError(MY_TAG, "onReceive(): noConn=" + noConn);
            AppUtils.logError(MY_TAG, "onReceive(): extra info =" + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
            AppUtils.logError(MY_TAG, "onReceive(): noConn=" + noConn);
            AppUtils.logError(MY_TAG, "onReceive(): reason => " + reason);
            AppUtils.logError(MY_TAG, "onReceive(): isFailOver => " + isFailover);


            AppUtils.logError(MY_TAG, "onReceive(): getTypeName=" + mNetworkInfo.getTypeName());
            AppUtils.logError(MY_TAG, "onReceive(): getSubtypeName=" + mNetworkInfo.getSubtypeName());
            AppUtils.logError(MY_TAG, "onReceive(): getReason=" + mNetworkInfo.getReason());
            AppUtils.logError(MY_TAG, "onReceive(): getState=" + mNetworkInfo.getState().name());
            AppUtils.logError(MY_TAG, "onReceive(): getDetailedState=" + mNetworkInfo.getDetailedState().name());
            AppUtils.logError(MY_TAG, "onReceive(): getExtraInfo=" + mNetworkInfo.getExtraInfo());
            AppUtils.logError(MY_TAG, "onReceive(): isFailover=" + mNetworkInfo.isFailover());
            AppUtils.logError(MY_TAG, "onReceive(): isRoaming=" + mNetworkInfo.isRoaming());
            AppUtils.logError(MY_TAG, "onReceive(): isConnected=" + mNetworkInfo.isConnected());
            AppUtils.logError(MY_TAG, "onReceive(): isConnectedOrConnecting=" + mNetworkInfo.isConnectedOrConnecting());
            AppUtils.logError(MY_TAG, "onReceive(): isAvailable=" + mNetworkInfo.isAvailable());
        }
    }
}
