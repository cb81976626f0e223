/*
 * Maps the device screen width to a resource category string such as "w720", picking the smallest
 * listed width at or above the scaled screen width. Tablets in landscape use the longer screen
 * side. The width is first scaled by the percentage from SCALE_DOWN_FACTOR.
 */
package com.solvavex.solitaire.worldtour;

import android.content.Context;

import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;

public class ResolutionCategory {


    public static final IntegerDimension SCALE_DOWN_FACTOR = new IntegerDimension(
            DimensionDef.DimensionId.world_tour, DimensionDef.IntegerKey.resolutionDownScalePercent);

    /**
     * Must stay sorted ascending, because the downward scan in getCategory(Context) relies on it.
     */
    public static final int[] AVAILABLE_WIDTHS = {
            480, 540, 640, 720, 768, 800, 960, 1024, 1136, 1280, 1536, 1600, 1920
    };

    /**
     * Clamps pos into the array, so a position past the end maps to w1920 and a negative one to
     * w480.
     */
    private static String getCategory(int pos) {

        if (pos < 0) {
            pos = 0;
        }
        if (pos >= AVAILABLE_WIDTHS.length) {
            pos = AVAILABLE_WIDTHS.length - 1;
        }

        return "w" + AVAILABLE_WIDTHS[pos];
    }

    public static String getCategory(final Context context) {
        // get the actual screen width
        if (null == context) {
            // Without a context the category falls back to w720.
            return "w" + 720;
        }

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;

        if (Config.isUiTablet(context) &&
                (Config.isUiTabletOrientation(context) || Config.isUiTabletOrientationOverride(context))) {
            if (Utils.isLandscape(context)) {
                width = Math.max(width, height);
            }
        }

        int pos = 0;
        // The compound assignment truncates back to int: 1080 at 75 percent becomes 810.
        width *= SCALE_DOWN_FACTOR.get() / 100f;

        // Finds the largest listed width strictly below the scaled width and takes the next one
        // up. For 810, 800 at index 5 matches, so pos is 6 and the result is w960. An exact 720
        // yields w720, anything at or below 480 keeps pos 0 (w480), and above 1920 gives pos 13,
        // clamped to w1920.
        for (int i = AVAILABLE_WIDTHS.length - 1; i >= 0; i--) {
            if (AVAILABLE_WIDTHS[i] < width) {
                pos = i + 1;
                break;
            }
        }
        return getCategory(pos);
    }

}
