// Stand-in for ironSource LevelPlay's IronSource: plain local test ads, without any network. A
// banner shows the word "Ad"; an interstitial is ready as soon as it is loaded and, on show, opens
// and is closed a second later, as by a player; a rewarded video is available from init and, on
// show, opens, rewards and closes.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.EnumSet;
import java.util.Set;

/**
 * Listeners are called on the main thread, posted to its looper, in the order the SDK calls
 * them. An ad unit not named at init does not load or show (its listener hears why).
 */
public class IronSource {
    private static final int ERROR_NOT_INITIALIZED = 508;
    private static final int ERROR_NO_ADS_TO_SHOW = 509;
    /** How long the test interstitial is up before it is closed. */
    private static final long INTERSTITIAL_SHOWN_MILLIS = 1000;

    private static final Set<AD_UNIT> initializedUnits = EnumSet.noneOf(AD_UNIT.class);
    private static String userId;
    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    private static LevelPlayInterstitialListener interstitialListener;
    private static boolean interstitialReady;
    private static boolean rewardedVideoAvailable;
    private static boolean resumed;

    private IronSource() {
    }

    /** The device's advertising id (the ad-id stand-in's local id); empty when there is none. */
    public static String getAdvertiserId(Context context) {
        try {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static synchronized void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static synchronized void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        for (AD_UNIT unit : adUnits) {
            initializedUnits.add(unit);
        }
        if (initializedUnits.contains(AD_UNIT.REWARDED_VIDEO) && !rewardedVideoAvailable) {
            rewardedVideoAvailable = true;
            post(() -> {
                LevelPlayRewardedVideoListener l = rewardedVideoListener();
                if (l != null) {
                    l.onAdAvailable(new AdInfo("rewarded_video"));
                }
            });
        }
    }

    public static synchronized void onResume(Activity activity) {
        resumed = true;
    }

    public static synchronized void onPause(Activity activity) {
        resumed = false;
    }

    public static synchronized void loadInterstitial() {
        if (!initializedUnits.contains(AD_UNIT.INTERSTITIAL)) {
            post(() -> {
                LevelPlayInterstitialListener l = interstitialListener();
                if (l != null) {
                    l.onAdLoadFailed(new IronSourceError(ERROR_NOT_INITIALIZED, "Interstitial was not initialized"));
                }
            });
            return;
        }
        interstitialReady = true;
        post(() -> {
            LevelPlayInterstitialListener l = interstitialListener();
            if (l != null) {
                l.onAdReady(new AdInfo("interstitial"));
            }
        });
    }

    public static synchronized boolean isInterstitialReady() {
        return interstitialReady;
    }

    /** Shows the loaded interstitial, which is then used up: the next one needs a new load. */
    public static synchronized void showInterstitial() {
        final AdInfo info = new AdInfo("interstitial");
        if (!interstitialReady) {
            post(() -> {
                LevelPlayInterstitialListener l = interstitialListener();
                if (l != null) {
                    l.onAdShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show"), info);
                }
            });
            return;
        }
        interstitialReady = false;
        post(() -> {
            LevelPlayInterstitialListener l = interstitialListener();
            if (l != null) {
                l.onAdOpened(info);
            }
        });
        post(() -> {
            LevelPlayInterstitialListener l = interstitialListener();
            if (l != null) {
                l.onAdShowSucceeded(info);
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            LevelPlayInterstitialListener l = interstitialListener();
            if (l != null) {
                l.onAdClosed(info);
            }
        }, INTERSTITIAL_SHOWN_MILLIS);
    }

    public static synchronized boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    /** Plays the test video through; the next one is available at once. */
    public static synchronized void showRewardedVideo() {
        final AdInfo info = new AdInfo("rewarded_video");
        if (!rewardedVideoAvailable) {
            post(() -> {
                LevelPlayRewardedVideoListener l = rewardedVideoListener();
                if (l != null) {
                    l.onAdShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show"), info);
                }
            });
            return;
        }
        final Placement placement = new Placement("DefaultRewardedVideo", "Virtual Item", 1);
        post(() -> {
            LevelPlayRewardedVideoListener l = rewardedVideoListener();
            if (l != null) {
                l.onAdOpened(info);
            }
        });
        post(() -> {
            LevelPlayRewardedVideoListener l = rewardedVideoListener();
            if (l != null) {
                l.onAdRewarded(placement, info);
            }
        });
        post(() -> {
            LevelPlayRewardedVideoListener l = rewardedVideoListener();
            if (l != null) {
                l.onAdClosed(info);
            }
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    /** Loads the test ad into the banner: it shows "Ad" and its listener hears onAdLoaded. */
    public static void loadBanner(final IronSourceBannerLayout banner) {
        final boolean initialized;
        synchronized (IronSource.class) {
            initialized = initializedUnits.contains(AD_UNIT.BANNER);
        }
        post(() -> {
            if (banner.isDestroyed()) {
                return;
            }
            LevelPlayBannerListener l = banner.getLevelPlayBannerListener();
            if (!initialized) {
                if (l != null) {
                    l.onAdLoadFailed(new IronSourceError(ERROR_NOT_INITIALIZED, "Banner was not initialized"));
                }
                return;
            }
            banner.showAd();
            if (l != null) {
                l.onAdLoaded(new AdInfo("banner"));
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.destroy();
    }

    private static synchronized LevelPlayRewardedVideoListener rewardedVideoListener() {
        return rewardedVideoListener;
    }

    private static synchronized LevelPlayInterstitialListener interstitialListener() {
        return interstitialListener;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL,
        BANNER
    }
}
