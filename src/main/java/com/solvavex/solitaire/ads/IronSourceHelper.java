/*
 * Wraps the IronSource SDK for one Activity, which must be a MainActivity because every callback
 * casts it to reach the AdManager. startIronSourceInitTask looks up the advertising id on a
 * background task and then registers the video and interstitial listeners before calling
 * IronSource.init. createAndloadBanner builds, attaches and loads a banner. It retries every 3
 * seconds while the SDK is not initialized, and a limited number of times after a load failure.
 * Listener callbacks write isVideoAvailable, rewardVideoPlay and requestingBanner, which AdManager
 * reads through the getters, and closing a video or interstitial triggers showRemoveAdsPopup.
 */
package com.solvavex.solitaire.ads;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.solvavex.bitmap.util.AsyncTask;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.ui.MainActivity;

import net.zenvevik.android.utils.Logger;

public class IronSourceHelper {
    private final String TAG = IronSourceHelper.class.getSimpleName();
    private final static String IRONSOURCE_APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    private IronSourceBannerLayout mIronSourceBannerLayout;
    private boolean isInitialized = false;
    /**
     * Flags written from SDK listener callbacks. requestingBanner is true from a loadBanner call
     * until the banner listener reports a result, and blocks new banner requests meanwhile.
     */
    private boolean rewardVideoPlay = false, isVideoAvailable = false, requestingBanner = false;
    private Activity act;
    private static final int MAX_RETRY_COUNT =   3;
    /**
     * Retries left after banner load failures. Starting at 3, a failing banner is tried four times
     * in all before the counter resets.
     */
    int retryCount = MAX_RETRY_COUNT;//banner retry count

    /**
     * Must run before createAndloadBanner can do anything, because it stores act and ends by
     * setting isInitialized. Until then canPerformAdRequest returns false.
     */
    public void startIronSourceInitTask(final Activity act, final String userId) {
        this.act = act;
        // Use the advertising id as the IronSource user id, falling back to the app user id
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                // Runs off the main thread; the advertising id lookup may return null or empty,
                // which the fallback below handles.
                return IronSource.getAdvertiserId(act);
            }

