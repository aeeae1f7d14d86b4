/*
 * Feeds data-only pushes to the app's Firebase messaging service and checks the outcome. A wakeup
 * push starts the main and monitoring services without a notification. A change-device push posts
 * a notification whose tap opens the splash screen with the code and signs the device out. Plain
 * title and body pushes are shown as notifications. Each push builds a fresh service, runs one
 * start command and destroys it; results are read from Robolectric's notification manager and
 * started-service queue.
 */
package com.syberen.smartcall.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.syberen.smartcall.SignedInTest;
import com.syberen.smartcall.activities.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AccountUtils;

public class SmartFirebaseMessagingServiceTest extends SignedInTest {

    /** Delivers a push with the given data, as Firebase starts the app's messaging service. */
    private void push(String... data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // Arguments alternate key and value, so their count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException when the last key has no value.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // A new service instance handles each push and is destroyed afterwards, so one push never
        // reuses another's instance.
        Robolectric.buildService(SmartFirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Drains the whole queue, so a second call returns only services started after the first.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void aWakeupPushStartsTheServicesAndShowsNothing() {
        push("action", "WAKEUP");
        List<String> started = startedServices();
        assertTrue(started.contains(SmartXService.class.getName()));
        assertTrue(started.contains(MonitoringService.class.getName()));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aChangeDevicePushOpensSplashWithItsCodeWhichSignsThisDeviceOut() throws Exception {
        signIn("+6281200000001");
        push("action", "CHANGE_DEVICE", "code", "4711", "title", "Signed in elsewhere", "body", "Your account moved.");
        // A later push keeps its own tap: neither notification opens with the other's extras.
        push("title", "Top up", "body", "Your credit was added.");
        // Maps each shown notification's title to the intent saved in its content PendingIntent;
        // titles must differ, or a later entry overwrites an earlier one.
        Map<String, Intent> taps = new HashMap<>();
        for (Notification n : notifications()) {
            taps.put(shadowOf(n).getContentTitle().toString(), shadowOf(n.contentIntent).getSavedIntent());
        }
        assertNull(taps.get("Top up").getStringExtra("code"));

        Intent tap = taps.get("Signed in elsewhere");
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("4711", tap.getStringExtra("code"));
        // The first startedServices call in this test, so the list holds every service started by
        // both pushes.
        assertTrue(startedServices().contains(SmartXService.class.getName()));

        // Launching the saved tap intent runs the splash screen with code 4711, after which the
        // account set up by signIn must be signed out.
        launch(tap);
        assertFalse(AccountUtils.isLoggedIn(app));
    }

    @Test
    public void aPushWithTitleAndBodyShowsThemFromItsDataOrItsNotification() throws Exception {
        push("title", "Top up", "body", "Your credit was added.");
        Notification shown = notifications().get(0);
        assertEquals("Top up", shadowOf(shown).getContentTitle().toString());
        assertEquals("Your credit was added.", shadowOf(shown).getContentText().toString());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // This push uses the gcm.notification.* keys instead of plain title and body, and must
        // still end up as a shown notification.
        push("gcm.notification.title", "Weekend offer", "gcm.notification.body", "Calls are free on Sunday.");
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications()) {
            texts.add(shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }
        // The earlier notification may still be shown, so the list is searched rather than
        // indexed, and the failure message prints everything that was shown.
        assertTrue(texts.toString(), texts.contains("Weekend offer: Calls are free on Sunday."));
    }
}
