package com.solvavex.solitaire.ads.inter;

/**
 * <p/>
 * Base class that all video ad providers are required to extend.
 * <p/>
 */
public abstract class IVideoProvider extends IAdProvider {
    protected VideoAdCallback callback;
    /**
     * This field is separate from fillRate; getFill and setFillRate do not touch it.
     */
    protected float fill;

    public interface VideoAdCallback {
        void onVideoFinished(boolean success, String s); // ad has finished playing video.

        void onVideoAvailable(); // We have a video available

        void onVideoStarted();
    }

    /**
     * Only one callback is held; a later call replaces the earlier one.
     */
    public void registerCallback(VideoAdCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns true if the video provider can currently serve up a video ad
     */
    public abstract boolean canShowVideo();

    /**
     * Request video should be played.
     */
    public abstract String showVideo(AdUnitType type);

    /**
     * @return "video"
     */
    @Override
    public String getProviderType() {
        // The same type string is used for every video provider and goes into the GrowMobile
        // label.
        return "video";
    }

}
