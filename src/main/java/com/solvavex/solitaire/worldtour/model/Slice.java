package com.solvavex.solitaire.worldtour.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solvavex.solitaire.worldtour.ui.adapter.LoadableItem;

import java.io.IOException;
import java.io.InputStream;

/**
 * One image of the world-tour map (one zone of a country) with the cities drawn on it. Subclasses
 * say where the image comes from.
 */
public abstract class Slice implements LoadableItem {
    private CityInfo[] cities;
    private int userLevel;
    private int index;
    private boolean loaded;
    private int resWidth;
    private int resHeight;

    public abstract InputStream getInputStream(Context context) throws IOException;

    public abstract Uri getUri(Context context);

    /**
     * The key the image is cached and prefetched under.
     */
    public abstract Object getCacheKey();

    /**
     * Reads the image's size into options (inJustDecodeBounds); false when it can't be read.
     */
    public abstract boolean decodeBounds(BitmapFactory.Options options, Context context);

    public CityInfo[] getCities() {
        return cities;
    }

    public void setCities(CityInfo[] cities) {
        this.cities = cities;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    /**
     * The slice's position in the map list.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Size of the decoded image, in pixels.
     */
    public void setResWidth(int resWidth) {
        this.resWidth = resWidth;
    }

    public void setResHeight(int resHeight) {
        this.resHeight = resHeight;
    }
}
