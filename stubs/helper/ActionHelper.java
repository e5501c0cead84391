package helper;

import android.app.Activity;

/**
 * Stand-in for the ad module, which shows interstitials on actions and on back. Ads are not
 * rebuilt here: the actions and requests do nothing and back is always let through.
 */
public class ActionHelper {
    public static void handleAction(Activity activity) {
    }

    public static void handleRequest(Activity activity, int requestCode) {
    }

    public static boolean canGoBack(Activity activity) {
        return true;
    }
}
