/*
 * init registers a single instance on the Application, so every activity's resume reaches the same
 * requested flag. On the first resume at API 23 (M) or later, it reads the app's declared
 * permissions from PackageManager. It keeps those whose base protection is dangerous and that the
 * activity has not been granted, and asks for them all in one request from that activity. The
 * other lifecycle callbacks are empty because the interface requires them.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks once per process, from the first screen that resumes, for the runtime permissions the
 * manifest declares and the user has not granted yet.
 */
public class PermissionRequester implements Application.ActivityLifecycleCallbacks {

    /**
     * The result of the request goes to the resumed activity's own onRequestPermissionsResult, not
     * to this class.
     */
    private static final int REQUEST_CODE = 4711;
    private boolean requested = false;

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new PermissionRequester());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Below API 23, manifest permissions are granted at install time, so there is nothing to
        // ask for at runtime.
        if (requested || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Set before any lookup, so a failed lookup or a refused dialog is not retried for the
        // rest of the process.
        requested = true;
        List<String> missing = new ArrayList<>();
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : info.requestedPermissions) {
                if (isDangerous(packageManager, permission)
                        && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo throws before the loop starts, so missing is still empty here and no
            // request is made.
            AppUtils.logError("smartcall permissions", e.toString());
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    private static boolean isDangerous(PackageManager packageManager, String permission) {
        try {
            // getProtection keeps only the base protection level, so extra flags combined with it
            // do not hide a dangerous permission.
            return packageManager.getPermissionInfo(permission, 0).getProtection() == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            // A permission the system does not know counts as not dangerous, and it is left out of
            // the request.
            return false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
