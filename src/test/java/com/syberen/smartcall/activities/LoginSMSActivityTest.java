/*
 * Tests the phone-number sign-in screen. The country picker sets the dial prefix, and the sign-in
 * button stays disabled until prefix plus number are long enough. A confirmed number is sent to
 * SmartXServer, which issues a code and names the SMS sender that ActivationPrefs records for
 * listening. The flow is: click sign-in, confirm the AlertDialog that shows the full number, then
 * wait for LoginVerifySMSActivity to start. A StatusOnlyServer answering 401 drives the retry
 * toast.
 */
package com.syberen.smartcall.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SmartXServer;
import unnamed.ActivationPrefs;
import unnamed.CountryPicker;

public class LoginSMSActivityTest extends AppTest {

    @Test
    public void aNewNumberWithThePickedCountryCodeReceivesACode() throws Exception {
        LoginSMSActivity activity = Robolectric.buildActivity(LoginSMSActivity.class).setup().get();
        // Opening the picker adds a fragment tagged COUNTRY_PICKER. Idling the looper lets that
        // fragment transaction run before its view is looked up.
        activity.findViewById(R.id.countryName).performClick();
        shadowOf(getMainLooper()).idle();
        ListView countries = (ListView) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER").getView();
        // Countries are matched by label text, not by position, so list order does not matter.
        // Every matching row is clicked.
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().contains("Indonesia")) {
                countries.performItemClick(null, i, i);
            }
        }
        assertEquals("+62", ((EditText) activity.findViewById(R.id.prefixCode)).getText().toString());

        ((EditText) activity.findViewById(R.id.numberField)).setText("8123456789");
        activity.findViewById(R.id.btnSignIn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows prefix and number joined: "+62" and "8123456789" give "+628123456789".
        // The same string keys the server's code and is stored as the SIM number.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("+628123456789"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginVerifySMSActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNotNull(SmartXServer.lastCode("+628123456789"));
        assertEquals("+628123456789", ActivationPrefs.getSimNumber());
        // The SMS sender stored for listening is the one the server reports, so a later SMS from
        // it can be recognised.
        assertEquals(SmartXServer.smsSender(), ActivationPrefs.getListenSms());
        // The phone login screen finishes once it has handed off to verification.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNumberTooShortCannotBeSent() {
        LoginSMSActivity activity = Robolectric.buildActivity(LoginSMSActivity.class).setup().get();
        EditText number = activity.findViewById(R.id.numberField);
        // With no number typed, the button starts out disabled.
        assertFalse(activity.findViewById(R.id.btnSignIn).isEnabled());
        number.setText("812345");       // "+1" and six digits: eight characters
        assertFalse(activity.findViewById(R.id.btnSignIn).isEnabled());
        // With the default "+1" prefix, eight digits make ten characters, and that enables the
        // button.
        number.setText("81234567");
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());
    }

    @Test
    public void aRefusedTokenEndsInTheRetryMessage() throws Exception {
        try (StatusOnlyServer server = new StatusOnlyServer(401)) {
            LoginSMSActivity activity = Robolectric.buildActivity(LoginSMSActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.numberField)).setText("8123456789");
            activity.findViewById(R.id.btnSignIn).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The button turning enabled again marks the refused request as done, before the toast
            // is checked.
            waitFor(() -> activity.findViewById(R.id.btnSignIn).isEnabled());
            assertEquals(app.getString(R.string.warning_failed_try_again), ShadowToast.getTextOfLatestToast());
        }
    }
}
