/*
 * Routes banner, interstitial and rewarded-video requests to the IronSource SDK, either through
 * static IronSource calls or through an IronSourceHelper that owns initialization, the banner view
 * and the cached video state. The helper's listeners call back into this object, which they get
 * from MainActivity.getAdProvider(), through onVideoFinished, setAdType, onAdView and onAdTapped.
 * Because of this, adType ends up holding the last ad kind that was shown, loaded or clicked.
 * Video callers register a VideoAdCallback, which is told when a video becomes available, starts
 * and finishes.
 */
package com.solvavex.solitaire.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.IronSource;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.ads.inter.IAdManager;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.ads.inter.IVideoAdManager;
import com.solvavex.solitaire.ads.inter.IVideoProvider;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.ui.MainActivity;

public class AdManager extends IAdProvider implements IVideoAdManager {
	Activity act;
	IronSourceHelper ironSourceHelper;
	/**
	 * IronSource initialization starts only when the FT_IRON_SOURCE feature is enabled, and the
	 * User id is passed as the fallback id. The helper is created either way, so isSDKReady stays
	 * false until initialization has run.
	 */
	public AdManager(Activity act){
		this.act = act;
		ironSourceHelper = new IronSourceHelper();
		if(Config.enabled(FeatureDef.FT_IRON_SOURCE)){
			User user = new User(act);
			String userId = user.getUserId();
			ironSourceHelper.startIronSourceInitTask(act,userId);
		}
		onCreate(act);
	}
	public enum AdType{none,banner,interstitial,video}
	/**
	 * Last ad kind handled, set here and by IronSourceHelper's banner listener. getAdType reports
	 * it as the enum name, for example "video".
	 */
	AdType adType = AdType.none;
	@Override
	public void loadBannerAd(final ViewGroup llAdContainer, IAdProvider.AdUnitType adUnitType) {
		//Add IronSource ad to bannerView
		if (llAdContainer ==  null ) {
			return;
		}
		ironSourceHelper.createAndloadBanner(llAdContainer,act);
		adType = AdType.banner;
	}

	public boolean canShowBanner() {
		return ironSourceHelper.canShowbanner();
	}
	@Override
	public boolean canShowBanner(MainActivity mainActivity, IAdProvider.AdUnitType adUnitType) {
		return canShowBanner();
	}
	@Override
	public IAdManager.Priority getAdPriority() {
		return IAdManager.Priority.AD;
	}
	/**
	 * Starts an interstitial load through the SDK; isReLoad is not read.
	 */
	public void requestInterstitial(boolean isReLoad) {
		IronSource.loadInterstitial();
	}
	/**
	 * When no interstitial is ready, this call starts a load and shows nothing, so the caller must
	 * call again after the load finishes to get an ad on screen.
	 */
	public void showInterstitial() {
	if(!IronSource.isInterstitialReady()) {
			requestInterstitial(true);
		}else{
		IronSource.showInterstitial();
			adType = AdType.interstitial;
			onAdView();
		}
	}
	/**
	 * Requests no load: it returns the helper's cached availability flag and asks the SDK only
	 * when that flag is false.
	 */
	public boolean requestVideoAd(boolean isReLoad) {
		boolean isadLoaded = ironSourceHelper.isVideoAvailable();
		if(!isadLoaded)isadLoaded = IronSource.isRewardedVideoAvailable();

		return isadLoaded;

	}

	@Override
	public void showVideoAd(IAdProvider.AdUnitType adUnitType, int requestType) {
		if(requestVideoAd(false)){
			// onVideoStarted, called two lines below, clears this flag again, so isRequestingVideo
			// reads false once this method returns.
			requestingVideo = true;
			IronSource.showRewardedVideo();
			adType = AdType.video;
			onVideoStarted();
			onAdView();
		}

	}
	@Override
	public IVideoProvider selectVideoProvider() {
		return null;
	}
	IVideoProvider.VideoAdCallback videoAdCallback;
	@Override
	public void registerVideoCallback(IVideoProvider.VideoAdCallback videoAdCallback) {
		this.videoAdCallback = videoAdCallback;
	}
	/**
	 * Only a successful load reaches the registered callback; failures are dropped here.
	 */
	public void onVideoRequestFinished(boolean isLoaded) {
		if(isLoaded && videoAdCallback!=null)videoAdCallback.onVideoAvailable();
	}
	public void onInterstitialFinished(boolean isLoaded, boolean isLoadingInProgress) {

	}
	/**
	 * IronSourceHelper's video listener calls this with rewarded true when the reward is earned
	 * and false when showing fails. The flag chooses between the base onAdFinished and onAdClosed.
	 */
	public void onVideoFinished(boolean rewarded, boolean isVideoAvailable) {
		if(videoAdCallback!=null)videoAdCallback.onVideoFinished(rewarded, getProviderName());
		adType = AdType.video;
		if(rewarded) {
			onAdFinished();
		} else {
			onAdClosed();
		}

		// activity is inherited from the base class. The reload is posted after 100 ms on the
		// looper of the thread that calls this.
		if (activity != null){
			// Reload the fragments after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run(){
					activity.forceReloadFragments();
				}
			}, 100);

		}
	}
	private boolean requestingVideo = false;
	public void onVideoStarted() {
		requestingVideo = false;
		if(videoAdCallback!=null)videoAdCallback.onVideoStarted();
	}
	@Override
	public boolean isVideoAvailable() {

		return requestVideoAd(false);
	}
	public boolean isRequestingVideo() {
		return requestingVideo;
	}
	public boolean isSDKReady() {
		return ironSourceHelper.canPerformAdRequest();
	}
	public boolean isVideoPlaying(){
		return ironSourceHelper.isRewardedVideoPlay();
	}

	public boolean onBackPressed() {
		return false;
	}
	@Override
	public String getProviderName() {
		return "ironSource";
	}
	@Override
	public String getProviderType() {
		return "";
	}
	@Override
	public String getAdType() {
		return adType.toString();
	}

	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	@Override
	public void onDestroy(Activity act) {
		ironSourceHelper.onDestroy();
	}

}
