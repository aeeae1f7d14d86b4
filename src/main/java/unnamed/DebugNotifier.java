/*
 * Shows developer dialogs or toasts only when DebugFlags reports debugging enabled and the
 * caller's own showDebugWarning flag is also set. showDeveloperMessage passes through
 * showDebugMessage with a fixed title. The log-and-toast path also skips a null context.
 */
package unnamed;

import android.content.Context;

public class DebugNotifier {

    public static void showDebugMessage(Context context, boolean showDebugWarning, String title, String message) {
        if (DebugFlags.isEnabled() && showDebugWarning) {
            AppUtils.showDialog(context, title, message);
        }
    }

    public static void logAndShowDebugMessage(Context context, boolean showDebugWarning, String debugMessage) {
        if (DebugFlags.isEnabled() && showDebugWarning && context != null) {
            AppUtils.logError("DeviceDebug", debugMessage);
            AppUtils.showToast(context, debugMessage);
        }
    }

    /**
     * A null context is dropped here, before it can reach the dialog.
     */
    public static void showDeveloperMessage(Context context, boolean showDebugWarning, String debugMessage) {
        if (context != null) {
            String defaultDebugMessage = "for developer only message";
            showDebugMessage(context, showDebugWarning, defaultDebugMessage, debugMessage);
        }
    }
}
