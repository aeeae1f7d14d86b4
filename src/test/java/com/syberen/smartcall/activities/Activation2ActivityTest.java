/*
 * Tests Activation2Activity's form against SmartXServer: the draft survives a reopen, a paid
 * activation returns the SKU and drops the draft, an active number goes home while an account the
 * server forgot goes to sign-in, a 204 reply re-enables the button, and destroying the form during
 * a request is harmless. open replays how the form's start method launches it for a result.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.syberen.smartcall.Accounts;
import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.SmartXServer;

public class Activation2ActivityTest extends AppTest {

    private static final String NUMBER = "+628123456789";
    /**
     * The five form fields whose text is compared before and after reopening.
     */
    private static final int[] FIELDS = {R.id.activation_name_edittext, R.id.activation_address_edittext,
            R.id.activation_gender_edittext, R.id.activation_birthday_edittext, R.id.activation_altcontact_edittext};

    /** Opened for a result the way its start method opens it. */
    private ActivityController<Activation2Activity> open() {
        // A plain Activity plays the caller; start records the form's intent with request code 7
        // on the caller's shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Activation2Activity.start(caller, 7, Accounts.SKU);
        // Consumes the same start from the application's list, so that nextScreen sees only
        // screens the form itself opens.
        nextStarted();
        // The form is built from the exact intent the start method produced.
        return Robolectric.buildActivity(Activation2Activity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup();
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private Intent nextScreen() {
        // Peeks so the intent stays in the list until nextStarted consumes it; fails after 10 s if
        // nothing starts.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return nextStarted();
    }

    @Test
    public void theDraftSurvivesClosingAndReopening() throws Exception {
        Accounts.signIn(app, NUMBER);
        ActivityController<Activation2Activity> first = open();
        Accounts.fillActivationForm(first.get(), "Ann");
        first.get().findViewById(R.id.btnActivate).performClick();
        // Waiting for the refusal toast means the click has been handled before the fields are
        // read.
        waitFor(() -> "Please buy the activation first.".equals(ShadowToast.getTextOfLatestToast()));
        String[] typed = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            typed[i] = text(first.get(), FIELDS[i]);
        }
        // Fully destroyed, so the next open builds a new instance that has to restore the draft.
        first.pause().stop().destroy();

        Activation2Activity again = open().get();
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(typed[i], text(again, FIELDS[i]));
        }
        // typed[2] is the gender field, the third entry of FIELDS.
        assertEquals("Female", typed[2]);
    }

    @Test
    public void aPaidActivationReturnsTheSkuAndDropsTheDraft() throws Exception {
        Accounts.signIn(app, NUMBER);
        Accounts.storePaidActivation(app);
        Activation2Activity form = open().get();
        Accounts.fillActivationForm(form, "Ann");
        form.findViewById(R.id.btnActivate).performClick();
        // A paid activation ends with the form finishing, which is awaited here.
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(Accounts.SKU, shadowOf(form).getResultIntent().getStringExtra("param_sku"));
        // The server issued an activation code for the number.
        assertTrue(SmartXServer.lastActivationCode(NUMBER) != null);

        Activation2Activity again = open().get();
        // A fresh form after a successful activation has empty fields.
        assertEquals("", text(again, R.id.activation_name_edittext));
        assertEquals("", text(again, R.id.activation_gender_edittext));
    }

    @Test
    public void anAlreadyActiveNumberGoesHomeAndAnUnknownAccountSignsInAgain() throws Exception {
        Accounts.signIn(app, NUMBER);
        Accounts.activateOnServer(app);
        Activation2Activity form = open().get();
        Accounts.fillActivationForm(form, "Ann");
        form.findViewById(R.id.btnActivate).performClick();
        assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());

        // After the reset the server no longer knows the signed-in account.
        SmartXServer.reset();
        form = open().get();
        form.findViewById(R.id.btnActivate).performClick();     // the kept draft is sent
        assertEquals(LoginSMSActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void aReplyWithoutBodyUnlocksTheForm() throws Exception {
        // Every request is answered with status 204 and no body until the try block closes the
        // server; no user is signed in here.
        try (StatusOnlyServer server = new StatusOnlyServer(204)) {
            Activation2Activity form = open().get();
            Accounts.fillActivationForm(form, "Ann");
            form.findViewById(R.id.btnActivate).performClick();
            // The button stays disabled while the form is sent; the wait fails after 10 s if the
            // empty reply never re-enables it.
            waitFor(() -> form.findViewById(R.id.btnActivate).isEnabled());
        }
    }

    @Test
    public void leavingWhileTheFormIsSentDoesNotCrash() throws Exception {
        ActivityController<Activation2Activity> form = open();
        Accounts.fillActivationForm(form.get(), "Ann");
        form.get().findViewById(R.id.btnActivate).performClick();
        // Destroyed straight after the click, while the request is still in flight.
        form.pause().stop().destroy();
        waitFor(() -> false, 500);      // the cancelled request reports back
    }
}
