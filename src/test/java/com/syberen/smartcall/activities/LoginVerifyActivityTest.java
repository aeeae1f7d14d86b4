/*
 * Tests the e-mail verification screen. requestCode reaches it by submitting an address on
 * LoginActivity and opening the intent that screen starts. Sign-in finishes in one of two ways. In
 * the first, the server's mail link reaches the open screen as a new intent through the
 * VerifyFromWebActivity alias. In the second, the link is opened elsewhere and the screen finds
 * out by polling the server when its countdown ends. Both ways end signed in, with the server's
 * account id saved and ActivationActivity started. The resend button is also tested to reissue the
 * code at most three times.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import standin.SmartXServer;
import unnamed.AccountUtils;
import unnamed.ActivationPrefs;

public class LoginVerifyActivityTest extends AppTest {

    private static final String EMAIL = "ann@mail.example";

    /** The e-mail login screen asks the server for a code and opens this screen. */
    private ActivityController<LoginVerifyActivity> requestCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email_edittext)).setText(EMAIL);
        login.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The verification screen is built from the intent LoginActivity started, so it gets the
        // extras the real hand-off passes.
        return Robolectric.buildActivity(LoginVerifyActivity.class, nextStarted()).setup();
    }

    /** The 30 s countdown runs out and the screen polls the server. */
    private static void countdownRunsOut() {
        // The extra second past the countdown makes sure its expiry has run on the idled main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    private void assertSignedInAndSentToActivation() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ActivationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(AccountUtils.isLoggedIn(app));
        assertEquals(SmartXServer.accountId(EMAIL), ActivationPrefs.getUserId());
    }

    @Test
    public void theMailLinkOpensThisScreenThroughItsAliasAndSignsIn() throws Exception {
        ActivityController<LoginVerifyActivity> screen = requestCode();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SmartXServer.mailLink(EMAIL)));
        // Resolving the link's VIEW intent shows it is handled by an activity-alias named
        // VerifyFromWebActivity whose target is LoginVerifyActivity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(app.getPackageName() + ".activities.VerifyFromWebActivity", handler.activityInfo.name);
        assertEquals(LoginVerifyActivity.class.getName(), handler.activityInfo.targetActivity);

        // The link goes to the already-open screen through newIntent, not to a new instance.
        screen.newIntent(link);
        assertSignedInAndSentToActivation();
        // After sign-in the alias is disabled, so later mail links no longer resolve to this
        // screen.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, app.getPackageName() + ".activities.VerifyFromWebActivity")));
    }

    @Test
    public void theCountdownPollsUntilTheMailLinkIsOpenedInABrowser() throws Exception {
        LoginVerifyActivity activity = requestCode().get();
        countdownRunsOut();
        // The footer becoming visible marks the end of the countdown. The user is not yet signed
        // in, because the link has not been opened.
        waitFor(() -> activity.findViewById(R.id.smartx_verification_footer_layout).getVisibility() == View.VISIBLE);
        assertFalse(AccountUtils.isLoggedIn(app));

        // Reading the link's page over HTTP acts as the user opening it in a browser, outside the
        // app, so the server has the code confirmed when the screen next polls.
        try (InputStream page = new URL(SmartXServer.mailLink(EMAIL)).openStream()) {
            page.readAllBytes();
        }
        // The ten-second idle plus another full countdown give the screen time to poll again and
        // see the confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        countdownRunsOut();
        assertSignedInAndSentToActivation();
    }

    @Test
    public void theCodeIsResentAtMostThreeTimes() throws Exception {
        LoginVerifyActivity activity = requestCode().get();
        countdownRunsOut();
        waitFor(() -> activity.findViewById(R.id.smartx_verification_footer_layout).getVisibility() == View.VISIBLE);
        View resend = activity.findViewById(R.id.verify_code_resend_button);
        // Each round notes the current code, clicks resend once the button is enabled, and waits
        // until the server holds a different code and the button is enabled again. So each of the
        // three resends yields a fresh code.
        for (int i = 0; i < 3; i++) {
            String code = SmartXServer.lastCode(EMAIL);
            waitFor(resend::isEnabled);
            resend.performClick();
            waitFor(() -> !code.equals(SmartXServer.lastCode(EMAIL)) && resend.isEnabled());
        }
        String code = SmartXServer.lastCode(EMAIL);
        // The fourth click is refused with the limit toast. After the pause the server's code is
        // unchanged, which shows that no request went out.
        resend.performClick();
        assertEquals(activity.getText(R.string.smartx_verification_only_able_to_resend_before_expired_has_reached_limit),
                ShadowToast.getTextOfLatestToast());
        waitFor(() -> false, 300);
        assertEquals(code, SmartXServer.lastCode(EMAIL));
        // Without this, the equality above would also pass if both codes were null.
        assertNotEquals(null, code);
    }
}
