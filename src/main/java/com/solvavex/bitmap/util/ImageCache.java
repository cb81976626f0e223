package com.solvavex.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of decoded bitmaps, least recently used first out, sized by ImageCacheParams.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> memoryCache;

    public ImageCache(ImageCacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in kilobytes, at least 1 so no bitmap is free.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key != null ? memoryCache.get(key) : null;
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    /**
     * The bytes the cached bitmaps take, to the kilobyte.
     */
    public long getOccupiedSize() {
        return memoryCache.size() * 1024L;
    }

    public static class ImageCacheParams {

        private static final int DEFAULT_MEM_CACHE_SIZE_KB = 5 * 1024;

        int memCacheSizeKb = DEFAULT_MEM_CACHE_SIZE_KB;

        /**
         * Only a memory cache is kept: the images it holds are files on the device already, so
         * no folder is made under uniqueName.
         */
        public ImageCacheParams(Context context, String uniqueName) {
        }

        /**
         * Sizes the memory cache as a share of the most memory the app may use, e.g. 0.4f for
         * 40%.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizeKb = (int) Math.min(Integer.MAX_VALUE, (long) (percent * Runtime.getRuntime().maxMemory() / 1024));
        }
    }
}
