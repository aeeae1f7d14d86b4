/*
 * Plays the system account manager: it binds SmartAuthenticationService as IAccountAuthenticator
 * and asks it to add an account of AccountUtils.ACCOUNT_TYPE. It then checks that the reply's
 * intent opens SplashScreenActivity and carries the authenticator response. Launching that intent
 * must start OnBoardingActivity, since no user is signed in.
 */
package com.syberen.smartcall.accountsyncmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.activities.OnBoardingActivity;
import com.syberen.smartcall.activities.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.AccountUtils;

public class SmartAuthenticationServiceTest extends AppTest {

    @Test
    public void addingAnAccountInTheSystemSettingsOpensSplash() throws Exception {
        // The system's account manager binds the authenticator service and asks it to add one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // The binder from onBind is wrapped with Stub.asInterface; in the same process, calls
        // reach the service directly.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(SmartAuthenticationService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // A one-element array lets the anonymous callback store the reply.
        Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, AccountUtils.ACCOUNT_TYPE, null, null, new Bundle());

        // The bundle is read right after addAccount, so the reply has to arrive within that call.
        Intent open = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        assertNotNull(open.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        // Splash takes a new user on to the onboarding and sign-in.
        launch(open);
        // launch runs the splash screen's start-up; nextStarted consumes the screen it opened.
        assertEquals(OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
