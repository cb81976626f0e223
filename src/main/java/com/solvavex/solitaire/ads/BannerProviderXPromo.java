/*
 * Shows a cross-promotion banner for another app's package by building an XPromoBannerView whose
 * texts and small logo come from XPromoAdManager properties. The banner replaces the container's
 * content. Display, click and close events go to analytics, tagged with the package name and the
 * ad unit. A tap calls XPromoAdManager.onAdTap and then onAdTapped, which this class overrides to
 * add the click event. When getTimerDuration() is positive, a countdown calls the timer callback
 * once that many seconds have passed.
 */
package com.solvavex.solitaire.ads;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.ads.inter.IBannerProvider;
import com.solvavex.solitaire.ads.views.XPromoBannerView;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;

import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

public class BannerProviderXPromo extends IBannerProvider {
	private String packageName = null;
	/**
	 * Analytics tag used until loadBannerAd overwrites it with the unit actually requested.
	 */
	IAdProvider.AdUnitType adUnit = IAdProvider.AdUnitType.InCooldownLost;
	BannerProviderXPromo(String packageName) {
		this.packageName = packageName;
	}
	public String getPackageName() {
		return packageName;
	}

	@Override
	public String getProviderName() {
		return "xPromo";
	}

	@Override
	public String getAdType() {
		return "banner";
	}

	@Override
	public void loadBannerAd(ViewGroup llAdContainer, IAdProvider.AdUnitType adUnitType) {

		Logger.d("showing " + getProviderName());

		this.adUnit = adUnitType;

		XPromoBannerView bannerView = new XPromoBannerView(llAdContainer.getContext());

		String textPlay = XPromoAdManager.AD_PROPERTY_TEXT_PLAY.get(llAdContainer.getContext());
		String textGet = XPromoAdManager.AD_PROPERTY_TEXT_GET.get(llAdContainer.getContext());
		// Any failure while setting the logo is reported to Crashlytics, and the banner is still
		// shown with the layout's default image.
		try {
			ImageView imgLogo = bannerView.findViewById(R.id.imgLogo);
			// getIdentifier returns 0 when no drawable has the configured name, so the check below
			// leaves the logo unchanged in that case.
			int resId = llAdContainer.getContext().getResources().getIdentifier(XPromoAdManager.AD_PROPERTY_IMG_SMALL.get(), "drawable", llAdContainer.getContext().getPackageName());
			if (imgLogo != null && resId != 0) {
				imgLogo.setImageResource(resId);
			}
		} catch (Exception ex) {
			AnalyticsHelper.logCrashlyticsException(ex);
		}
		bannerView.setTargetPackageName(packageName);
		bannerView.setLayoutResId(R.layout.xpromo_s3_banner, textPlay, textGet);
		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast throws ClassCastException if the banner's context is not an Activity.
				XPromoAdManager.onAdTap((Activity) v.getContext(),getPackageName());
				onAdTapped();
			}
		});
		if (getTimerDuration() > 0) {
			// The duration is in seconds, so 5 becomes 5000 ms. Ticks arrive every second but do
			// nothing; only onFinish acts.
			CountDownTimer timer = new CountDownTimer(TimeUnit.SECONDS.toMillis(getTimerDuration()), 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					if (getTimerCallback() != null) {
						getTimerCallback().onFinish();
					}
				}
			};
			timer.start();
		}
		// Clearing the container first means the new banner replaces whatever ad was shown before
		// instead of stacking under it.
		llAdContainer.removeAllViews();
		llAdContainer.addView(bannerView);
		GoogleAnalyticsHandler.trackXPromo(packageName, EventDefinitions.ActionXPromo.display, adUnit );
		onAdView();
	}

	@Override
	public void onAdClosed() {
		super.onAdClosed();
		GoogleAnalyticsHandler.trackXPromo(packageName, EventDefinitions.ActionXPromo.close, adUnit );
	}

	@Override
	public void onAdTapped() {
		super.onAdTapped();
		GoogleAnalyticsHandler.trackXPromo(packageName,EventDefinitions.ActionXPromo.click, adUnit );
	}
}
