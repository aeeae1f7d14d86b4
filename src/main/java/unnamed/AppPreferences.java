/*
 * Keeps one process-wide key-value preference wrapper. getInstance builds it once through Builder,
 * which rejects a null context and keeps only the application context. Every put and get then goes
 * to the shared static PreferenceStore and its single editor. Each put or remove stages one change
 * on that editor and applies it at once.
 */
package unnamed;

import android.content.Context;

public class AppPreferences {

    /**
     * Static, so every instance shares the same store; each construction replaces both the store
     * and the editor.
     */
    static PreferenceStore preferences;
    static PreferenceStore.PreferenceEditor editor;

    AppPreferences(final Context context) {
        preferences = new PreferenceStore(context);
        // One editor is created here and reused by every put and remove.
        editor = preferences.edit();
    }

    /** INSTANCE **/
    static AppPreferences instance = null;
    /**
     * The context only matters on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static AppPreferences getInstance(final Context context) {
        if (instance == null) {
            instance = new Builder(context).build();
        }
        return instance;
    }

    public void putBoolean(final String key, final boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public void putString(final String key,final String value) {
        editor.putString(key, value).apply();
    }

    public void putInt(final String key, final int value) {
        editor.putInt(key, value).apply();
    }

    public void putLong(final String key, final long value) {
        editor.putLong(key, value).apply();
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String getString(final String key, final String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(final String key, final int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(final String key, final long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void remove(final String key) {
        editor.remove(key).apply();
    }
    
    /** INNER CLASSES */
    static class Builder {

        private final Context appContext;

        public Builder(final Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.appContext = context.getApplicationContext();
        }

        public AppPreferences build() {
            return new AppPreferences(this.appContext);
        }
    }
}
