/*
 * Sets up image loading for a given target width and height, and lets global bus events drive
 * prefetching. Construction adds one ImageResizer, backed by a memory and disk cache in the
 * "provider1" directory with a loading placeholder, and then registers this object on the
 * GlobalEventBus. StartPrefetch events hand their params to the fetcher at currentFetcherIndex. A
 * CacheEvent replays any held pendingParams once, and EndPrefetch drops them.
 */
package com.solvavex.bitmap.util;

import androidx.fragment.app.FragmentActivity;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.worldtour.event.CacheEvent;
import com.solvavex.solitaire.worldtour.event.EndPrefetch;
import com.solvavex.solitaire.worldtour.event.StartPrefetch;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ImageProvider {
    List<ImageResizer> imageFetchers = new ArrayList<>();
    private static final String IMAGE_CACHE_DIR = "provider";
    /**
     * Nothing in this class changes this index, so prefetches go to the first fetcher.
     */
    private int currentFetcherIndex = 0;
    protected Object[] pendingParams;
    public ImageProvider(FragmentActivity activity, int imageWidth, int imageHeight) {
        init(activity, imageWidth, imageHeight);
    }

    protected void init(final FragmentActivity activity, int imageWidth, int imageHeight) {
        addImageFetcher(activity, imageWidth, imageHeight);
        // Registering after the fetcher is added means an event handled at once finds an element
        // at index 0, not an empty list.
        GlobalEventBus.get().register(this);
    }

    private void addImageFetcher(FragmentActivity activity, int imageWidth, int imageHeight) {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, IMAGE_CACHE_DIR + "1");
        // 0.4f is a fraction of app memory, not a percent value like 40.
        cacheParams.setMemCacheSizePercent(0.4f); // Set memory cache to 40% of
        // app memory
        ImageResizer imageFetcher = new ImageResizer(activity, imageWidth, imageHeight);
        imageFetcher.setLoadingImage(R.drawable.sa_logo);
        imageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
        imageFetchers.add(imageFetcher);
    }

    public  List<ImageResizer> getImageFetchers() {
        return imageFetchers;
    }

    @Subscribe
    public void onPrefetch(StartPrefetch st) {
        imageFetchers.get(currentFetcherIndex).prefetchData(st.getParams());

    }

    public void clearCache() {
        for (ImageResizer fetcher : imageFetchers) {
            fetcher.clearCache();
            fetcher.clearCacheInternal();
        }

    }
    @Subscribe
    public void onPrefetch(EndPrefetch endPrefetch) {
        pendingParams = null;
    }

    @Subscribe
    public void onCache(CacheEvent e) {
        if (pendingParams != null) {
            imageFetchers.get(currentFetcherIndex).prefetchData(pendingParams);
            // Clearing right after the replay means held params are prefetched at most once, even
            // if several CacheEvents follow.
            pendingParams = null;
        }
    }

    public long getTotalSize() {
        long sizeInBytes = 0L;
        for (ImageResizer imageResizer : getImageFetchers()) {
            // Sums each fetcher's occupied cache size in bytes; an empty list yields 0.
            sizeInBytes += imageResizer.getImageCache().getOccupiedSize();
        }
        return sizeInBytes;
    }

}
