// Stand-in for ironSource's ISBannerSize: a banner's size in dp.
package com.ironsource.mediationsdk;

/**
 * Unlike ironSource's class, this stub offers only BANNER, and it has no getters for width, height
 * or description.
 */
public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize("BANNER", 320, 50);

    private final String description;
    private final int width;
    private final int height;

    private ISBannerSize(String description, int width, int height) {
        this.description = description;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return description + " " + width + "x" + height;
    }
}
