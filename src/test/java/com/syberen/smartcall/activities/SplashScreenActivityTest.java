/*
 * Checks where the splash screen sends a user, based on stored state: the onboarding flag in the
 * "chat_pref" preferences, the SIM number, the logged-in flag, the fill-detail flag and account
 * expiry. routeOf launches a fresh splash each time and returns the class of the activity it
 * started. This lets routesOnboardedAndSignedInUsers change one piece of state and relaunch at
 * every step.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.AccountUtils;
import unnamed.ActivationPrefs;

public class SplashScreenActivityTest extends AppTest {

    @Test
    public void newUserLandsOnOnboardingAndFinishingItOpensPhoneLogin() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent onboarding = nextStarted();
        assertEquals(OnBoardingActivity.class.getName(), onboarding.getComponent().getClassName());

        OnBoardingActivity activity = launch(onboarding);
        // Skipping ends onboarding. It opens phone login, finishes the activity and saves the
        // completion flag.
        activity.findViewById(R.id.skip).performClick();

        assertEquals(LoginSMSActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(app.getSharedPreferences("chat_pref", 0).getBoolean("onboarding_complete", false));
    }

    @Test
    public void routesOnboardedAndSignedInUsers() {
        // commit rather than apply, so the flag is written before the splash reads it.
        app.getSharedPreferences("chat_pref", 0).edit().putBoolean("onboarding_complete", true).commit();
        assertEquals(LoginSMSActivity.class.getName(), routeOf());

        // Signed in with details still to fill goes to activation. Clearing that flag leads to
        // home.
        ActivationPrefs.setSimNumber("+628123456789");
        AccountUtils.setLoggedIn(app, true);
        ActivationPrefs.setNeedFillDetail(true);
        assertEquals(ActivationActivity.class.getName(), routeOf());

        ActivationPrefs.setNeedFillDetail(false);
        assertEquals(HomeActivity.class.getName(), routeOf());

        // After the account expires, the route goes back to activation, not to login.
        AccountUtils.handleExpired(app);
        assertEquals(ActivationActivity.class.getName(), routeOf());
    }

    private String routeOf() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return nextStarted().getComponent().getClassName();
    }
}
