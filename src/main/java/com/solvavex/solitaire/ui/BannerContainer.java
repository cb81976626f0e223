/*
 * Contract for a screen that hosts an ad banner: it names its ad unit, tracks whether a sale was
 * opened, receives sale and ad-service callbacks, and toggles the banner's visibility.
 */
package com.solvavex.solitaire.ui;

import com.solvavex.solitaire.ads.inter.IAdManager;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.sales.cdn.SaleInfo;

public interface BannerContainer {

    IAdProvider.AdUnitType getAdUnit();

    boolean hasOpenedSale();

    void setHasOpenedSale(boolean value);

    void onSaleAvailable(SaleInfo saleInfo);

    boolean bannerActiveOnce();

    void onShowAds(IAdManager adService);

    void showBannerContainer(boolean isVisible);
}
