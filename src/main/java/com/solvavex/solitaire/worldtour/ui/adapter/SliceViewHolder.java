package com.solvavex.solitaire.worldtour.ui.adapter;

import android.widget.ImageView;

import com.solvavex.solitaire.worldtour.model.CloudProperty;
import com.solvavex.solitaire.worldtour.ui.view.slice.SliceView;

/**
 * Tag of a wt_zone row: its image, its SliceView and the cloud it carries, if any.
 */
public class SliceViewHolder extends RelativePositionedViewHolder {
    public ImageView img;
    public SliceView sliceView;
    private CloudProperty cloudProperty;

    public void setCloudProperty(CloudProperty cloudProperty) {
        this.cloudProperty = cloudProperty;
    }
}
