/*
 * Static helpers for four concerns: comparing dotted version strings, reading screen size and
 * density, formatting durations given in seconds, and querying packages, permissions and Play
 * services. The version checks build on each other: isVersionNewer and isVersionEqual both strip
 * "-dev", isNewerOrEqual combines them, and matchesVersionInterval combines that again for range
 * checks. Every screen query goes through getDisplayMetrics, so all of them see the same
 * inset-adjusted size on newer platforms. The class keeps no mutable state; its only field is a
 * fixed table of version pairs read by testVersionNewer.
 */
package com.solvavex.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.ui.SAWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Pairs of (first, other) version strings; testVersionNewer logs isVersionNewer for each,
     * covering a "-dev" suffix, a shorter first version and multi-digit components.
     */
    final static public String[][] v1 = new String[][]{
            new String[]{"1.0.6", "1.0.7"},
            new String[]{"1.0.2", "1.0.7"},
            new String[]{"1.1.2", "1.0.7-dev"},
            new String[]{"1.1.2", "2.0.7"},
            new String[]{"1.0.9", "1.0.7"},
            new String[]{"1.0", "1.0.7"},
            new String[]{"2.0", "2.0.1"},
            new String[]{"1.0.14", "2.0.12"}
    };

    /**
     * Writes only to the debug log and returns nothing, so results are checked by reading the log
     * rather than by assertion.
     */
    public static void testVersionNewer() {
        for (int i = 0; i < v1.length; i++) {
            String[] urls = v1[i];
            Logger.d("result " + Utils.isVersionNewer(urls[0], urls[1]));
        }
    }

    /**
     * Returns true if other is newer than or equal to first.
     */
    public static boolean isNewerOrEqual(String first, String other) {
        // Example: ("1.0.7", "1.0.7-dev") is not newer but is equal once the suffix is dropped, so
        // the result is true.
        return isVersionNewer(first, other) || isVersionEqual(first, other);
    }

    public static boolean isVersionEqual(String v1, String v2) {
        boolean result = false;

        if (v1 != null && v2 != null) {
            v1 = trimVersion(v1);
            v2 = trimVersion(v2);
            // Equality is plain string comparison after removing "-dev", so "1.0" and "1.0.0"
            // count as different, and a null on either side gives false.
            result = v1.compareTo(v2) == 0;
        }

        return result;
    }

    private static String trimVersion(String v) {
        // Removes every "-dev" occurrence; null passes through so callers can do their own null
        // check.
        return v != null ? v.replace("-dev", "") : null;
    }

    /**
     * Returns true if v2 is newer than v1.
     */
    public static boolean isVersionNewer(String v1, String v2) {
        boolean result = false;
        v1 = trimVersion(v1);
        v2 = trimVersion(v2);

        if (v1 != null && v2 != null) {
            // Dots separate components and StringTokenizer skips empty ones, so "1..2" reads as 1
            // and 2.
            StringTokenizer tok1 = new StringTokenizer(v1.trim(), ".");
            StringTokenizer tok2 = new StringTokenizer(v2.trim(), ".");

            while (tok1.hasMoreTokens() && tok2.hasMoreTokens()) {
                try {
                    // A non-numeric component throws here and, since the return below sits inside
                    // the loop, the method then returns false.
                    int _v1 = Integer.parseInt(tok1.nextToken());
                    int _v2 = Integer.parseInt(tok2.nextToken());

                    // Components are compared by their value modulo 100, so 105 and 5 count as
                    // equal and the loop moves on to the next pair.
                    if (_v1 % 100 == _v2 % 100) {
                        continue;
                    }

                    if (_v1 % 100 < _v2 % 100) {
                        result = true;
                    }
                } catch (NumberFormatException nfe) {
                }

                // Decides on the first pair that differs: "1.0.6" vs "1.0.7" passes 1 and 0, then
                // 6 < 7 gives true; "1.1.2" vs "1.0.7" stops at 1 > 0 with false.
                return result;
            }

            // All shared components matched; the second version wins only by having extra
            // components, so "1.0" vs "1.0.7" is true while "1.0.7" vs "1.0" stays false.
            if (!tok1.hasMoreTokens() && tok2.hasMoreTokens()) {
                result = true;
            }
        }

        return result;
    }

    public static String urlEncode(String url) {
        try {
            // Form encoding, so a space becomes "+" and "/" becomes "%2F"; the input is returned
            // unchanged if encoding throws.
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            Logger.d("UTF-8 should always be supported", e);
            return url;
        }
    }


    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // On API 30 and above the size comes from the current window bounds minus the system bar
        // insets, whether or not the bars are visible; older releases fill the whole struct from
        // the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars());

            int width = windowMetrics.getBounds().width() - insets.left - insets.right;
            int height = windowMetrics.getBounds().height() - insets.top - insets.bottom;

            // Only the pixel size and the two density fields are set in this branch; all other
            // fields keep the values of a freshly constructed DisplayMetrics.
            displayMetrics.widthPixels = width;
            displayMetrics.heightPixels = height;
            // density values are taken from the resources' display metrics
            displayMetrics.density = context.getResources().getDisplayMetrics().density;
            displayMetrics.densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        } else {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        return displayMetrics;
    }

    public static float getPortraitScreenRatio(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        float ratio;

        // Always short side over long side: 1080 x 1920 and 1920 x 1080 both give 0.5625, so
        // callers get the same value in either orientation.
        if (width > height) {
            // landscape mode - invert

            ratio = (float) height / (float) width;
        } else
            ratio = (float) width / (float) height;

        return ratio;
    }

    public static int getPortraitHeightPixels(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The longer side is taken as height whatever the current orientation;
        // getPortraitWidthPixels takes the shorter side the same way.
        return Math.max(width, height);
    }

    public static int getPortraitWidthPixels(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return Math.min(width, height);
    }

    /**
     * Returns the height of the status bar in pixels.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own dimen by name; an identifier of 0 means it is absent and the
        // method then returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean isLDPI(Context context) {
        return getDisplayMetrics(context).densityDpi == DisplayMetrics.DENSITY_LOW;
    }

    public static boolean isMDPI(Context context) {
        return getDisplayMetrics(context).densityDpi == DisplayMetrics.DENSITY_MEDIUM;
    }

    public static boolean isHDPI(Context context) {
        return getDisplayMetrics(context).densityDpi == DisplayMetrics.DENSITY_HIGH;
    }

    public static int getScreenSize(Context context) {
        // Masks screenLayout down to its size bits, giving one of the SCREENLAYOUT_SIZE constants
        // or the undefined value.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

    }

    public static boolean isScreenSizeNormal(Context context) {
        return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isScreenSizeSmall(Context context) {
        return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * Returns true for LDPI or MDPI and Small or Normal screen sizes
     */
    public static boolean isSmall(Context context) {
        // Requires both a low or medium density bucket and a small or normal size class; an HDPI
        // normal-size phone fails the first test.
        return (Utils.isMDPI(context) || Utils.isLDPI(context)) &&
                (Utils.isScreenSizeNormal(context) || Utils.isScreenSizeSmall(context));

    }

    public static boolean isTablet(Context context) {
        // Both sides must exceed 533 dp, so orientation doesn't matter: 1600 x 2560 px at density
        // 2 is 800 x 1280 dp and counts, while 1080 x 1920 at density 3 is 360 x 640 dp and does
        // not.
        return hasHeightLargerThan(533, context) && hasWidthLargerThan(533, context);
    }

    public static boolean isMedium(Context context) {
        // The <= test also accepts SMALL and the undefined size value, not just NORMAL.
        return isHDPI(context) && getScreenSize(context) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLarge(Context context) {
        return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLarge(Context context) {
        return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean hasWidthLargerThan(int dp, Context context) {
        return getDp(context)[0] > dp;
    }

    public static boolean hasHeightLargerThan(int dp, Context context) {
        return getDp(context)[1] > dp;
    }

    public static float[] getDp(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Converts pixels to dp by dividing by density: 1080 px at 2.625 gives about 411.4 dp.
        // Index 0 is width and 1 is height, as read by hasWidthLargerThan and hasHeightLargerThan.
        float dpWidth = metrics.widthPixels / metrics.density;
        float dpHeight = metrics.heightPixels / metrics.density;
        return new float[]{dpWidth, dpHeight};
    }

    public static boolean isSubsetOf(Collection<String> sub, Collection<String> superset) {
        // An empty sub is a subset of anything; each element of sub, duplicates included, is
        // looked up in superset.
        for (String s : sub) {
            if (!superset.contains(s))
                return false;
        }
        return true;
    }


    public static String formatDays(Context context, long seconds) {
        // Whole days only, truncated: 172799 seconds is 1 day. Both 0 and 1 pick the singular
        // resource because the test is > 1.
        long days = TimeUnit.SECONDS.toDays(seconds);
        return String.format(
                Locale.US,
                "%d %s",
                days,
                context.getString(days > 1 ? R.string.time_days : R.string.time_day));
    }

    public static String formatHours(Context context, long seconds) {
        // Hours left after removing whole days: 90000 seconds is 25 hours minus 24, so 1.
        long hours = TimeUnit.SECONDS.toHours(seconds) -
                TimeUnit.DAYS.toHours(TimeUnit.SECONDS.toDays(seconds));
        return String.format(
                Locale.US,
                "%d %s",
                hours,
                context.getString(hours > 1 ? R.string.time_hours : R.string.time_hour));
    }

    public static String formatMinutes(Context context, long seconds) {
        // Minutes left after removing whole hours: 3720 seconds is 62 minutes minus 60, so 2.
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) -
                TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds));
        return String.format(
                Locale.US,
                "%d %s",
                minutes,
                context.getString(minutes > 1 ? R.string.time_minutes : R.string.time_minute));
    }

    public static String formatRemainingTime(Context context, long seconds) {
        StringBuffer buffer = new StringBuffer();
        long days = TimeUnit.SECONDS.toDays(seconds);
        String daysString = String.format(
                Locale.US,
                "%d %s",
                days,
                context.getString(days > 1 ? R.string.time_days : R.string.time_day));
        long hours = TimeUnit.SECONDS.toHours(seconds) -
                TimeUnit.DAYS.toHours(TimeUnit.SECONDS.toDays(seconds));
        String hoursString = String.format(
                Locale.US,
                "%d %s",
                hours,
                context.getString(hours > 1 ? R.string.time_hours : R.string.time_hour));
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) -
                TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds));
        String minutesString = String.format(
                Locale.US,
                "%d %s",
                minutes,
                context.getString(minutes > 1 ? R.string.time_minutes : R.string.time_minute));
        // Zero parts are skipped and each kept part is prefixed with a space, so 90060 seconds
        // yields a leading space then 1 day, 1 hour and 1 minute, and anything under 60 seconds
        // yields an empty string.
        if (days > 0) {
            buffer.append(" ").append(daysString);
        }
        if (hours > 0) {
            buffer.append(" ").append(hoursString);
        }
        if (minutes > 0) {
            buffer.append(" ").append(minutesString);
        }

        return buffer.toString();
    }

    public static String formatRemainingTimeMinimal(Context context, long seconds) {
        long days = TimeUnit.SECONDS.toDays(seconds);
        String daysString = String.format(
                Locale.US,
                "%d %s",
                days,
                context.getString(days > 1 ? R.string.time_days : R.string.time_day));
        // Returns only the largest non-zero unit, so 90060 seconds gives just the day part. When
        // days and hours are both zero the minutes are returned even if zero, so 30 seconds gives
        // 0 with the singular minute word.
        if (days > 0) return daysString;
        long hours = TimeUnit.SECONDS.toHours(seconds) -
                TimeUnit.DAYS.toHours(TimeUnit.SECONDS.toDays(seconds));
        String hoursString = String.format(
                Locale.US,
                "%d %s",
                hours,
                context.getString(hours > 1 ? R.string.time_hours : R.string.time_hour));
        if (hours > 0) return hoursString;
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) -
                TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds));
        String minutesString = String.format(
                Locale.US,
                "%d %s",
                minutes,
                context.getString(minutes > 1 ? R.string.time_minutes : R.string.time_minute));

        return minutesString;
    }

    public static String numberOfSeconds(Context context, long number) {
        // Here the test is == 1, so 0 takes the plural word, unlike the day, hour and minute
        // formatters above.
        return String.format(
                Locale.US,
                "%d %s",
                number,
                context.getString(number == 1 ? R.string.time_second : R.string.time_seconds));
    }

    public static long toSeconds(long millis) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        // Rounds up any leftover milliseconds: 1500 gives 1 + 1 = 2, while 2000 gives exactly 2.
        // For negative input the remainder is never above zero, so -1500 gives -1.
        return seconds + (millis - TimeUnit.SECONDS.toMillis(seconds) > 0 ? 1 : 0);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns all active permissions from the encoded list of permission objects
     */
    public static List<String> getActivePermissionList(String encodedPermissionsList,
                                                       List<String> requiredPermissions) {
        try {
            // Malformed JSON is printed and yields an empty list rather than an exception.
            return getActivePermissionList(new JSONArray(encodedPermissionsList), requiredPermissions);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Returns all active permissions from the list of permission objects
     */
    public static List<String> getActivePermissionList(JSONArray permissionList,
                                                       List<String> requiredPermissions) {
        List<String> result = new ArrayList<>();
        if (requiredPermissions != null && permissionList != null) {
            try {
                for (int i = 0; i < permissionList.length(); i++) {
                    // Each element must be a JSON object; a non-object throws ClassCastException,
                    // and that or a non-numeric value in getInt ends the scan, returning whatever
                    // was collected so far.
                    JSONObject obj = (JSONObject) permissionList.get(i);
                    for (String permissionName : requiredPermissions) {
                        // A permission counts as active when any object holds it with an integer
                        // above 0; results keep first-seen order without duplicates. Example:
                        // [{"a":1},{"a":2,"b":0}] with required [a, b] gives [a].
                        if (obj.has(permissionName) && obj.getInt(permissionName) > 0) {
                            if (!result.contains(permissionName)) {
                                result.add(permissionName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AnalyticsHelper.logCrashlyticsException(e);
            }
        }
        return result;
    }

    /**
     * Returns application version name from the Manifest
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        // Null when the package can't be found, so callers must handle a missing version.
        return null;
    }

    /**
     * Returns true if current version is in min to max version interval
     */
    public static boolean matchesVersionInterval(String current, String minVersion, String maxVersion) {
        if (minVersion == null && maxVersion == null) return true;

        // With only a max, current must be strictly lower; with only a min, current must be at
        // least min; with both, the range is inclusive at each end. Example: current 1.0.5 with
        // min 1.0.2 and max 1.0.7 is true, but current 1.0.7 with max 1.0.7 alone is false.
        if (minVersion == null) {
            // return true if current version lower than max version
            return isVersionNewer(current, maxVersion);
        } else if (maxVersion == null) {
            return isNewerOrEqual(minVersion, current);
        } else {
            // return true if current version is among the min and max version
            return isNewerOrEqual(minVersion, current) && isNewerOrEqual(current, maxVersion);
        }
    }

    /**
     * Returns an intent which can be used to launch the app with given package name
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        // Returns null when the package is not found or has no launchable entry.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * Checks if app with given package is installed on the device
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            List<ApplicationInfo> installedAppsList =
                    context.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo appInfo : installedAppsList) {
                if (appInfo.packageName.equals(packageName)) return true;
            }
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
        return false;
    }

    public static long hash(String string) {
        long h = 0;
        for (int i = 0; i < string.length(); i++) {
            // Same 31-based polynomial as String.hashCode but kept in a long, so it wraps at 64
            // bits instead of 32: "ab" gives 97 * 31 + 98 = 3105. A null string throws.
            h = 31 * h + string.charAt(i);
        }
        return h;
    }

    public static boolean isEmpty(List<?> value) {
        // Null counts as empty.
        return value == null || value.size() == 0;
    }

    public static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Every result other than SUCCESS returns false; the two branches only change the log
        // message.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.d("Device supported but GPS not present");
            } else {
                Logger.d("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static void launchUrlInGame(String startPage, Context context) {
        Class<?> launchedActivity = SAWebView.class;

        Intent intent = new Intent(context, launchedActivity);
        Bundle bundle = new Bundle();
        // Passes the page under the "SA_url" key of the intent extras.
        bundle.putString("SA_url", startPage);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
