package com.solvavex.bitmap.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.worldtour.event.EndPrefetch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.zenvevik.android.utils.Logger;

/**
 * Decodes images scaled down to about the requested size and keeps them in an ImageCache. An
 * image is named by a file path (String) or a drawable resource id (Integer); its cache key is
 * that value as text.
 */
public class ImageResizer {

    private final Resources resources;
    protected int imageWidth;
    protected int imageHeight;
    private ImageCache imageCache;
    private int loadingImageResId;
    private final Set<AsyncTask<?, ?, ?>> prefetchTasks = new HashSet<>();
    // The image each view is waiting for, so a recycled view shows only its latest request.
    private final Map<ImageView, String> pendingViews = new WeakHashMap<>();

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        this.resources = context.getResources();
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * The drawable a view shows while its image is decoded.
     */
    public void setLoadingImage(int resId) {
        loadingImageResId = resId;
    }

    /**
     * Gives this resizer a cache made from the params. The cache belongs to this resizer.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public boolean hasImageInCache(Object data) {
        return imageCache != null && imageCache.getBitmapFromMemCache(getKey(data)) != null;
    }

    /**
     * Shows the image in the view: at once when cached, else the loading image until it is
     * decoded in the background.
     */
    public void loadImage(Object data, final ImageView imageView) {
        final String key = getKey(data);
        Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
        if (bitmap != null) {
            pendingViews.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (loadingImageResId != 0) {
            imageView.setImageResource(loadingImageResId);
        }
        pendingViews.put(imageView, key);
        final Object item = data;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodeAndCache(item);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null && key.equals(pendingViews.get(imageView))) {
                    pendingViews.remove(imageView);
                    imageView.setImageBitmap(result);
                }
            }
        }.execute();
    }

    /**
     * Decodes and caches the given images in the background, skipping those already cached,
     * then posts an EndPrefetch on the global event bus from the main thread. Nulls are skipped
     * and arrays are read item by item. EndPrefetch is posted even when there was nothing to do.
     */
    public void prefetchData(Object... params) {
        final List<Object> items = new ArrayList<>();
        addItems(items, params);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                for (Object item : items) {
                    if (isCancelled()) {
                        break;
                    }
                    if (!hasImageInCache(item)) {
                        Bitmap bitmap = decode(item);
                        synchronized (ImageResizer.this) {
                            if (bitmap != null && imageCache != null && !isCancelled()) {
                                imageCache.addBitmapToCache(getKey(item), bitmap);
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                prefetchTasks.remove(this);
                Logger.d("prefetched", items.size(), "images");
                GlobalEventBus.get().post(new EndPrefetch(ImageResizer.this));
            }

            @Override
            protected void onCancelled(Void unused) {
                prefetchTasks.remove(this);
            }
        };
        prefetchTasks.add(task);
        task.execute();
    }

    /**
     * Stops any prefetch still running, so it neither caches more nor posts EndPrefetch, and
     * empties the cache.
     */
    public void clearCache() {
        synchronized (this) {
            for (AsyncTask<?, ?, ?> task : prefetchTasks) {
                task.cancel(false);
            }
            prefetchTasks.clear();
            clearCacheInternal();
        }
    }

    /**
     * Empties the cache.
     */
    public void clearCacheInternal() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    private static void addItems(List<Object> items, Object[] params) {
        if (params == null) {
            return;
        }
        for (Object param : params) {
            if (param instanceof Object[]) {
                addItems(items, (Object[]) param);
            } else if (param != null) {
                items.add(param);
            }
        }
    }

    private static String getKey(Object data) {
        return String.valueOf(data);
    }

    private Bitmap decodeAndCache(Object data) {
        Bitmap bitmap = decode(data);
        if (bitmap != null && imageCache != null) {
            imageCache.addBitmapToCache(getKey(data), bitmap);
        }
        return bitmap;
    }

    private Bitmap decode(Object data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(data, options);
        options.inSampleSize = calculateInSampleSize(options, imageWidth, imageHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(data, options);
        if (bitmap == null) {
            Logger.e("could not decode", data);
        }
        return bitmap;
    }

    private Bitmap decode(Object data, BitmapFactory.Options options) {
        if (data instanceof Integer) {
            return BitmapFactory.decodeResource(resources, (Integer) data, options);
        }
        return BitmapFactory.decodeFile(data.toString(), options);
    }

    /**
     * The largest power of two that keeps both sides at least as big as requested.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
