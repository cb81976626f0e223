package net.zenvevik.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row (or, with android:orientation="vertical", a column) that shares its space among the
 * children by their layout_weight. Both attributes are the ones LinearLayout reads, so the layout
 * is LinearLayout's.
 */
public class SplitLayout extends LinearLayout {

    public SplitLayout(Context context) {
        super(context);
    }

    public SplitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {

        /**
         * A width of 0 with a weight gives the child its share of the row.
         */
        public LayoutParams(int width, int height, float weight) {
            super(width, height, weight);
        }
    }
}
