package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.SmartXServer;
import unnamed.ActivationPrefs;

public class LoginActivityTest extends AppTest {

    @Test
    public void aValidAddressReceivesACodeAndOpensVerification() throws Exception {
        LoginSMSActivity phoneLogin = Robolectric.buildActivity(LoginSMSActivity.class).setup().get();
        phoneLogin.findViewById(R.id.email_login_button).performClick();
        LoginActivity activity = launch(started(LoginActivity.class));
        TextView email = activity.findViewById(R.id.email_edittext);
        email.setText("not-an-address");
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals(activity.getText(R.string.email_not_valid), email.getError());
        waitFor(() -> false, 300);
        assertNull(SmartXServer.lastCode("not-an-address"));

        email.setText("ann@mail.example");
        activity.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent verify = nextStarted();
        assertEquals(LoginVerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertTrue((verify.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNotNull(SmartXServer.lastCode("ann@mail.example"));
        assertEquals("ann@mail.example", ActivationPrefs.getEmail());
    }
}
