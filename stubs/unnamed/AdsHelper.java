/*
 * Stand-in for the ad network the app showed its banner and interstitial ads through. That network
 * is an outside service that is not rebuilt here: no ad is ever loaded or ready, and the banner
 * containers stay empty. isNetworkAvailable is the app's own real connectivity check.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RelativeLayout;

public class AdsHelper {

    /**
     * Would load a banner into the container; with no ad network nothing is put there.
     */
    public static void loadAds(Activity activity, RelativeLayout adsContainer) {
    }

    /**
     * Whether an interstitial ad is loaded and ready to be shown: never, here.
     */
    public static boolean shouldShowAd(Activity activity) {
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
