package com.solvavex.solitaire.ads.inter;

import android.view.ViewGroup;

/**
 * <p/>
 * Base class for the providers that fill a banner container.
 * <p/>
 */
public abstract class IBannerProvider extends IAdProvider {

    /**
     * Shows this provider's banner in the container.
     */
    public abstract void loadBannerAd(ViewGroup container, AdUnitType adUnitType);

    /**
     * @return "banner"
     */
    @Override
    public String getProviderType() {
        return "banner";
    }
}
