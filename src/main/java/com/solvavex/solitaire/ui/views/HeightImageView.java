/*
 * ImageView that measures itself as a square, sized by its height.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HeightImageView extends ImageView {
    public HeightImageView(Context context) {
        super(context);
    }

    public HeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is passed for both dimensions, so the parent's width constraint is
        // ignored; for example, an exact 48px height yields a 48x48 view whatever width the layout
        // asks for.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
