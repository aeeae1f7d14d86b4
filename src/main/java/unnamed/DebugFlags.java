/*
 * Static build switches and device-identity helpers. buildType is compared case-insensitively
 * against "debug", "release-test" and "release", and it is public and writable at run time.
 * getDeviceMeid reads a cached id from AppPreferences and queries TelephonyManager only when the
 * cache is empty.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DebugFlags {

    /**
     * Any value other than the three names makes isDebug, isReleaseTest and isRelease all false,
     * while isCrashReportingEnabled stays true.
     */
    public static String buildType = "release";
    /**
     * Both isEnabled and isLocked return this one flag.
     */
    public static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * The unfinished features (text colour picker, doodle) stay locked while enabled is on; the
     * secret dial code *#14863279#* flips it (SecretCodeHandler).
     */
    public static boolean isLocked() {
        return enabled;
    }

    public static boolean isDebug() {
        return buildType.equalsIgnoreCase("debug");
    }

    public static boolean isReleaseTest() {
        return buildType.equalsIgnoreCase("release-test");
    }

    public static boolean isRelease() {
        return buildType.equalsIgnoreCase("release");
    }

    /**
     * Crash reports are collected in the release builds, release-test included.
     */
    public static boolean isCrashReportingEnabled() {
        return !isDebug();
    }

    public static String getDeviceModel() {

        String DEBUG_MODEL = Build.MODEL;

        if (DebugFlags.buildType.equalsIgnoreCase("debug")) {
        }
        return DEBUG_MODEL;
    }

    public static String getDeviceMeid(Context context) {

        if (DebugFlags.buildType.equalsIgnoreCase("debug")) {
        }

        AppUtils.logError("smartcall-x", "use device meid");
        AppPreferences app = AppPreferences.getInstance(context);

        String cachedMeid = app.getString("cached-meid", "");

        if (TextUtils.isEmpty(cachedMeid)) {
            // getDeviceId needs the READ_PHONE_STATE permission and throws SecurityException
            // without it.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            cachedMeid = telephonyManager.getDeviceId();

            // A null id is not cached, so later calls query the TelephonyManager again and return
            // "" until an id is available.
            if (cachedMeid != null) {
                app.putString("cached-meid", cachedMeid);
            } else {
                cachedMeid = "";
            }
        }

        return cachedMeid;
    }

}
