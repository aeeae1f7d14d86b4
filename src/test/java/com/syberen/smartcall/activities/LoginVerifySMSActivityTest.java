/*
 * Tests the SMS-code verification screen. requestCode reaches it through LoginSMSActivity, with
 * the number confirmed in that screen's dialog. A code can be typed and submitted, or it can
 * arrive by SMS broadcast; an SMS code is filled in only when it comes from the sender
 * SmartXServer named. A right code signs in, stores the account id, flags that details still need
 * filling, and starts ActivationActivity. A wrong code keeps the user on the screen with the
 * server's message. The contact link passes the number to ContactUsActivity, and destroying the
 * screen while either result shows must not throw.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.syberen.smartcall.Accounts;
import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.SmartXServer;
import unnamed.AccountUtils;
import unnamed.ActivationPrefs;

public class LoginVerifySMSActivityTest extends AppTest {

    /**
     * Prefix and digits joined as requestCode types them. The server keys its codes and account
     * ids by this string.
     */
    private static final String NUMBER = "+628123456789";

    /** The phone login screen asks the server for a code and opens this screen. */
    private ActivityController<LoginVerifySMSActivity> requestCode() throws Exception {
        LoginSMSActivity login = launch(new Intent(app, LoginSMSActivity.class));
        ((TextView) login.findViewById(R.id.prefixCode)).setText("+62");
        ((TextView) login.findViewById(R.id.numberField)).setText("8123456789");
        // Clicking sign-in raises the confirmation dialog, and its positive button sends the
        // number.
        login.findViewById(R.id.btnSignIn).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(LoginVerifySMSActivity.class, nextStarted()).setup();
    }

    private void submit(LoginVerifySMSActivity activity, String code) {
        ((TextView) activity.findViewById(R.id.code_edittext)).setText(code);
        // The code goes into the field before the submit click, because the click reads the field.
        activity.findViewById(R.id.btnSubmit).performClick();
    }

    private void assertSignedInAndSentToActivation() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ActivationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(AccountUtils.isLoggedIn(app));
        assertEquals(SmartXServer.accountId(NUMBER), ActivationPrefs.getUserId());
        // needFillDetail is expected to be true for the account this number signs in to.
        assertTrue(ActivationPrefs.needFillDetail());
    }

    @Test
    public void theTypedCodeSignsInAndANewAccountGoesToActivation() throws Exception {
        LoginVerifySMSActivity activity = requestCode().get();
        submit(activity, SmartXServer.lastCode(NUMBER));
        assertSignedInAndSentToActivation();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCodeArrivingBySmsIsFilledInAndSignsIn() throws Exception {
        LoginVerifySMSActivity activity = requestCode().get();
        String code = SmartXServer.lastCode(NUMBER);
        // Accounts.sms builds the broadcast an arriving SMS produces, from the server's sender and
        // the text it sent. The screen takes the code out of that text.
        app.sendBroadcast(Accounts.sms(SmartXServer.smsSender(), SmartXServer.smsText(NUMBER)));
        // The short wait with a condition that is never true lets the broadcast be handled before
        // the field is read.
        waitFor(() -> false, 100);
        assertEquals(code, ((TextView) activity.findViewById(R.id.code_edittext)).getText().toString());
        assertSignedInAndSentToActivation();
    }

    @Test
    public void anSmsFromAnotherSenderIsIgnored() throws Exception {
        LoginVerifySMSActivity activity = requestCode().get();
        // The same text from a different sender must leave the field untouched.
        app.sendBroadcast(Accounts.sms("+62899999", SmartXServer.smsText(NUMBER)));
        waitFor(() -> false, 100);
        assertEquals("", ((TextView) activity.findViewById(R.id.code_edittext)).getText().toString());
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndStays() throws Exception {
        LoginVerifySMSActivity activity = requestCode().get();
        // Picks a six-digit code that is sure to differ from the real one: "000000" unless that is
        // the real code, and "111111" if it is.
        String wrong = SmartXServer.lastCode(NUMBER).equals("000000") ? "111111" : "000000";
        submit(activity, wrong);
        // The toast text is the message from the server's reply, not a string from the app's own
        // resources.
        waitFor(() -> "The code is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(AccountUtils.isLoggedIn(app));
        // A wrong code starts no other screen and leaves submit enabled for another try.
        assertNull(nextStarted());
        assertTrue(activity.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void contactUsOpensTheContactPageWithTheNumber() throws Exception {
        LoginVerifySMSActivity activity = requestCode().get();
        // The contact link is a ClickableSpan inside the text. The first span is invoked directly
        // with the view, which is how a tap on the link would reach it.
        TextView link = activity.findViewById(R.id.contact_us_button);
        ((Spannable) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        Intent contact = nextStarted();
        assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());
        // The extras tell the contact page which screen it came from and carry the full number.
        assertEquals("LoginVerifySMSActivity", contact.getStringExtra("from_param"));
        assertEquals(NUMBER, contact.getStringExtra("general_data_param"));
    }

    @Test
    public void leavingWhileAWrongOrARightCodesResultShowsDoesNotCrash() throws Exception {
        // The same teardown runs once after a wrong code and once after a right one.
        for (boolean right : new boolean[] {false, true}) {
            ActivityController<LoginVerifySMSActivity> screen = requestCode();
            String code = SmartXServer.lastCode(NUMBER);
            submit(screen.get(), right ? code : code.equals("000000") ? "111111" : "000000");
            ActionProcessButton button = screen.get().findViewById(R.id.btnSubmit);
            // Waits for the progress value the screen sets for each outcome, 100 for the right
            // code and -10 for the wrong one, before destroying the screen. The two-second idle
            // then runs any delayed work queued for the destroyed screen.
            waitFor(() -> button.getProgress() == (right ? 100 : -10));
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }
}
