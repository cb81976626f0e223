/*
 * Checks whether the Play Store lists a newer version of the running app and opens the app's store
 * page. checkUpdatedVersion runs requestVersion in a GenericTask through OutdatedRequest.
 * requestVersion fetches the store details page with Jsoup, reads the version text, compares it
 * with the running version and wraps both in an OutdatedResponse, which is posted as an
 * UpdateAvailableEvent on the global event bus. updateLiveVersion takes such a response and stores
 * the store version in shared preferences only when it is newer. isOutdated and canShowNagging
 * later read that cached value and never fetch anything themselves.
 */
package com.solvavex.solitaire.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.Utils;
import com.solvavex.async.AsyncCallback;
import com.solvavex.async.AsyncRequest;
import com.solvavex.async.AsyncResponse;
import com.solvavex.async.GenericTask;
import com.solvavex.solitaire.events.UpdateAvailableEvent;

import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

import org.jsoup.Jsoup;

public class GooglePlayStoreHelper {

    /**
     * When false, a store version that differs from the running one but is not judged newer yields
     * ERROR rather than OUTDATED.
     */
    public static final boolean APP_STORE_VERSION_OLDER_COUNTS_AS_OUTDATED = false;
    public static final String SUFFIX_EN = "&hl=en";
    public static final int TIMEOUT_MS = 16000;
    /**
     * Jsoup CSS selector for the details page; requestVersion takes the own text of the first
     * matching element.
     */
    public static final String HTML_VERSION_TAG = "div[itemprop=softwareVersion]";
    public static final String URL_BASE_PLAY_STORE = "https://play.google.com/store/apps/details?id=";
    public static final String PREF_APP_VERSION_LIVE = "app_version_live";
    public static final String PREFS_GOOGLE_PLAY = "prefs_app_version";

    /**
     * Work unit handed to GenericTask; execute only delegates to requestVersion with the captured
     * package name and version.
     */
    static class OutdatedRequest implements AsyncRequest<OutdatedResponse> {
        String packageName;
        String thisVersion;

        public OutdatedRequest(String packageName, String thisVersion) {
            this.packageName = packageName;
            this.thisVersion = thisVersion;
        }

        @Override
        public OutdatedResponse execute() {
            return requestVersion(packageName, thisVersion);
        }
    }

    /**
     * Example: "com.example" with english true gives URL_BASE_PLAY_STORE + "com.example&hl=en";
     * both callers here pass false, so no language parameter is added.
     */
    private static String getAppUrl(String packageName, boolean english) {
        final StringBuffer sb = new StringBuffer(URL_BASE_PLAY_STORE);
        sb.append(packageName);
        sb.append(english ? SUFFIX_EN : "");
        return sb.toString();
    }

    /**
     * Carries the raw store version text as well as the status, so updateLiveVersion can persist
     * it later; on failure the version is "".
     */
    static class OutdatedResponse extends AsyncResponse {
        private AppStatus status;
        private String appVersion;

        public OutdatedResponse(AppStatus status, String appVersion) {
            this.status = status;
            this.appVersion = appVersion;
        }

        public AppStatus getStatus() {
            return status;
        }

        public void setStatus(AppStatus status) {
            this.status = status;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

    }
    
    public static enum AppStatus {
        UP_TO_DATE, OUTDATED, ERROR
    }
    
    /**
     * Storing "" makes isVersionNewer return ERROR, so isOutdated reports false until a newer
     * version is stored again.
     */
    public static void clearLiveVersion(Context activity){
        setLiveVersion(activity, "");
    }

    /**
     * The object must be an OutdatedResponse or the cast throws. The version is compared again
     * against the current version name rather than relying on the response's stored status.
     */
    public static void updateLiveVersion(Context activity, Object o){
        OutdatedResponse resp = (OutdatedResponse) o;
        AppStatus s = isVersionNewer(resp.getAppVersion(),
                Utils.getAppVersionName(activity), GooglePlayStoreHelper.APP_STORE_VERSION_OLDER_COUNTS_AS_OUTDATED);
        if (s == AppStatus.OUTDATED){
            setLiveVersion(activity, resp.getAppVersion());
        }
        else {
            clearLiveVersion(activity);
        }
    }

    private static void setLiveVersion(Context activity, String version){
        final SharedPreferences preferences = activity.getSharedPreferences(
                PREFS_GOOGLE_PLAY, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_APP_VERSION_LIVE, version).apply();
    }

    private static String getLiveAppVersion(Context activity){
        final SharedPreferences preferences = activity.getSharedPreferences(
                PREFS_GOOGLE_PLAY, Context.MODE_PRIVATE);
        return preferences.getString(PREF_APP_VERSION_LIVE, "");
    }



