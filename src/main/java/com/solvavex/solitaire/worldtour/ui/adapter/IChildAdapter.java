package com.solvavex.solitaire.worldtour.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter of a layer drawn over the slices of a MultiLayerListView. Each slice shows the child
 * items from getStartIndex to getEndIndex (both included) of its slice index.
 */
public interface IChildAdapter {

    int getStartIndex(int sliceIndex);

    int getEndIndex(int sliceIndex);

    View getView(int position, View convertView, ViewGroup parent);
}
