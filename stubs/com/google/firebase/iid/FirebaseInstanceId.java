/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (served only AndroidX-based).
 * Holds this app instance's registration token: getToken() makes one on first use;
 * deleteInstanceId() drops it, so the next getToken() gives a new one (a token refresh: the app's
 * FirebaseInstanceIdService.onTokenRefresh then reads it).
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static final SecureRandom random = new SecureRandom();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        // The token is made at once on the first call, where the real getToken may return null
        // until one has been fetched.
        if (token == null) {
            StringBuilder b = new StringBuilder();
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
            for (int i = 0; i < 152; i++) {
                b.append(alphabet.charAt(random.nextInt(alphabet.length())));
                if (i == 10) {
                    b.append(':');
                }
            }
            token = b.toString();
        }
        return token;
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }
}
