/*
 * Checks crash handling set up by the application: an exception reported through ACRA shows the
 * crash toast. It then starts a chooser around a mailto intent whose subject names the package and
 * whose body carries the stack trace.
 */
package com.syberen.smartcall.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.syberen.smartcall.AppTest;
import com.syberen.smartcall.R;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BaseApplicationTest extends AppTest {

    @Test
    public void aCrashShowsTheToastAndOffersTheReportByMail() {
        // A release build on a phone without Play Services: ACRA was set up at start.
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));

        // The toast and the chooser come later, so each is awaited in turn. Peeking leaves the
        // intent for nextStarted to take.
        waitFor(() -> app.getString(R.string.crash_toast_text).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail URI is percent-encoded. The subject check matches the encoded form, while the
        // trace check decodes the URI first.
        assertTrue(mail.getData().toString().startsWith("mailto:reports@mail.example?subject=com.syberen.smartcall%20Crash%20Report&body="));
        assertTrue(Uri.decode(mail.getData().toString()).contains("IllegalStateException: boom"));
    }
}
