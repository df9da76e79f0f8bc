/*
 * Checks by package name whether given apps are installed, and checks whether an access token for
 * either social network is stored in LumiPreferences.
 */
package video.lumi.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import video.lumi.preferences.LumiPreferences;

public class PackageUtils {

    public static boolean isTwitterInstalled(Context context) {
        return isPackageInstalled(context, "com.twitter.android");
    }

    public static boolean isFacebookInstalled(Context context) {
        return isPackageInstalled(context, "com.facebook.katana");
    }

    /**
     * True when the Twitter or the Facebook app is installed.
     */
    public static boolean isSocialAppInstalled(Context context) {
        return isTwitterInstalled(context) || isFacebookInstalled(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean appInstalled = false;
        try {
            PackageManager pm = context.getPackageManager();
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // which leaves appInstalled false; reaching the next line means the package was found.
            pm.getApplicationInfo(packageName, 0);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return appInstalled;
    }

    public static boolean hasTwitterAccount(Context context) {
        // Only the presence of a stored token is checked, not whether it still works.
        return LumiPreferences.getInstance(context).getTwitterToken() != null;
    }

    public static boolean hasFacebookAccount(Context context) {
        return LumiPreferences.getInstance(context).getFacebookToken() != null;
    }
}
