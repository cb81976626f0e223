package com.solvavex.solitaire.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

import net.zenvevik.android.utils.Logger;

/**
 * Typefaces loaded from the app's assets by file name, each loaded once and kept.
 */
public class Typefaces {

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    /**
     * The typeface of the asset file name, or null when it can't be loaded.
     */
    public static Typeface get(Context c, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Logger.e("Could not get typeface '" + assetPath + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
