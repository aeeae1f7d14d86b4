/*
 * Stand-in for ActiveAndroid (not served by any registry): a small working replacement over
 * android.database.sqlite with only the members the app calls.
 */
package com.activeandroid;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /**
     * Only this overload exists; ActiveAndroid also takes a Context.
     */
    public static void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    public static void dispose() {
        Cache.dispose();
    }

    public static void setLoggingEnabled(boolean enabled) {
        Cache.loggingEnabled = enabled;
    }
}
