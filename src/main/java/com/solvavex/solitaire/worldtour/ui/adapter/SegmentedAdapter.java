/*
 * Base for adapters that expose top and bottom loaded positions; getItem returns null unless
 * overridden.
 */
package com.solvavex.solitaire.worldtour.ui.adapter;

import android.widget.BaseAdapter;

public abstract class SegmentedAdapter extends BaseAdapter {

    public abstract  int getBottomLoadedIndex();

    @Override
    public LoadableItem getItem(int i) {
        return null;
    }

    public abstract  int getTopLoadedIndex();
}
