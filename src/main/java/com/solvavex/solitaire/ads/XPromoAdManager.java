/*
 * Decides whether to show cross-promotion interstitials and banners for one target package, read
 * from an ad-property dimension, and then shows or loads them. Each user is sorted into a Stage
 * from feature flags or from a once-a-day cohort draw stored in the "xpromo" preferences file.
 * That stage is cached in currentStage between a can-show check and the matching show or load,
 * then cleared so the next decision is made fresh. Banners also need a background store check,
 * started in the constructor, to report the target as available. For cohort users a banner load
 * arms a timer that later hands the slot to the default manager.
 */
package com.solvavex.solitaire.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.Feature;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.UrlConfig;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.build.custom.dimension.LocalizedStringDimension;
import com.solvavex.build.custom.dimension.StringDimension;
import com.solvavex.solitaire.ads.inter.IAdManager;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.helpers.GooglePlayStoreHelper;
import com.solvavex.solitaire.helpers.persistence.Counter;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.targeting.ISelection;
import com.solvavex.solitaire.targeting.RandomSelector;
import com.solvavex.solitaire.targeting.TimeSelector;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.RequestCode;
import com.solvavex.solitaire.ui.XPromoInterstitialActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class XPromoAdManager extends IAdProvider implements IAdManager {

    //person type
    enum Stage {
        /**
         * getStage assigns these in this order: Always, Payer, NonPayer, NonPayerCohort, and
         * Invalid when none of the others match.
         */
        NonPayerCohort,
        NonPayer,
        Payer,
        Invalid,
        Always
    }

    public static final String CALLBINGO_PACKAGE_NAME = "com.abitofgames.callbingo";
    public static final String S3ARENA_PACKAGE_NAME = "com.solvavex.solitaire3";

    /**
     * Keys in the "xpromo" preferences file that store the daily cohort decision and the time it
     * was made.
     */
    public static final String USER_SELECTED = "user_selected";
    public static final String USER_SELECTED_TIME_STAMP = "user_selected_ts";
    public static final float USER_SELECT_CHANCE = 0.033333335F;

    /**
     * Null means the stage has not been worked out yet; getStage fills it and clearStage empties
     * it.
     */
    public Stage currentStage;
    /**
     * Written only by the background store check, so it stays false until that check gets an HTTP
     * 200.
     */
    private boolean xPromoAvailableOnStore;
    /**
     * Static fields are set up before any instance initializer runs, so AD_PROPERTY_PKG below is
     * ready here; the package name is read once per manager.
     */
    private String targetPackageName = AD_PROPERTY_PKG.get();
    IAdManager defaultManager;
    public static final StringDimension AD_PROPERTY_PKG = new StringDimension(DimensionDef.DimensionId.adProperty, DimensionDef.StringKey.txtPkg);
    public static final StringDimension AD_PROPERTY_IMG_SMALL = new StringDimension(DimensionDef.DimensionId.adProperty, DimensionDef.StringKey.imgNameSmall);
    public static final StringDimension AD_PROPERTY_IMG = new StringDimension(DimensionDef.DimensionId.adProperty, DimensionDef.StringKey.imgName);
    public static final StringDimension AD_PROPERTY_BG = new StringDimension(DimensionDef.DimensionId.adProperty, DimensionDef.StringKey.bgName);
    public static final LocalizedStringDimension AD_PROPERTY_TEXT_GET = new LocalizedStringDimension(DimensionDef.DimensionId.text_ad_get);
    public static final LocalizedStringDimension AD_PROPERTY_TEXT_PLAY = new LocalizedStringDimension(DimensionDef.DimensionId.text_ad_play);
    /**
     * Used for the cohort draw when FT_XPROMO_S3A_COHORT_SELECT_DAU is enabled; RANDOM_SELECTOR is
     * used otherwise.
     */
    public final static ISelection TIME_SELECTOR = new TimeSelector(new long[]{1414701000L});
    public final static ISelection RANDOM_SELECTOR = new RandomSelector(USER_SELECT_CHANCE);
    public final static IntegerDimension FILL_RATE_AFTER_R1 = new IntegerDimension(DimensionDef.DimensionId.adsBetweenRounds, DimensionDef.IntegerKey.xpromoRateR1);
    public final static IntegerDimension FILL_RATE_AFTER_R2 = new IntegerDimension(DimensionDef.DimensionId.adsBetweenRounds, DimensionDef.IntegerKey.xpromoRateR2);
    /**
     * One rate passed to both banner counters, so in-game and cooldown banners are limited by the
     * same value.
     */
    public final static IntegerDimension COUNTER_RATE = new IntegerDimension(DimensionDef.DimensionId.adProperty, DimensionDef.IntegerKey.counter);
    private SharedPreferencesHelper preferencesHelper;
    private Counter gameBannerCounter, cooldownBannerCounter;
    private BannerProviderXPromo bannerProvider;

    public XPromoAdManager(Context context) {
        // The anonymous subclass sends every read and write of this manager to the "xpromo" file.
        preferencesHelper = new SharedPreferencesHelper(context) {
            public static final String FILE_NAME = "xpromo";

            @Override
            public String getFile() {
                return FILE_NAME;
            }
        };
        // Both counters share the same file under different keys, so their counts advance
        // independently.
        this.gameBannerCounter = new Counter(preferencesHelper, "gameBanner", COUNTER_RATE.get());
        this.cooldownBannerCounter = new Counter(preferencesHelper, "cooldownBanner", COUNTER_RATE.get());
        this.bannerProvider = new BannerProviderXPromo(targetPackageName);
        //remember that the target app is installed
        if (!preferencesHelper.getSharedPrefs().getBoolean(targetPackageName, false) && targetInstalled(context)) {
            preferencesHelper.getSharedPrefs().edit().putBoolean(targetPackageName, true).apply();
        }
        // The check runs off the main thread, so banners are refused until it finishes.
        new AsyncIsXPromoAppAvailableOnAppStore().execute(targetPackageName);
    }

    //set the ad manager whose banner is loaded when the timer runs out.
    public void setDefaultAdManager(IAdManager manager) {
        this.defaultManager = manager;
    }

    private SharedPreferencesHelper getPrefsHelper() {
        return preferencesHelper;
    }

    @Override
    public String getProviderName() {
        return "xPromo";
    }

    @Override
    public String getProviderType() {
        return "xPromo";
    }

    @Override
    public String getAdType() {
        return "banner";
    }

    /**
     * Intentionally empty; interstitial results need no handling here.
     */
    public void onInterstitialResult(int type) {
    }

    // -------------------------------------------------------------------------//
    //                            Implementation
    // -------------------------------------------------------------------------//

    //decides at most once a day whether the user joins the cohort
    private boolean isNonPayerCohort(MainActivity activity) {
        // If the last decision is less than a day old, the stored answer is repeated; for example,
        // a user selected at 10:00 gets true again at 18:00. After a day, a selected user gets
        // false from then on, while an unselected user is drawn again.
        Feature feature = Config.getFeature(FeatureDef.FT_XPROMO_S3A_COHORT);
        if (feature != null && feature.validate(activity)) {
            if (System.currentTimeMillis() - preferencesHelper.getSharedPrefs().getLong(USER_SELECTED_TIME_STAMP, 0) < TimeUnit.DAYS.toMillis(1)) {
                boolean wasSelected = preferencesHelper.getSharedPrefs().getBoolean(USER_SELECTED, false);
                Logger.d("selection was already done today: wasSelected" + wasSelected);
                return wasSelected;
            }
            if (preferencesHelper.getSharedPrefs().getBoolean(USER_SELECTED, false)) {
                Logger.d("already selected in a previous day..");
                return false;
            }

            //now do a user selection
            ISelection isel = Config.enabled(FeatureDef.FT_XPROMO_S3A_COHORT_SELECT_DAU) ? TIME_SELECTOR : RANDOM_SELECTOR;
            boolean select = isel.select();
            if (select) {
                // Timestamp and flag are saved together so a selected user keeps getting the same
                // answer for the rest of the day.
                preferencesHelper.getSharedPrefs().edit().putLong(USER_SELECTED_TIME_STAMP, System.currentTimeMillis()).putBoolean(USER_SELECTED, true).apply();
                GoogleAnalyticsHandler.trackXPromoCohort(targetPackageName);
                return true;
            } else {
                // Only the timestamp is saved, so USER_SELECTED stays false and a new draw can
                // happen a day later.
                preferencesHelper.getSharedPrefs().edit().putLong(USER_SELECTED_TIME_STAMP, System.currentTimeMillis()).apply();
                Logger.d("user not selected");
            }
        }
        return false;
    }

    //returns if the user is eligible to have a full cross promo behavior assigned, a feature gives the info
    private boolean isNonPayerStage(MainActivity activity) {
        Feature feature = Config.getFeature(FeatureDef.FT_XPROMO_S3A_NON_PAYERS);
        return feature != null && feature.validate(activity);
    }

    //returns if this user is from an ad spent cohort, a feature gives the info
    private boolean isPayerStage(MainActivity activity) {
        Feature feature = Config.getFeature(FeatureDef.FT_XPROMO_S3A_PAYERS);
        return feature != null && feature.validate(activity);
    }

    //returns if this will always show ads, independant of cohort, a feature gives the info
    private boolean isAlwaysOnStage(MainActivity activity) {
        Feature feature = Config.getFeature(FeatureDef.FT_XPROMO_ALWAYS);
        return feature != null && feature.validate(activity);
    }

    //set own property to grab the stage the first time is needed
    private Stage getStage(MainActivity activity) {
        // A cached stage is reused until clearStage runs.
        if (currentStage != null) return currentStage;

        // Always is returned without being cached, so its flag is checked again on every call.
        if (isAlwaysOnStage(activity)) {
            return Stage.Always;
        }

        // Payer is tested first, so a user matching several flags gets the earliest one; the
        // cohort draw only happens when neither flag applies.
        if (isPayerStage(activity)) {
            currentStage = Stage.Payer;
        } else if (isNonPayerStage(activity)) {
            currentStage = Stage.NonPayer;
        } else if (isNonPayerCohort(activity)) {
            currentStage = Stage.NonPayerCohort;
        } else currentStage = Stage.Invalid;

        Logger.d("stage " + currentStage);
        return currentStage;
    }

    //determine is an interstitial can be shown.
    public boolean canShowInterstitial(MainActivity activity) {
        // Only Invalid blocks an interstitial; store availability and install state are not
        // checked here.
        boolean validForStage = getStage(activity) != Stage.Invalid;
        return validForStage;
    }

    public void showInterstitial(MainActivity activity, AdUnitType adType) {

        int requestCode;
        // In-game units use the round request code so the result can be told apart from a
        // between-game interstitial.
        if (adType.inGame())
            requestCode = RequestCode.REQUEST_CODE_XPROMO_INTERSTITIAL_ROUND.get();
        else
            requestCode = RequestCode.REQUEST_CODE_XPROMO_INTERSTITIAL.get();

        Intent i = XPromoInterstitialActivity.get(activity, activity.getRequestedOrientation(), targetPackageName, requestCode);
        activity.startActivityForResult(i, requestCode);
        // Clearing the stage after showing makes the next ad decision work out the stage again.
        clearStage();
    }

    //determines if will show a banner
    @Override
    public boolean canShowBanner(MainActivity activity, AdUnitType adType) {
        boolean willShow = false;

        Stage stage = getStage(activity);
        // Store availability is the first gate; when false, no stage can turn the banner on.
        willShow = xPromoAvailableOnStore;

        if (willShow) {
            boolean targetInstalled = targetInstalled(activity);
            switch (stage) {

                case Always:
                    willShow = true;
                    break;

                case Invalid:
                    willShow = false;
                    break;

                // There is no break here: after InCooldownLost is refused, Payer runs the NonPayer
                // rules below.
                case Payer:
                    if (adType.equals(AdUnitType.InCooldownLost)) {
                        Logger.d("stage payer doesn't show banner in loser cooldown");
                        return false;
                    }

                case NonPayer:
                    // Rounds 1 and 2 are refused, round 3 uses the counter only when the target is
                    // installed, and a won cooldown is limited the same way; any other unit keeps
                    // the true from the store check.
                    if (adType.equals(AdUnitType.InGameRound1) || adType.equals(AdUnitType.InGameRound2)) {
                        Logger.d("stage " + stage + " only available in final round");
                        willShow = false;
                    } else if (adType.equals(AdUnitType.InGameRound3)) {
                        //once the target is installed, the counter limits how often the banner shows
                        if (targetInstalled)
                            willShow = gameBannerCounter.inc(activity);
                        else
                            willShow = true;
                    } else if (adType.equals(AdUnitType.InCooldownWon)) {
                        // If the target is not installed, willShow stays true, so the won-cooldown
                        // banner always shows.
                        if (targetInstalled)
                            willShow = cooldownBannerCounter.inc(activity);
                    }
                    break;

                case NonPayerCohort:
                    // Cooldown banners are refused for cohort users; in-game banners show without
                    // limit until the target is installed.
                    if (adType.inCooldown()) {
                        Logger.d("stage " + stage + " banners disabled in cooldown");
                        willShow = false;

                    } else {
                        if (targetInstalled) {
                            //once the target is installed, the counter limits how often the banner shows
                            willShow = gameBannerCounter.inc(activity);
                            Logger.d("Target is installed, willShow " + willShow + " " + gameBannerCounter.getCount(activity));
                        }
                    }
                    break;
            }
        }
        // The stage is kept only when the banner will show, so loadBannerAd can reuse it; a
        // refusal clears it.
        if (!willShow) {
            clearStage();
        }
        return willShow;
    }

    @Override
    public Priority getAdPriority() {
        return Priority.XPROMO;
    }

    private void clearStage() {
        currentStage = null;
    }

    private boolean targetInstalled(Context context) {
        return Utils.isPackageInstalled(context, targetPackageName);
    }

    @Override
    public void loadBannerAd(ViewGroup vg, AdUnitType adUnit) {

        // The container must have been created with a MainActivity context, or this cast throws.
        Stage stage = getStage((MainActivity) vg.getContext());

        if (stage == Stage.NonPayerCohort) {
            // Arms the provider's timer with 30 and a callback that passes the same container and
            // unit to defaultManager; if no default manager is set, the callback does nothing.
            bannerProvider.setTimer(30, new TimerCallback() {
                @Override
                public void onFinish() {
                    Logger.d("banner timer finished, displaying from default provider");
                    if (defaultManager!=null)
                    defaultManager.loadBannerAd(vg, adUnit);
                }
            });
        }
        // The x-promo banner is loaded in every stage, and the stage is then cleared for the next
        // decision.
        bannerProvider.loadBannerAd(vg, adUnit);
        clearStage();
    }

    /**
     * An AsyncTask that checks if an X-promo package (app) is available on app store (Google application store\amazon).
     */
    public class AsyncIsXPromoAppAvailableOnAppStore extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... packageName) {
            try {
                // Builds the store details URL for the first argument; Amazon builds replace it
                // with Amazon's own store URL.
                URL url = new URL(UrlConfig.PLAY_STORE_DETAILS.get() + packageName[0]);
                if (ReleaseConfig.isAmazon()) {
                    url = new URL("http://www.amazon.com/gp/mas/dl/android?p=" + packageName[0]);
                }
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                // Only an HTTP 200 counts as available; any other code sets the flag to false.
                if (connection.getResponseCode() == 200) {
                    xPromoAvailableOnStore = true;
                } else {
                    xPromoAvailableOnStore = false;
                }
                // For error responses, getInputStream throws an IOException that the catch below
                // handles; the flag has already been set to false by then.
                connection.getInputStream().close();
                return xPromoAvailableOnStore;

            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * A tap opens the store page when the target is missing, and otherwise launches the installed
     * app through its launch intent.
     */
    public static void onAdTap(Activity act, String targetPackage) {
        if (!Utils.isPackageInstalled(act, targetPackage)) {
            GooglePlayStoreHelper.goToAppStore(act, targetPackage);
        } else {
            act.startActivity(Utils.getLaunchIntent(act, targetPackage));
        }
    }

}
