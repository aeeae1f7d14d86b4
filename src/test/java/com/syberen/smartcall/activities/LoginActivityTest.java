/*
 * Tests the e-mail sign-in screen against SmartXServer. An invalid address is refused on the
 * device and no code is issued. A valid address gets a code, is saved to ActivationPrefs, and
 * leads to LoginVerifyActivity in a cleared task. signIn opens the screen and submits a fixed
 * address without waiting for the reply. The other tests pair it with a StatusOnlyServer, which
 * answers every request with a bare status, to reach the error paths and to check that leaving
 * mid-request or mid-error does not throw.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.SmartXServer;
import unnamed.ActivationPrefs;

public class LoginActivityTest extends AppTest {

    /** Opened and sent an address; the reply is still on its way. */
    private ActivityController<LoginActivity> signIn() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((TextView) screen.get().findViewById(R.id.email_edittext)).setText("ann@mail.example");
        screen.get().findViewById(R.id.btnSignIn).performClick();
        return screen;
    }

    @Test
    public void aValidAddressReceivesACodeAndOpensVerification() throws Exception {
        // The login screen is reached from the phone login screen's e-mail button, and the intent
        // that button started is the one launched.
        LoginSMSActivity phoneLogin = Robolectric.buildActivity(LoginSMSActivity.class).setup().get();
        phoneLogin.findViewById(R.id.email_login_button).performClick();
        LoginActivity activity = launch(started(LoginActivity.class));
        TextView email = activity.findViewById(R.id.email_edittext);
        email.setText("not-an-address");
        activity.findViewById(R.id.btnSignIn).performClick();
        // An invalid address puts the not-valid error on the field itself, not in a toast.
        assertEquals(activity.getText(R.string.email_not_valid), email.getError());
        // The pause gives any request time to reach the server, so the null code below shows that
        // no request was sent, not that one had yet to arrive.
        waitFor(() -> false, 300);
        assertNull(SmartXServer.lastCode("not-an-address"));

        email.setText("ann@mail.example");
        activity.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent verify = nextStarted();
        assertEquals(LoginVerifyActivity.class.getName(), verify.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the verification screen start a fresh task, so Back
        // cannot return to the login screens.
        assertTrue((verify.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNotNull(SmartXServer.lastCode("ann@mail.example"));
        assertEquals("ann@mail.example", ActivationPrefs.getEmail());
    }

    @Test
    public void aReplyWithoutBodyOrARefusedTokenEndsInTheRetryMessage() throws Exception {
        // 204 produces a reply with no body and 401 a refused token. Both must end with the same
        // retry toast.
        for (int status : new int[] {204, 401}) {
            try (StatusOnlyServer server = new StatusOnlyServer(status)) {
                View button = signIn().get().findViewById(R.id.btnSignIn);
                // The button turning enabled again marks the request as finished. Only then is the
                // latest toast read.
                waitFor(button::isEnabled);
                assertEquals(app.getString(R.string.warning_failed_try_again), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void leavingWhileSigningInOrWhileTheErrorShowsDoesNotCrash() throws Exception {
        // The screen is destroyed while its request is still in flight.
        signIn().pause().stop().destroy();
        waitFor(() -> false, 500);      // the cancelled request reports back
        try (StatusOnlyServer server = new StatusOnlyServer(500)) {
            ActivityController<LoginActivity> screen = signIn();
            ActionProcessButton button = screen.get().findViewById(R.id.btnSignIn);
            // The screen is destroyed while the button shows the progress value the screen sets
            // after the 500 reply. The two-second idle then runs any reset the screen queued on
            // the main looper.
            waitFor(() -> button.getProgress() == -10);
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }
}