    /**
     * Non-Play builds return false without touching preferences; the connectivity check runs
     * before the cached version is read.
     */
    public static boolean canShowNagging(Context ctx) {
        if (!ReleaseConfig.isPlay()){
           return  false;
        }
        return ConnectivityUtils.hasNetworkConnection(ctx) && isOutdated(ctx);
    }

    /**
     * The cached value is "" until updateLiveVersion has stored a newer store version, which gives
     * ERROR and therefore false.
     */
    public static boolean isOutdated(Context activity){
        final String currentVersion = Utils.getAppVersionName(activity);
        final String playVersion = getLiveAppVersion(activity);
        final AppStatus status = isVersionNewer(playVersion, currentVersion,
                APP_STORE_VERSION_OLDER_COUNTS_AS_OUTDATED);
        Logger.d("isOutdated " + status + " current = " + currentVersion + " playStore " + playVersion);
        return status == AppStatus.OUTDATED;
    }
    
    /**
     * Null or empty input gives ERROR; equal strings after trimming give UP_TO_DATE, e.g. "2.1"
     * against "2.1 ". Any other difference is OUTDATED only when the store version is judged newer
     * or the flag is set, otherwise ERROR.
     */
    private static AppStatus isVersionNewer(String appStoreVersion,
            String currentVersion, boolean appStoreVersionOlderCountsAsOutdated) {
        if (appStoreVersion == null || currentVersion == null
                || appStoreVersion.isEmpty() || currentVersion.isEmpty())
            return AppStatus.ERROR;

        if (appStoreVersion.trim().equals(currentVersion.trim()))
            return AppStatus.UP_TO_DATE;

        // The || binds tighter than ?:, so the flag acts as an alternative condition for OUTDATED.
        return Utils.isVersionNewer(currentVersion, appStoreVersion)
                        || appStoreVersionOlderCountsAsOutdated ? AppStatus.OUTDATED
                        : AppStatus.ERROR;
    }

    private static OutdatedResponse requestVersion(String packageName, String thisVersion) {
        String url = getAppUrl(packageName, false);
        try {
            // If no element matches the selector, first() returns null and ownText throws; like
            // network or timeout failures, this lands in the catch.
            String appStoreVersion = Jsoup.connect(url).timeout(TIMEOUT_MS)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .get().select(HTML_VERSION_TAG).first().ownText();

            OutdatedResponse resp = new OutdatedResponse(isVersionNewer(appStoreVersion, thisVersion,
                            APP_STORE_VERSION_OLDER_COUNTS_AS_OUTDATED), appStoreVersion);
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
            // Passing this response to updateLiveVersion clears the stored version.
            return new OutdatedResponse(AppStatus.ERROR, "");
        }
    }

    /**
     * Returns at once; the result arrives later through the callback, and a null result posts
     * nothing.
     */
    public static void checkUpdatedVersion(String packageName, String thisVersion) {
        GenericTask<OutdatedResponse> task = new GenericTask<>(
                new AsyncCallback<GooglePlayStoreHelper.OutdatedResponse>() {
                    @Override
                    public void onFinish(GooglePlayStoreHelper.OutdatedResponse result) {
                        if (result == null) {
                            return;
                        }
                        Logger.d("checkOutdatedApp " + result.getStatus());
                        // Subscribers get the whole response; only their passing it to
                        // updateLiveVersion makes isOutdated see the new version.
                        GlobalEventBus.get().post(new UpdateAvailableEvent(result));
                    }
                });
        task.execute(new OutdatedRequest(packageName, thisVersion));
    }

    /**
     * starts an app intent to the app store page of the application
     * 
     * @param ctx context for starting the intent
     * @param packageName package name of the desired application
     */
    public static void goToAppStore(Activity ctx, String packageName) {
        // Amazon builds use the Amazon store scheme and get no web fallback; other builds fall
        // back to the Play Store web page when the market link fails.
        final boolean isAmazon = ReleaseConfig.isAmazon();
        try {
            if (isAmazon) {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("amzn://apps/android?p=" + packageName)));
            } else {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)));
            }
        } catch (Exception e) {
            Logger.d("goToAppStore store link not handled: " + e);
            if (!isAmazon) {
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getAppUrl(packageName, false))));
                } catch (Exception e2) {
                    Logger.d("goToAppStore web page not opened: " + e2);
                }
            }
        }
    }

    /**
     * Opens the store page of the running app itself.
     */
    public static void goToAppStore(Activity ctx) {
        goToAppStore(ctx, ctx.getPackageName());
    }



}
