package com.syberen.smartcall.util.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    // Notified on every received broadcast, if set.
    private BroadcastListener listener;

    /**
     * Broadcasts are dropped while no listener is set, and the intent's contents are never passed
     * on.
     */
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }

    /**
     * Listener interface for the IabBroadcastReceiver, called when an in-app billing broadcast is
     * received.
     */
    public interface BroadcastListener {
        /**
         * Called when the IabBroadCastReceiver has received a response via a broadcast intent.
         */
        public void onBroadcastReceived();
    }
}
