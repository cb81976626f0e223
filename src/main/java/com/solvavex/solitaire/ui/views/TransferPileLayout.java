/*
 * Lays out a card pile like CardPileLayout, except that childHeightModeUnspecified returns
 * MeasureSpec.EXACTLY whenever the parent is a FrameLayout.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TransferPileLayout extends CardPileLayout {

	public TransferPileLayout(Context context) {
		super(context);
	}

	public TransferPileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected int childHeightModeUnspecified(int heightSize) {
		if (getParent() != null && getParent() instanceof FrameLayout) {
			return MeasureSpec.EXACTLY;
		}
		return super.childHeightModeUnspecified(heightSize);
	}
}
