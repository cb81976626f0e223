/*
 * Sizes a slice view and its image view from the slice drawable's decoded bounds, and formats byte
 * counts as megabytes.
 */
package com.solvavex.solitaire.worldtour;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvavex.solitaire.worldtour.model.Slice;
import com.solvavex.solitaire.worldtour.ui.view.slice.SliceView;

public class ImageUtils {
    public static final String TAG = "ImageUtils";


    /**
     * Decodes bounds only, so no bitmap is allocated. If the slice cannot decode them, nothing is
     * changed. Otherwise the size is stored on the slice, and both views get width widthApply with
     * a height that keeps the aspect ratio: a 1000x400 image at width 720 gets (int)(400 * 0.72) =
     * 288.
     */
    public static void applyLayoutParams(ImageView msg, SliceView view, Slice slice, int widthApply) {
        int width;
        int height;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        if (!slice.decodeBounds(options, msg.getContext())) {
            return;
        }

        Log.d(TAG, "decoded w = "
                + options.outWidth + " h = " +
                options.outHeight);

        height = options.outHeight;
        width = options.outWidth;

        // store decoded size for slice
        slice.setResHeight(height);
        slice.setResWidth(width);

        // Both casts require the two views to sit in RelativeLayout parents.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        // TODO: how to set width as scale aspect-fill or don't scale x cross the bounds of the screen?
        layoutParams.width = widthApply;
        layoutParams.height = (int) (height * (widthApply / (float) width));

        view.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams imgLayouts = (RelativeLayout.LayoutParams) msg.getLayoutParams();

        imgLayouts.width = layoutParams.width;
        imgLayouts.height = layoutParams.height;
        msg.setLayoutParams(imgLayouts);
    }

    /**
     * Divides by 1024 twice, so 3145728 bytes prints as "3.0 MB". String.format uses the default
     * locale, so the decimal mark may be a comma.
     */
    public static String formatMemoryText(long bitmapMem) {
        return String.format("%.1f MB", bitmapMem * 1.f / 1024 / 1024);
    }
}
