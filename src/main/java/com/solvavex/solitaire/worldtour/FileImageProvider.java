/*
 * Sets up an image cache and a resizer for an activity, and ties an event-bus subscription to that
 * activity's lifecycle. The constructor runs init, which builds cache params in the "provider1"
 * directory with a memory-cache percent of 0.4 and registers this object on the global Otto bus.
 * It also adds a lifecycle observer that unregisters the object on ON_DESTROY. Finally init
 * creates an ImageResizer sized w by h with a logo placeholder and attaches the cache through the
 * activity's fragment manager.
 */
package com.solvavex.solitaire.worldtour;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.async.SimpleTask;
import com.solvavex.bitmap.util.ImageCache;
import com.solvavex.bitmap.util.ImageResizer;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.worldtour.event.StartPrefetch;
import com.squareup.otto.Subscribe;

import net.zenvevik.android.utils.Logger;

public class FileImageProvider {

    private static final String IMAGE_CACHE_DIR = "provider";

    public FileImageProvider(FragmentActivity activity, int w, int h) {
        init(activity, w, h);
    }

    protected void init(FragmentActivity activity, int w, int h) {
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(activity, IMAGE_CACHE_DIR+"1");
        cacheParams.setMemCacheSizePercent(0.4f);

        // Must stay paired with the ON_DESTROY unregister below, or the bus would keep this
        // provider, and through it the activity, reachable after destruction.
        GlobalEventBus.get().register(this);
        activity.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    GlobalEventBus.get().unregister(FileImageProvider.this);
                    // The observer removes itself inside its own callback, so the cleanup runs
                    // only once.
                    source.getLifecycle().removeObserver(this);
                }
            }
        });

        ImageResizer mImageWorker = new ImageResizer(activity, w, h);
        mImageWorker.setLoadingImage(R.drawable.sa_logo);
        mImageWorker.addImageCache(activity.getSupportFragmentManager(), cacheParams);
    }

    /**
     * Otto calls this for each StartPrefetch posted while this object is registered.
     */
    @Subscribe
    public void onPrefetch(StartPrefetch event) {

    }

    protected void loadBitmaps() {

        new SimpleTask(new Runnable() {
            @Override
            public void run() {

            }
        }) {
            @Override
            protected void onPostExecute(Void aVoid) {
                // Logged when the task reaches onPostExecute after the runnable.
                Logger.d("finished loading");
            }
        }.execute();
    }

}
