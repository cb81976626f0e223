package com.solvavex.solitaire.worldtour.ui.adapter;

/**
 * An item of a SegmentedAdapter whose content (an image) may or may not be loaded yet.
 */
public interface LoadableItem {

    boolean isLoaded();

    void setLoaded(boolean loaded);
}
