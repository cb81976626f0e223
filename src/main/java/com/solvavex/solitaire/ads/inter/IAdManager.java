package com.solvavex.solitaire.ads.inter;

import android.view.ViewGroup;

import com.solvavex.solitaire.ui.MainActivity;

/**
 * <p/>
 * Interface for a source of banners (ads, cross promotion).
 * <p/>
 */
public interface IAdManager {

    /**
     * Rank of what a banner slot shows; MainActivity.setupAdContainer compares the ordinals, so a
     * later value wins over an earlier one: a sale outranks any ad, NO_PRIORITY shows nothing.
     */
    enum Priority {
        NO_PRIORITY,
        AD,
        XPROMO,
        SALE_NON_PAYER,
        SALE_SCHEDULED
    }

    void loadBannerAd(ViewGroup container, IAdProvider.AdUnitType adUnit);

    boolean canShowBanner(MainActivity activity, IAdProvider.AdUnitType adUnit);

    Priority getAdPriority();
}
