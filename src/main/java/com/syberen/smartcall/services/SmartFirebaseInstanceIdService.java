/*
 * Runs when Firebase issues a new instance ID token: it stores the token under "FCMToken", resets
 * "FCMTokenSent" to false so the token counts as not yet sent, and posts an UPDATE_FCM_TOKEN event
 * on the default EventBus for whichever subscriber sends it.
 */
package com.syberen.smartcall.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppPreferences;
import unnamed.PaymentEvent;

public class SmartFirebaseInstanceIdService extends FirebaseInstanceIdService {

	public SmartFirebaseInstanceIdService() {
	}
	
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        
        AppPreferences.getInstance(getBaseContext()).putString("FCMToken", refreshedToken);
        AppPreferences.getInstance(getBaseContext()).putBoolean("FCMTokenSent", false);

        // Post an event that the token has been updated.
        EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.UPDATE_FCM_TOKEN));
    }
}
