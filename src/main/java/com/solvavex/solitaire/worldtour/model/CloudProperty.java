/*
 * Pairs a text with a top and a bottom adapter index. setIndexes returns the same object so the
 * indexes can be set while building; both stay 0 until it is called.
 */
package com.solvavex.solitaire.worldtour.model;

public class CloudProperty {
    int adapterIndexTop;
    int adapterIndexBottom;
    String text;

    public CloudProperty(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public CloudProperty setIndexes(int adapterIndexTop, int adapterIndexBottom) {
        this.adapterIndexBottom = adapterIndexBottom;
        this.adapterIndexTop = adapterIndexTop;
        return this;
    }

    public int getAdapterIndexTop() {
        return adapterIndexTop;
    }

    public int getAdapterIndexBottom() {
        return adapterIndexBottom;
    }
}
