/*
 * Common activity base that ties lifecycle callbacks to analytics, crash reporting, ad mediation
 * and install-tracking libraries, and sets the screen orientation policy at creation. onCreate
 * applies orientation locks and tags crash reports with the stored user id. When the matching
 * feature flags are on, it also sets up push messaging and a MobileAppTracker whose device
 * identifiers are filled in on a worker thread. onResume and onPause keep the paused flag, the
 * application's foreground flag and IronSource in step, while onStart and onStop drive the
 * background flag and end the tracking session.
 */
package com.solvavex.solitaire.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.IDManager;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ads.IronSourceHelper;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.analytics.TwiggyHelper;
import com.solvavex.solitaire.helpers.GCMHelper;
import com.solvavex.solitaire.models.User;
import com.mobileapptracker.MobileAppTracker;

import net.zenvevik.android.utils.DevelopmentUtils;
import net.zenvevik.android.utils.Logger;

public abstract class BaseActivity extends BaseGameActivity {
    /**
     * Package-visible; true from onPause until the next onResume, read through isPaused.
     */
    boolean paused;
    private IronSourceHelper ironSourceHelper;

    protected MobileAppTracker mobileAppTracker;
    /**
     * True from onStop until the next onStart, read through isInBackground.
     */
    private boolean inBackground;
    /**
     * Last orientation seen, so onConfigurationChanged reports only real changes.
     */
    private int lastOrientation;
    private static final String FYBER_APPID = "YOUR_FYBER_APP_ID";
    private static final String FYBER_SECURITY_TOKEN = "YOUR_FYBER_SECURITY_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastOrientation = getResources().getConfiguration().orientation;
        if(Config.isUiTabletOrientation(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Either branch replaces the sensor request just above: without the override the activity
        // is locked to portrait, and with it the lock is cleared to UNSPECIFIED.
        if(!Config.isUiTabletOrientationOverride(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{//override lock if configuration change happened
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        GlobalEventBus.onDestroy();
        final String userId = new User(this).getUserId();
        // A null or empty id leaves crash reports without a user id.
        if(!TextUtils.isEmpty(userId)) {
            FirebaseCrashlytics.getInstance().setUserId(userId);
        }
        DevelopmentUtils.turnScreenOn(this, false);
        Logger.setLoggingEnabled(false);
        if(Config.enabled(FeatureDef.FT_SOUNDS)) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        if(Config.enabled(FeatureDef.FT_GCM)) {
            // Push setup failures are logged to Crashlytics instead of aborting creation.
            try {
                new GCMHelper().init(this);
            }catch (Exception e) {
                AnalyticsHelper.logCrashlyticsException(e);
            }
        }
        if(Config.enabled(FeatureDef.FT_TUNE)) {
            mobileAppTracker=MobileAppTracker.init(getApplicationContext(), "YOUR_TUNE_ADVERTISER_ID", "YOUR_TUNE_CONVERSION_KEY");

            // 55 is handed to isExistingUser as a day count; the base version ignores it and
            // returns false.
            mobileAppTracker.setExistingUser(isExistingUser(55));

            // The advertising-id lookup blocks and may not run on the main thread, so the
            // identifiers are set on a worker thread after onCreate returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

                        String advertId = adInfo.getId();
                        boolean trackingLimitedAndroid = adInfo.isLimitAdTrackingEnabled();
                        // Set the Google Advertising ID for the device. Also pass a boolean if the Google Play user has opted out of ad tracking.
                        mobileAppTracker.setGoogleAdvertisingId(advertId, trackingLimitedAndroid);

                    }catch (Exception e) {
                        // If the advertising id cannot be read, the ANDROID_ID is sent instead.
                        final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        mobileAppTracker.setAndroidId(androidId);
                    }
                    try {
                        // Runs whether or not the fallback was used; an empty device id is not
                        // sent, and errors are only logged.
                        String deviceId = IDManager.getDeviceId(getApplicationContext());
                        if(!TextUtils.isEmpty(deviceId)) {
                            mobileAppTracker.setDeviceId(deviceId);
                        }
                    } catch (Exception e) {
                        AnalyticsHelper.logCrashlyticsException(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Hook for subclasses; the threshold argument is not read here.
     */
    protected boolean isExistingUser(final int existingUserInDays) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Example: starting in portrait, a landscape change logs with false and updates
        // lastOrientation; a second landscape report logs nothing.
        if(newConfig.orientation!=lastOrientation) {
            lastOrientation = newConfig.orientation;
            GoogleAnalyticsHandler.trackOrientation(EventDefinitions.ActionOrientation.change, newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        inBackground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        // Log AppEventsLogger.activateApp when your app becomes active.
        AppEventsLogger.activateApp(getApplication(), Config.enabled(FeatureDef.FT_QA_SETTINGS)?getString(R.string.fb_app_id_test):getString(R.string.fb_app_id));
        ((SolitaireApplication) getApplication()).setForeground(true);
        // The tracker exists only when the tracking feature was enabled in onCreate, so builds
        // without it skip session measurement.
        if(mobileAppTracker!=null) {
            mobileAppTracker.setReferralSources(this);
            mobileAppTracker.measureSession();
        }

        if(Config.enabled(FeatureDef.FT_IRON_SOURCE)) {
            // Paired with IronSource.onPause in onPause under the same feature flag.
            IronSource.onResume(this);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused =true;
        ((SolitaireApplication)getApplication()).setForeground(false);
        if(Config.enabled(FeatureDef.FT_IRON_SOURCE)) {
            IronSource.onPause(this);
        }
    }

    @Override
    protected void onStop() { super.onStop();
        // Every stop ends the tracking session, even one that only leads to a restart.
        TwiggyHelper.TrackEndSession();
        inBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public <T extends View> T findViewById(int id, Class<T> type) {
        // Class.cast passes null through and throws ClassCastException if the found view has
        // another type.
        return type.cast(findViewById(id));
    }

    public boolean isInBackground() {
        return inBackground;
    }
}
