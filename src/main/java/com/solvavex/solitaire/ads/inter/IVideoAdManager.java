package com.solvavex.solitaire.ads.inter;

/**
 * <p/>
 * Interface for managing video ads.
 * <p/>
 */
public interface IVideoAdManager extends IAdManager {
    /**
     * Whether a video ad can be shown right now.
     */
    boolean isVideoAvailable();

    void registerVideoCallback(IVideoProvider.VideoAdCallback activity);

    void showVideoAd(IAdProvider.AdUnitType type, int round);

    IVideoProvider selectVideoProvider();
}
