/*
 * Robolectric tests of the dial pad that press its on-screen keys by their labels and read back
 * the number field. dial finds each key with key, and typed reads the field, so the tests go
 * through the same buttons a user would.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ActivationPrefs;

public class Dialer2ActivityTest extends SignedInAppTest {

    private Dialer2Activity dialer;

    private void dial(String keys) {
        for (char key : keys.toCharArray()) {
            key(dialer.getWindow().getDecorView(), String.valueOf(key)).performClick();
        }
    }

    /**
     * Depth-first search in child order for the first Button whose text equals label; returns null
     * if there is none, and dial then fails on the click.
     */
    private static View key(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view;
        }
        // The instanceof check ends the loop at once for views that are not groups, so leaves
        // return null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = key(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String typed() {
        return ((TextView) dialer.findViewById(R.id.dialer_number_textview)).getText().toString();
    }

    @Test
    public void theCallButtonCallsTheTypedNumber() {
        dialer = Robolectric.buildActivity(Dialer2Activity.class).setup().get();
        dial("081234567899");
        // Delete drops the last digit: 081234567899 becomes 08123456789.
        dialer.findViewById(R.id.dialer_delete_button).performClick();
        assertEquals("08123456789", typed());
        dialer.findViewById(R.id.dialer_call_button).performClick();
        assertEquals("08123456789", started(InCallAndOutGoingActivity.class)
                .getStringExtra(InCallAndOutGoingActivity.paramRemotePhoneNumber));
        // The dial pad closes once the call screen has been started.
        assertTrue(dialer.isFinishing());
    }

    @Test
    public void aTypedSecretCodeIsAnsweredAndCleared() {
        dialer = Robolectric.buildActivity(Dialer2Activity.class).setup().get();
        dial("*#2580#");
        assertEquals("*#2580#", typed());
        // The code stays shown as typed; the next key clears the field and shows the user's id in
        // an alert.
        dial("*");
        assertEquals("", typed());
        assertEquals("your smartcall id is " + ActivationPrefs.getUserId(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
