package com.solvavex.solitaire.worldtour.ui.adapter;

/**
 * Tag of a view placed over a slice. x and y are fractions of the slice's width and height, and
 * adapterIndex is the view's position in its adapter.
 */
public class RelativePositionedViewHolder {
    int adapterIndex;
    private float x;
    private float y;

    public int getAdapterIndex() {
        return adapterIndex;
    }

    public void setAdapterIndex(int adapterIndex) {
        this.adapterIndex = adapterIndex;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "index " + adapterIndex + " x " + x + " y " + y;
    }
}
