package com.solvavex.solitaire.ads.inter;

import android.app.Activity;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.helpers.sdk.GrowMobileSDK;
import com.solvavex.solitaire.ui.MainActivity;

import net.zenvevik.android.utils.Logger;

/**
 * <p/>
 * Base class that all ad providers are required to extend.
 * Requires methods to be implemented for abstracting the ad providers and other compatibility logic.
 * <p/>
 */
public abstract class IAdProvider {

    //ad unit types
    public enum AdUnitType {
        InGameRound1, InGameRound2, InGameRound3, InCooldownLost, InCooldownWon, MainMenu, TourneyWin, TourneyLose;

        /**
         * Everything that is not a cooldown counts as in-game, including MainMenu, TourneyWin and
         * TourneyLose.
         */
        public boolean inGame() {
            return !inCooldown();
        }

        public boolean inCooldown() {
            return this.equals(InCooldownLost) || this.equals(InCooldownWon);
        }

        public static AdUnitType getCooldown(boolean isWin) {
            return (isWin) ? InCooldownWon : InCooldownLost;
        }

        public static AdUnitType getTourneyFinished(boolean isWin) {
            return (isWin) ? TourneyWin : TourneyLose;
        }
    }

    public MainActivity activity;

    /**
     * -1 means no timer has been set; setTimer overwrites both the delay and the callback.
     */
    int timerDelay = -1;
    TimerCallback timerCallback;
    float fillRate;

    /**
     * Starts empty, so the GrowMobile label ends with an empty location until onAdRequest or
     * setLocationName supplies one.
     */
    private String locationName = "";

    //called when activity is created, pass the main activity to the provider
    public void onCreate(Activity activity) {
        // Throws ClassCastException unless the activity passed in is a MainActivity.
        this.activity = (MainActivity) activity;
    }

    //called when the timer has elapsed
    public interface TimerCallback {
        public void onFinish();
    }

    public void setTimer(int duration, TimerCallback callback) {
        timerDelay = duration;
        timerCallback = callback;
    }

    /**
     * Returns the timer delay, -1 if no timer has been set.
     */
    public int getTimerDuration() {
        return timerDelay;
    }

    /**
     * If timer is set, returns the callback to run when it elapses.
     */
    public TimerCallback getTimerCallback() {
        return timerCallback;
    }

    /*
    * Ad system is being destroyed.
    */
    public void onDestroy(Activity activity) {
    }

    public abstract String getProviderType();

    /**
     * Name of the ad provider.
     */
    public abstract String getProviderName();

    public abstract String getAdType();

    /**
     * Defaults to an empty id for every unit type unless a subclass overrides it.
     */
    public String getAdId(AdUnitType type) {
        return "";
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause() {
    }

    /**
     * An ad has been presented to the user on screen, increase the counts.
     */
    public void onAdView() {
        Logger.d(" " + getProviderName() + " " + getProviderType());
        // The Google Analytics view is tracked before the GrowMobile report, so it still counts
        // when the report below fails.
        GoogleAnalyticsHandler.trackAd(EventDefinitions.ActionAd.view, getProviderName(), getAdType());

        try {
            // Any exception from GrowMobile is logged and swallowed, so onAdView never throws
            // because of it. The label has the form "<name> <type> <location>".
            if (Config.enabled(FeatureDef.FT_GROWMOBILE))
                GrowMobileSDK.reportAdView(getProviderName() + " " + getProviderType() + " " + getProviderLocation());
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    /**
     * An ad has been tapped on by the user. Increase the counts.
     */
    public void onAdTapped() {
        GoogleAnalyticsHandler.trackAd(EventDefinitions.ActionAd.tap, getProviderName(), getAdType());
    }

    /**
     * A video ad has been closed by the user. Increase the counts.
     */
    public void onAdClosed() {
        GoogleAnalyticsHandler.trackAd(EventDefinitions.ActionAd.close, getProviderName(), getAdType());

    }

    /**
     * A video ad has been finished. Increase the counts.
     */
    public void onAdFinished() {
        GoogleAnalyticsHandler.trackAd(EventDefinitions.ActionAd.finish, getProviderName(), getAdType());

    }

    /**
     * A GrowMobile specific location for the ad.
     */
    public void onAdRequest(String location) {
        setLocationName(location);
    }

    public void setLocationName(String name) {
        this.locationName = name;
    }

    private String getProviderLocation() {
        return this.locationName;
    }

    public void setFillRate(float f) {
        this.fillRate = f;
    }

    /**
     * Returns the value stored by setFillRate, not IVideoProvider.fill.
     */
    public float getFill() {
        return this.fillRate;
    }
}
