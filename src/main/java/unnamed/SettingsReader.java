/*
 * Reads the app's message and call settings from the default shared preferences, with each key
 * taken from a string resource. Boolean settings default to true, except isServiceOngoing, which
 * defaults to false. Ringtones fall back to a system default sound. Light colors map a stored
 * index to an entry of a color-code array.
 */
package unnamed;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import com.syberen.smartcall.R;

public class SettingsReader {

    public static boolean isVibrateOnMessage(Context context) {
        return getDefaultSharedPreferences(context).getBoolean(context.getText(R.string.message_vibrate_key).toString(), true);
    }

    public static Uri getMessageRingtone(Context context) {
        String ringtoneString = getDefaultSharedPreferences(context).getString(context.getText(R.string.message_ringtone_key).toString(), null);

        Uri ringtoneUri;
        // Only a missing setting uses the default notification sound; any stored string, including
        // an empty one, is parsed as given.
        if (ringtoneString == null)
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        else
            ringtoneUri = Uri.parse(ringtoneString);

        return ringtoneUri;
    }

    public static int getMessageLightColor(Context context) {
        String messageLight = getDefaultSharedPreferences(context).getString(context.getText(R.string.message_light_key).toString(), context.getText(R.string.message_light_default).toString());
        // The stored value is an index string: "2" picks the third entry of preference_color_code,
        // which Color.parseColor turns into an int. A non-numeric value or an index outside the
        // array throws.
        return Color.parseColor(context.getResources().getStringArray(R.array.preference_color_code)[Integer.valueOf(messageLight)]);
    }

    public static boolean isVibrateOnCall(Context context) {
        return getDefaultSharedPreferences(context).getBoolean(context.getText(R.string.call_vibrate_key).toString(), true);
    }

    public static int getCallLightColor(Context context) {
        String callLight = getDefaultSharedPreferences(context).getString(context.getText(R.string.call_light_key).toString(),context.getText(R.string.call_light_default).toString());
        // Same lookup as the message light, with its own key and default index.
        return Color.parseColor(context.getResources().getStringArray(R.array.preference_color_code)[Integer.valueOf(callLight)]);
    }

    public static Uri getCallRingtone(Context context) {
        String ringtoneString = getDefaultSharedPreferences(context).getString(context.getText(R.string.call_ringtone_key).toString(), null);
        Uri ringtoneUri;

        // Falls back to the default ringtone sound rather than the notification sound used for
        // messages.
        if (ringtoneString == null)
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        else
            ringtoneUri = Uri.parse(ringtoneString);

        return ringtoneUri;
    }

    public static boolean isCallLoopEnabled(Context context) {
        return getDefaultSharedPreferences(context).getBoolean(context.getText(R.string.call_loop_key).toString(), true);
    }

    public static boolean isServiceOngoing(Context context) {
        return getDefaultSharedPreferences(context).getBoolean(context.getText(R.string.service_ongoing_key).toString(), false);
    }

    public static boolean isServiceAutostart(Context context) {
        return getDefaultSharedPreferences(context).getBoolean(context.getText(R.string.service_autostart_key).toString(), true);
    }

    public static boolean isChatHtmlInActive(Context context) {
        return getDefaultSharedPreferences(context).getBoolean(context.getText(R.string.chat_html_in_active_key).toString(), true);
    }
}
