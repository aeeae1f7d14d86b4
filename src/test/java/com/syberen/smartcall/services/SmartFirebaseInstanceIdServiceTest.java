/*
 * Checks that a new Firebase token reaches the account server only while an account is signed in.
 * With the main service running and no account set, a refreshed token stays on the phone, and
 * signing in later sends it. refreshToken deletes the instance id, runs the instance id service
 * once with the Firebase event intent, and returns the new token.
 */
package com.syberen.smartcall.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.syberen.smartcall.SignedInTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.SmartXServer;
import unnamed.AccountUtils;
import unnamed.ActivationPrefs;
import unnamed.PaymentEvent;

public class SmartFirebaseInstanceIdServiceTest extends SignedInTest {

    /** Firebase gives the app a new token and tells its instance id service. */
    private String refreshToken() {
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(SmartFirebaseInstanceIdService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1).destroy();
        return FirebaseInstanceId.getInstance().getToken();
    }

    @Test
    public void aRefreshedTokenReachesTheServerForTheSignedInAccountAndWaitsWhileSignedOut() throws Exception {
        String sim = "+6281200000001";
        String[] account = register(sim);
        startService();

        // Signed out: the token is kept on the phone only.
        String first = refreshToken();
        // Waits the full 500 ms on a condition that never holds, giving any upload time to happen
        // before its absence is checked.
        waitFor(() -> false, 500);
        assertNull(SmartXServer.fcmToken(sim));

        // Signing in (as the login screen does) sends the waiting token.
        ActivationPrefs.setSimNumber(sim);
        ActivationPrefs.setUserId(account[0]);
        ActivationPrefs.setSecret(account[1]);
        AccountUtils.setLoggedIn(app, true);
        // The preferences are written before the event is posted, so whatever handles the event
        // already sees the signed-in account.
        EventBus.getDefault().post(new PaymentEvent(PaymentEvent.PaymentEventType.ADD_ACCOUNT));
        waitFor(() -> first.equals(SmartXServer.fcmToken(sim)));

        // Signed in: a new token goes up at once.
        String second = refreshToken();
        waitFor(() -> second.equals(SmartXServer.fcmToken(sim)));
        // The server holds the token under both the SIM number and the account's user id,
        // account[0].
        assertEquals(second, SmartXServer.fcmToken(account[0]));
    }
}
