/*
 * Sizes a card image so that it keeps a fixed width-to-height ratio, two thirds by default, within
 * whatever the parent's measure specs allow. When its parent is a CardPileLayout with glow
 * switched on, it also draws a translucent rounded glow over itself.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BackgroundCardView extends ImageView {
	/**
	 * This is width divided by height, so 0.6666667 makes a 100-pixel-wide card 150 pixels tall.
	 */
	private float cardSizeRatio = 0.6666667f;

	public BackgroundCardView(Context context, int backgroundImage) {
		super(context);
		setImageResource(backgroundImage);

		init();
	}

	public BackgroundCardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
	}

	public void setCardSizeRatio(float cardSizeRatio) {
		this.cardSizeRatio = cardSizeRatio;
	}

	public float getCardSizeRatio() {
		return cardSizeRatio;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int cardWidth;
		int cardHeight;

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Used only when the parent sets no width limit; if the height is unspecified too, it
		// becomes 60 / 0.6666667, about 90.
		final int MIN_WIDTH = 60;
		switch (widthSpecMode) {
		case MeasureSpec.UNSPECIFIED:
			cardWidth = MIN_WIDTH;
			break;
		case MeasureSpec.EXACTLY:
		case MeasureSpec.AT_MOST:
		default:
			cardWidth = widthSpecSize;
			break;
		}

		switch (heightSpecMode) {
		case MeasureSpec.EXACTLY:
			cardHeight = heightSpecSize;
			// An exact height drives the width, so a height of 150 gives a width of 100; under
			// AT_MOST that width is capped by the width limit.
			switch (widthSpecMode) {
			case MeasureSpec.UNSPECIFIED:
				cardWidth = (int)(heightSpecSize * getCardSizeRatio());
				break;
			case MeasureSpec.AT_MOST:
				cardWidth = Math.min((int)(heightSpecSize * getCardSizeRatio()), widthSpecSize);
				break;
			default:
				break;
			}
			break;
		case MeasureSpec.AT_MOST:
			switch (widthSpecMode) {
			case MeasureSpec.EXACTLY:
				// An exact width of 120 asks for a height of 180, which is then cut to the height
				// bound, for example 150.
				cardHeight = Math.min((int)(widthSpecSize / getCardSizeRatio()), heightSpecSize);
				break;
			case MeasureSpec.AT_MOST:
				// Both bounded: the height comes from the full width, e.g. 120 gives about 180,
				// capped by the available height. The width is then refit from that height, and
				// the height is recomputed from the width if that refit overshoots.
				cardHeight = Math.min((int)((float)widthSpecSize / getCardSizeRatio()), heightSpecSize);
				int fittedWidth = (int)(cardHeight * getCardSizeRatio());
				if (fittedWidth > widthSpecSize) {
					cardHeight = Math.min((int)((float)widthSpecSize / getCardSizeRatio()), heightSpecSize);
				} else {
					cardWidth = fittedWidth;
				}
				break;
			case MeasureSpec.UNSPECIFIED:
				// width follows the available height
				cardHeight = heightSpecSize;
				cardWidth = (int)(heightSpecSize * getCardSizeRatio());
				break;
			default:
				// Reached only for a mode outside the three MeasureSpec modes.
				cardHeight = 0;
				break;
			}
			break;
		case MeasureSpec.UNSPECIFIED:
			cardHeight = (int)(cardWidth / getCardSizeRatio());
			break;
		default:
			cardHeight = 0;
			break;
		}

		setMeasuredDimension(cardWidth, cardHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw glow if enabled
		if (getParent() instanceof CardPileLayout && ((CardPileLayout)getParent()).isGlow()) {
			// Covers the canvas clip bounds with 3-pixel corner radii, using the paint owned by
			// the parent.
			canvas.drawRoundRect(new RectF(canvas.getClipBounds()), 3f, 3f, ((CardPileLayout)getParent()).getGlowPaint());
		}
	}
}
