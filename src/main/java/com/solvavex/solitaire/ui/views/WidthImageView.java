/*
 * ImageView that ignores the height spec from its parent during measuring, so only the parent's
 * width constraint limits the view in both directions.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WidthImageView extends ImageView {
	public WidthImageView(Context context) {
		super(context);
	}

	public WidthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WidthImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// the width spec is used for both dimensions
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
