/*
 * Robolectric tests of the activation form. Each test signs a number in and prepares purchase or
 * server state through Accounts and SmartXServer. It then fills in the name and presses activate.
 * Finally it checks which screen starts next, what the preferences hold and what the server
 * received. sent builds and submits the form and keeps its controller for later lifecycle steps,
 * submit returns just the activity, and nextScreen waits for the activity that is started in
 * reply.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import unnamed.ActivationPrefs;
import unnamed.AppPreferences;
import unnamed.PreferenceFacade;

public class ActivationActivityTest extends AppTest {

    private static final String NUMBER = "+628123456789";

    /**
     * For tests that never drive the form's lifecycle; the controller is dropped and only the
     * activity is returned.
     */
    private ActivationActivity submit(String name) {
        return sent(name).get();
    }

    private ActivityController<ActivationActivity> sent(String name) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the form is filled in.
        ActivityController<ActivationActivity> screen = Robolectric.buildActivity(ActivationActivity.class).setup();
        // A condition that never holds makes this wait a fixed pause of the given number of
        // milliseconds.
        waitFor(() -> false, 100);      // billing setup
        Accounts.fillActivationForm(screen.get(), name);
        screen.get().findViewById(R.id.btnActivate).performClick();
        return screen;
    }

    private Intent nextScreen() {
        // The reply to the form arrives asynchronously, so the next screen is read only once some
        // activity has been started.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return nextStarted();
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        Accounts.signIn(app, NUMBER);
        Accounts.storePaidActivation(app);
        ActivationActivity form = submit("");
        // The empty name is flagged as an error on the name field itself, rather than in a toast.
        assertEquals(form.getText(R.string.smartx_registration_warning_name_needed),
                ((TextView) form.findViewById(R.id.activation_name_edittext)).getError());
        // Gives any request that did go out time to reach the server, so the null check below
        // means something.
        waitFor(() -> false, 500);
        assertNull(SmartXServer.lastActivationCode(NUMBER));
        assertTrue(form.findViewById(R.id.btnActivate).isEnabled());
    }

    @Test
    public void aStoredPaidPurchaseActivatesAndOpensHome() throws Exception {
        Accounts.registerBilling(app);
        Accounts.signIn(app, NUMBER);
        String purchase = Accounts.storePaidActivation(app);
        ActivationActivity form = submit("Ann");

        Intent home = nextScreen();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // A fresh activation clears the task, so back cannot return to the form; the
        // already-active path below keeps the task.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(form.isFinishing());
        assertFalse(ActivationPrefs.needFillDetail());
        assertEquals(1, PreferenceFacade.getInt("isActivated", 0));
        // The purchase data stored for the SKU is emptied once the server has it, and it reaches
        // the server unchanged as its first purchase.
        assertEquals("", AppPreferences.getInstance(app).getString("data_" + Accounts.SKU, ""));
        assertEquals(purchase, SmartXServer.purchases(NUMBER).get(0));
        assertTrue(SmartXServer.lastActivationCode(NUMBER) != null);
    }

    @Test
    public void withoutAPurchaseTheServersRefusalIsShownAndTheFormUnlocks() throws Exception {
        Accounts.signIn(app, NUMBER);
        ActivationActivity form = submit("Ann");
        // With no stored purchase, the server's refusal text is shown as a toast.
        waitFor(() -> "Please buy the activation first.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> form.findViewById(R.id.btnActivate).isEnabled());
        assertFalse(form.isFinishing());
        assertTrue(ActivationPrefs.needFillDetail());
        assertNull(nextStarted());
    }

    @Test
    public void anAlreadyActiveNumberGoesHomeAndAnUnknownAccountSignsInAgain() throws Exception {
        Accounts.signIn(app, NUMBER);
        Accounts.activateOnServer(app);
        submit("Ann");
        Intent home = nextScreen();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // After the reset the server no longer knows the number, so the same submission sends the
        // user back to SMS sign-in.
        SmartXServer.reset();
        submit("Ann");
        assertEquals(LoginSMSActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void aReplyWithoutBodyOrARefusedTokenUnlocksTheForm() throws Exception {
        Accounts.signIn(app, NUMBER);
        // One submission per status; the try block closes each server before the next status is
        // tried.
        for (int status : new int[] {204, 401}) {
            try (StatusOnlyServer server = new StatusOnlyServer(status)) {
                ActivationActivity form = submit("Ann");
                waitFor(() -> form.findViewById(R.id.btnActivate).isEnabled());
            }
        }
    }

    @Test
    public void leavingWhileTheFormIsSentDoesNotCrash() throws Exception {
        Accounts.signIn(app, NUMBER);
        // sent keeps the controller, so the form can be torn down while its request is still out.
        sent("Ann").pause().stop().destroy();
        waitFor(() -> false, 500);      // the cancelled request reports back
    }
}