            @Override
            protected void onPostExecute(String advertiserId) {
                // If the advertising id is null or empty, the app's own user id is sent to
                // IronSource instead.
                String initUserId = TextUtils.isEmpty(advertiserId) ? userId : advertiserId;
                initIronSource(act, IRONSOURCE_APP_KEY, initUserId);
            }
        };


        task.execute();
    }

    /**
     * Listeners are set before IronSource.init so they are in place for events the SDK raises once
     * initialization starts. The third parameter holds whichever id was chosen in onPostExecute.
     */
    private void initIronSource(Activity activity, String appKey, String advertiserId) {
        setRewardedVideoListener();

        //set it to true if you want to rely on the callbacks
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);

        setInterstitialListener();

        IronSource.setUserId(advertiserId);
        // init the IronSource SDK
        IronSource.init(activity, appKey, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);
        // Set right after the init call returns, not from an SDK callback, so it means init was
        // called rather than that ads are ready.
        isInitialized = true;
        Logger.d("Init Ironsource");
    }

    /**
     * Sets the rewarded video listener.
     */

    public void setRewardedVideoListener() {
        IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener() {

            /**
             Indicates that there's an available ad.
             */
            @Override
            public void onAdAvailable(AdInfo adInfo) {
                // Cached flag that AdManager.requestVideoAd checks before it asks the SDK
                // directly.
                isVideoAvailable = true;
            }

            /**
             Indicates that no ads are available to be displayed
             */
            @Override
            public void onAdUnavailable() {
                isVideoAvailable = false;
            }

            /**
             The Rewarded Video ad view has opened.
             */
            @Override
            public void onAdOpened(AdInfo adInfo) {
                // rewardVideoPlay is what AdManager.isVideoPlaying returns. It stays true from
                // opening, clicking or rewarding until onAdClosed or onAdShowFailed clears it.
                rewardVideoPlay = true;
            }

            /**
             The rewarded video ad was failed to show.
             */
            @Override
            public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
                rewardVideoPlay = false;
                // A failed show is reported as an unrewarded finish, so AdManager runs onAdClosed
                // and reloads its fragments.
                AdManager adProvider = ((MainActivity)act).getAdProvider();
                if (adProvider != null) adProvider.onVideoFinished(false,false);
            }


            /**
             Invoked when the video ad viewing has ended.
             */
            @Override
            public void onAdClosed(AdInfo adInfo) {
                rewardVideoPlay = false;
                // Closing a rewarded video reloads the fragments and shows the remove-ads offer,
                // the same as closing an interstitial.
                showRemoveAdsPopup();
            }

            /**
             Invoked when the video ad is clicked.
             */
            @Override
            public void onAdClicked(Placement placement, AdInfo adInfo) {
                rewardVideoPlay = true;
            }

            /**
             Invoked when the user completed the video and should be rewarded.
             */
            @Override
            public void onAdRewarded(Placement placement, AdInfo adInfo) {
                // AdManager.onVideoFinished(true, …) notifies the video callback and runs
                // onAdFinished. rewardVideoPlay stays true until the close event.
                rewardVideoPlay = true;
                AdManager adProvider = ((MainActivity)act).getAdProvider();
                if (adProvider != null) adProvider.onVideoFinished(true,false);
            }

        });
    }

    public void setInterstitialListener() {
        // Of the interstitial events, only closing has an effect, and it shows the remove-ads
        // popup.
        IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
            @Override
            public void onAdReady(AdInfo adInfo) {

            }

            @Override
            public void onAdLoadFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onAdOpened(AdInfo adInfo) {

            }

            @Override
            public void onAdShowSucceeded(AdInfo adInfo) {

            }

            @Override
            public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {

            }

            @Override
            public void onAdClicked(AdInfo adInfo) {

            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                showRemoveAdsPopup();
            }
        });
    }

    public void createAndloadBanner(final ViewGroup mBannerParentLayout, final Activity act) {
        // When the feature is enabled, this keeps rescheduling itself every 3000 ms until
        // initialization has run, with no retry limit. When the feature is disabled it just
        // returns.
        if (!canPerformAdRequest()) {
            if (Config.enabled(FeatureDef.FT_IRON_SOURCE)) {
                //Retry - just in case IronSource did not have time to start
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        createAndloadBanner(mBannerParentLayout, act);
                    }
                }, 3000);
            }
            return;
        }
        // A banner load is already in flight; the listener clears this flag on load, failure,
        // screen dismissal or leaving the app.
        if(requestingBanner)return;
        mBannerParentLayout.removeAllViews();
        if (mIronSourceBannerLayout != null) {
            // The previous banner is destroyed before a new one is created, so at most one
            // IronSource banner layout is held at a time.
            IronSource.destroyBanner(mIronSourceBannerLayout);
        }
        // Create Banner
        mIronSourceBannerLayout = IronSource.createBanner(act, ISBannerSize.BANNER);
        FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (mIronSourceBannerLayout != null) {
            // Index 0 puts the banner beneath any views added to the container later.
            mBannerParentLayout.addView(mIronSourceBannerLayout, 0, bannerLayoutParams);
            // add banner listeners
            mIronSourceBannerLayout.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                    requestingBanner = false;
                    Log.d(TAG, "onBannerAdLoaded");
                    // The container is made visible only once a banner has actually loaded.
                    mBannerParentLayout.setVisibility(View.VISIBLE);
                    AdManager adProvider = ((MainActivity)act).getAdProvider();
                    if (adProvider != null) {
                        adProvider.setAdType(AdManager.AdType.banner);
                        adProvider.onAdView();
                    }
                }

                @Override
                public void onAdLoadFailed(IronSourceError error) {
                    requestingBanner = false;
                    Log.d(TAG, "onBannerAdLoadFailed " + error.getErrorMessage());
                    // With retryCount at 3, failures schedule retries 3 seconds apart while the
                    // counter drops to 0. The next failure then resets it to 3 without retrying,
                    // so a later external call starts with a full budget.
                    if(retryCount>0) {
                        retryCount--;
                        //Retry loading the banner
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                createAndloadBanner(mBannerParentLayout, act);
                            }
                        }, 3000);
                    }else {
                        retryCount = MAX_RETRY_COUNT;
                    }
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {
                    Log.d(TAG, "onBannerAdClicked");
                    AdManager adProvider = ((MainActivity)act).getAdProvider();
                    if (adProvider != null) {
                        adProvider.setAdType(AdManager.AdType.banner);
                        adProvider.onAdTapped();
                    }
                }

                @Override
                public void onAdScreenPresented(AdInfo adInfo) {

                }

                @Override
                public void onAdScreenDismissed(AdInfo adInfo) {
                    requestingBanner = false;
                }

                @Override
                public void onAdLeftApplication(AdInfo adInfo) {
                    requestingBanner = false;
                }
            });
            IronSource.loadBanner(mIronSourceBannerLayout);
            // The flag is set after loadBanner is called; a listener result that arrives during
            // that call would be overwritten here.
            requestingBanner = true;
        }
    }
    /** Returns true if the IronSource SDK has been initialized. */
    public boolean canPerformAdRequest() {
        return isInitialized;
    }

    public boolean isRewardedVideoPlay() {
        return rewardVideoPlay;
    }

    public boolean isVideoAvailable() {
        return isVideoAvailable;
    }

    public void onDestroy(){
        // Destroy the Iron Source Banner if Available
        if (mIronSourceBannerLayout != null) {
            IronSource.destroyBanner(mIronSourceBannerLayout);
        }
    }

    /**
     * Banner space counts as free whenever no banner load is pending, including before any banner
     * was created.
     */
    public boolean canShowbanner() {
        return !requestingBanner;
    }

    public void showRemoveAdsPopup(){
       //need to run on UI thread due to IronSource publisher ads callbacks
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fragments are reloaded before the remove-ads offer is shown.
                if (act != null) {
                    ((MainActivity)act).forceReloadFragments();
                    ((MainActivity)act).adsRemoveOfferPopup();
                }
            }
        });

    }
}
