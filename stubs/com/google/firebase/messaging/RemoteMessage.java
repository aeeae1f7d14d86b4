/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (the
 * firebase-messaging library is served only AndroidX-based, which aapt cannot take beside the
 * support library). Only what the app and its tests use: the data map and the notification's title
 * and body. A message is built from a Bundle as it arrives in the service's intent (notification
 * keys "gcm.notification.title" / "gcm.notification.body").
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String NOTIFICATION_TITLE = "gcm.notification.title";
    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Map<String, String> data;
    private final Notification notification;

    /** A message as delivered in an intent's extras: plain keys are data, gcm.* keys are not. */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                map.put(key, (String) value);
            }
        }
        this.data = Collections.unmodifiableMap(map);
        String title = bundle.getString(NOTIFICATION_TITLE);
        String body = bundle.getString(NOTIFICATION_BODY);
        this.notification = title != null || body != null ? new Notification(title, body) : null;
    }

    /** The data payload; empty (never null) when the message carries none, as in Firebase. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
