/*
 * Static shortcuts to the AppPreferences singleton, using an application context stored by init.
 * Call init before first use. The context only matters when getInstance first builds the
 * singleton, and a null one there makes Builder throw IllegalArgumentException. Once the singleton
 * exists, every call here works whether or not init ran.
 */
package unnamed;

import android.content.Context;

public class PreferenceFacade {

    private static Context appContext;

    public static void remove(String key) {
        AppPreferences.getInstance(appContext).remove(key);
    }

    public static String getString(String key, String def) {
        return AppPreferences.getInstance(appContext).getString(key, def);
    }

    public static int getInt(String key, int def) {
        return AppPreferences.getInstance(appContext).getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return AppPreferences.getInstance(appContext).getBoolean(key, def);
    }

    public static void putString(String key, String value) {
        AppPreferences.getInstance(appContext).putString(key, value);
    }

    public static void putLong(String key, long value) {
        AppPreferences.getInstance(appContext).putLong(key, value);
    }

    public static long getLong(String key, long def) {
        return AppPreferences.getInstance(appContext).getLong(key, def);
    }

    public static void putInt(String key, int value) {
        AppPreferences.getInstance(appContext).putInt(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        AppPreferences.getInstance(appContext).putBoolean(key, value);
    }

    public static void init(final Context context) {
        // Stores the application context rather than the passed one, so holding it in a static
        // field ties up no activity.
        appContext = context.getApplicationContext();
    }
}
