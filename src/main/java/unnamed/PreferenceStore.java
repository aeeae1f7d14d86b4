/*
 * Wraps one SharedPreferences file, opened in private mode under a fixed name. Typed getters
 * return the caller's default when a key is absent. edit() hands out a chaining editor whose put
 * and remove calls are only staged until apply().
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key-value store behind AppPreferences, kept in a private SharedPreferences file.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // Values saved earlier live under this name, so renaming it would start from an empty
        // store.
        preferences = context.getSharedPreferences("smartcall_preferences", Context.MODE_PRIVATE);
    }

    public PreferenceEditor edit() {
        // Each call wraps a fresh Editor, so changes staged on one PreferenceEditor are not seen
        // by another or by the getters until its apply().
        return new PreferenceEditor(preferences.edit());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static class PreferenceEditor {

        private final SharedPreferences.Editor editor;

        PreferenceEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public PreferenceEditor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public PreferenceEditor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public PreferenceEditor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public PreferenceEditor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public PreferenceEditor remove(String key) {
            editor.remove(key);
            return this;
        }

        public void apply() {
            // Updates the in-memory values at once, so a getter right after apply() sees them, and
            // writes to disk in the background.
            editor.apply();
        }
    }
}
