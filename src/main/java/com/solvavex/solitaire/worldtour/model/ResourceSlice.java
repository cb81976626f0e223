/*
 * Slice backed by a drawable packaged with the app. Its stream is opened from an android.resource
 * URI built from the drawable name, and its cache key is the resource id.
 */
package com.solvavex.solitaire.worldtour.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ResourceSlice extends Slice {
    private static final String TAG = "ResourceSlice";
    public static final float SCALE_FACTOR = 0.64f;
    int resId;
    String name;

    public int getResId() {
        return resId;
    }

    public ResourceSlice(String name) {
        this.name = name;
    }
    public ResourceSlice(int resId) {
        this.resId = resId;
    }

    public ResourceSlice(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }

    @Override
    public InputStream getInputStream(Context context) throws IOException {
        Uri uri = getUri(context);
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public Uri getUri(Context context) {
        // Depends on name, so the URI needs a slice built with a name.
        return Uri.parse("android.resource://" + context.getPackageName() + "/drawable/" + name);
    }

    @Override
    public Object getCacheKey() {
        // Returns the boxed int resId. The name-only constructor leaves resId at 0, so such slices
        // have key 0.
        return getResId();
    }

    @Override
    public boolean decodeBounds(BitmapFactory.Options options, Context context) {
        InputStream is = null;
        // Opens the drawable stream and lets decodeStream fill the options according to the
        // caller's flags. The finally block closes the stream whether or not decoding succeeds,
        // and close errors are ignored. false is returned only on an IOException.
        try {
            is = getInputStream(context);
            BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }
}
