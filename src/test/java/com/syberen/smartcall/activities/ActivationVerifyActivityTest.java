/*
 * Robolectric tests of the screen that takes the activation code. After an account has requested a
 * code, the code arrives either typed in or by an SMS broadcast. The screen checks it against
 * SmartXServer and, when it is accepted, finishes with RESULT_OK and the success page's URL.
 * assertActivatedWithTheSuccessPage holds the shared checks. submitAndLeaveAt tears the screen
 * down at chosen points of the submit button's progress, to show that leaving in the middle of a
 * check does not crash.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

public class ActivationVerifyActivityTest extends AppTest {

    private static final String NUMBER = "+628123456789";

    /** A signed-in account whose activation the server accepted: it sent an activation code. */
    private ActivationVerifyActivity waitingForTheCode() throws Exception {
        Accounts.signIn(app, NUMBER);
        Accounts.requestActivationCode(app);
        return Robolectric.buildActivity(ActivationVerifyActivity.class).setup().get();
    }

    private void assertActivatedWithTheSuccessPage(ActivationVerifyActivity activity) {
        // Waits for the screen to finish on its own, then checks the result it left and that the
        // server marked the number as activated.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(SmartXServer.url() + "web/success", shadowOf(activity).getResultIntent().getStringExtra("param_success_page_url"));
        assertTrue(SmartXServer.isActivated(NUMBER));
    }

    @Test
    public void afterAnActivationHomeAsksForTheCodeWhichActivatesAndOpensTheSuccessPage() throws Exception {
        Accounts.signIn(app, NUMBER);
        Accounts.requestActivationCode(app);
        HomeActivity.launchDefault(app, true, 0);       // as ActivationActivity does once its form went through
        // launchDefault queued a start of the home screen; opening it makes home ask for the code,
        // and that request is the intent taken next.
        HomeActivity home = launch(started(HomeActivity.class));
        Intent codeRequest = started(ActivationVerifyActivity.class);
        // The verify screen is built from home's own request intent, so the result fed back below
        // matches that request.
        ActivationVerifyActivity activity = Robolectric.buildActivity(ActivationVerifyActivity.class, codeRequest).setup().get();
        ((TextView) activity.findViewById(R.id.code_edittext)).setText(SmartXServer.lastActivationCode(NUMBER));
        activity.findViewById(R.id.btnSubmit).performClick();
        assertActivatedWithTheSuccessPage(activity);

        // Hands home the verify screen's result as the answer to its request, which makes home
        // open the success page at the URL carried in it.
        shadowOf(home).receiveResult(codeRequest, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(SmartXServer.url() + "web/success", started(PurchaseSuccessPageActivity.class).getStringExtra("param_url_to_shown"));
    }

    @Test
    public void theCodeArrivingBySmsFromTheServerActivates() throws Exception {
        ActivationVerifyActivity activity = waitingForTheCode();
        // The SMS comes from the server's sender with its activation text; the screen reads the
        // code from it without any typing.
        app.sendBroadcast(Accounts.sms(SmartXServer.smsSender(), SmartXServer.activationSmsText(NUMBER)));
        assertActivatedWithTheSuccessPage(activity);
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() throws Exception {
        ActivationVerifyActivity activity = waitingForTheCode();
        // Picks a code sure to differ from the real one: 111111 if the real code happens to be
        // 000000, otherwise 000000.
        String wrong = SmartXServer.lastActivationCode(NUMBER).equals("000000") ? "111111" : "000000";
        ((TextView) activity.findViewById(R.id.code_edittext)).setText(wrong);
        activity.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "The activation code is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code leaves the screen open for another try.
        assertFalse(activity.isFinishing());
        assertFalse(SmartXServer.isActivated(NUMBER));
    }

    /** Submits the code and leaves the screen once its button shows that progress (50: still checking). */
    private void submitAndLeaveAt(String code, int progress) {
        ActivityController<ActivationVerifyActivity> screen = Robolectric.buildActivity(ActivationVerifyActivity.class).setup();
        ActionProcessButton button = screen.get().findViewById(R.id.btnSubmit);
        ((TextView) screen.get().findViewById(R.id.code_edittext)).setText(code);
        button.performClick();
        // Leaving only once the button shows the requested progress pins down which stage of the
        // check is interrupted.
        waitFor(() -> button.getProgress() == progress);
        screen.pause().stop().destroy();
        // After teardown, the pause and two seconds of main looper time let any reply or delayed
        // UI step run against the destroyed screen.
        waitFor(() -> false, 500);      // a cancelled request reports back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void leavingWhileTheCodeIsCheckedOrWhileItsResultShowsDoesNotCrash() throws Exception {
        Accounts.signIn(app, NUMBER);
        String right = Accounts.requestActivationCode(app);
        String wrong = right.equals("000000") ? "111111" : "000000";
        // Three teardowns: while the wrong code is being checked, at the progress shown after its
        // refusal, and at 100 after the right code, which still activates the number.
        submitAndLeaveAt(wrong, 50);
        submitAndLeaveAt(wrong, -10);
        submitAndLeaveAt(right, 100);
        assertTrue(SmartXServer.isActivated(NUMBER));
    }
}
