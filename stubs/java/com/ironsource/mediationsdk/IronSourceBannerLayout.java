// Stand-in for ironSource's IronSourceBannerLayout: a banner view whose test ad is the word "Ad".
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;

/**
 * The ad shows once the banner has loaded (IronSource.loadBanner).
 */
public class IronSourceBannerLayout extends FrameLayout {
    private final ISBannerSize size;
    private final TextView adView;
    private LevelPlayBannerListener listener;
    private boolean destroyed;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
        // Unlike ironSource's banner, which shows the ad network's creative, this stub's only ad
        // is a grey text view reading Ad, hidden until showAd.
        adView = new TextView(activity);
        adView.setText("Ad");
        adView.setTextColor(Color.BLACK);
        adView.setBackgroundColor(Color.LTGRAY);
        adView.setGravity(Gravity.CENTER);
        adView.setVisibility(INVISIBLE);
        addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLevelPlayBannerListener(LevelPlayBannerListener listener) {
        this.listener = listener;
    }

    LevelPlayBannerListener getLevelPlayBannerListener() {
        return listener;
    }

    void showAd() {
        adView.setVisibility(VISIBLE);
    }

    boolean isDestroyed() {
        return destroyed;
    }

    void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
