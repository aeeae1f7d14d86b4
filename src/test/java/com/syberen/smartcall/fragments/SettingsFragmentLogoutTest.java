/*
 * Checks that tapping the logout row on the settings screen signs the seeded account out, empties
 * the stored secret, starts the phone login screen with the clear-task flag and finishes the
 * settings activity. The account is written into preferences before the activity is built, so the
 * screen starts as signed in.
 */
package com.syberen.smartcall.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;
import com.syberen.smartcall.activities.AppSettingActivity;
import com.syberen.smartcall.activities.LoginSMSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.AccountUtils;
import unnamed.ActivationPrefs;

public class SettingsFragmentLogoutTest extends AppTest {

    @Test
    public void theLogoutRowSignsOutAndOpensPhoneLoginInAFreshTask() {
        ActivationPrefs.setSimNumber("+628123456789");
        ActivationPrefs.setUserId("10001");
        ActivationPrefs.setSecret("s3cret");
        AccountUtils.setLoggedIn(app, true);

        AppSettingActivity activity = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        activity.findViewById(R.id.logout_view).performClick();

        assertFalse(AccountUtils.isLoggedIn(app));
        assertEquals("", ActivationPrefs.getSecret());
        Intent login = nextStarted();
        assertEquals(LoginSMSActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK is one bit of the flags mask, so it is tested with a bitwise
        // AND and other flags may be set beside it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
