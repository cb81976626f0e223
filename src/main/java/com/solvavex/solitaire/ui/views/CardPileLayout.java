/*
 * Stacks card views in one vertical column, each shifted down from the one before, with an
 * optional background view kept as child 0 underneath. onMeasure works out each child's downward
 * gap and stores it in that child's LayoutParams. onLayout then sums those stored gaps to place
 * the children, so layout depends on a measure pass having run first. Cards arrive through
 * setCardContainer and the Otto event subscriptions; missing views are built through the
 * CardViewManager and appended as children. BackgroundCardView reads the glow flag and paint from
 * here when it draws.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solvavex.build.Config;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.events.CardAddedEvent;
import com.solvavex.solitaire.game.events.CardRemovedEvent;
import com.solvavex.solitaire.game.events.InvalidateEvent;
import com.solvavex.solitaire.ui.gameboard.CardViewManager;
import com.squareup.otto.Subscribe;

public class CardPileLayout extends ViewGroup {
	/**
	 * These are fractions of a card's measured height. The default picks the landscape value,
	 * 0.1875, so a 160-pixel card gets a 30-pixel gap.
	 */
	public static final float DEFAULT_CHILD_OFFSET_PERCENT_PORTRAIT = 0.125f;
	public static final float DEFAULT_CHILD_OFFSET_PERCENT_LANDSCAPE = 0.1875f;
	public static final float DEFAULT_CHILD_OFFSET_PERCENT = DEFAULT_CHILD_OFFSET_PERCENT_LANDSCAPE;

	/**
	 * When set, the background is always child 0, and measure and layout skip it by starting at
	 * index 1.
	 */
	protected View backgroundView;
	protected boolean layoutDone = false;

	/**
	 * Base gap between cards in pixels, taken from the childrenOffset attribute or 20 by default.
	 * A value of 0 makes the pile show only its top card.
	 */
	private float childrenOffset = 20.0f;
	/**
	 * Fraction of card height used as the face-up gap. It stays 0, which turns percentage mode
	 * off, unless init detects a tablet.
	 */
	private float childrenOffsetPercent = 0;
	private int contentWidth;
	private int contentHeight;
	/**
	 * Specs from the last onMeasure call, replayed by forceLayoutRefresh; both are 0 until the
	 * first measure.
	 */
	private int lastWidthSpec;
	private int lastHeightSpec;
	private CardContainer cardContainer;
	private CardViewManager cardViewManager;
	/**
	 * Top position where a card added next would sit, padding and the gap after the current last
	 * card included; it is recomputed on each measure.
	 */
	private int nextChildTop = 0;
	private boolean glow;
	private Paint glowPaint;

	public CardPileLayout(Context context) {
		super(context);
		
		init(context);
	}
	
	public CardPileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Load attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CardPileLayout, 0, 0);
		// The TypedArray is recycled in finally so that it is released even if reading the
		// dimension throws.
		try {
			childrenOffset = a.getDimension(R.styleable.CardPileLayout_childrenOffset, 20.0f);
		} finally {
			a.recycle();
		}
		
		init(context);
	}
	
	private void setChildOffsetPercent (float percent) {
		childrenOffsetPercent = percent;
	}
	
	
	private void init(Context context) {
		glow = false;
		glowPaint = new Paint();
		// This color has zero alpha bits, so the setAlpha call after it supplies the translucency;
		// reversing the two calls would leave the paint fully transparent.
		glowPaint.setColor(0x0099CC);
		glowPaint.setAlpha(100);
	
		// Face-up gaps switch to a share of card height only when Config.isUiTablet reports a
		// tablet.
		if (Config.isUiTablet(context)) {
			setChildOffsetPercent(DEFAULT_CHILD_OFFSET_PERCENT);
		}
	}

	public void setGlow(boolean glow) {
		// Only the flag is stored and no redraw is requested here, so the glow appears on a card's
		// next draw.
		this.glow = glow;
	}
	
	public void setBackgroundView(View backgroundView) {
		// Removing the old background first keeps exactly one background view at index 0.
		if (this.backgroundView != null) {
			removeView(this.backgroundView);
		}
		this.backgroundView = backgroundView;
		this.backgroundView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(backgroundView, 0);
	}
	
	public float getChildrenOffset() {
		return childrenOffset;
	}

	public void setChildrenOffset(float childrenOffset) {
		this.childrenOffset = childrenOffset;
	}

	public void setCardViewManager(CardViewManager cardViewManager) {
		this.cardViewManager = cardViewManager;
	}

	public CardContainer getCardContainer() {
		return cardContainer;
	}

	public void setCardContainer(CardContainer cardContainer) {
		// Any card without a view is built by cardViewManager, so setCardViewManager must be
		// called before this. Registering on the container's event bus, when it has one, delivers
		// the @Subscribe events below.
		this.cardContainer = cardContainer;
		
		cardContainer.setView(this);
		for (Card card : cardContainer.getAllCards()) {
			addCard(card);
		}
		
		if (cardContainer.getEventBus() != null) {
			cardContainer.getEventBus().register(this);
		}
	}
	
	@Subscribe
	public void onCardAdded(CardAddedEvent event) {
		// Otto calls these handlers on the container's bus once setCardContainer has registered
		// this layout.
		addCard(event.card);
	}
	
	@Subscribe
	public void onCardRemoved(CardRemovedEvent event) {
		removeView(event.card.getCardView());
	}
	
	@Subscribe
	public void onContainerInvalidated(InvalidateEvent event) {
		// Each addCard detaches and re-appends its view, so after this the children follow the
		// container's card order behind the background.
		for (Card card : cardContainer.getAllCards()) {
			addCard(card);
		}
	}

	private void addCard(Card card) {
		if (card.getCardView() == null) {
			cardViewManager.buildViewForCard(card);
		}

		// A view can have only one parent, so detaching it first lets addView succeed when the
		// card moves here from another pile.
		card.getCardView().removeFromParent();
		addView(card.getCardView());
	}
	
	public int getNextChildTop() {
		return nextChildTop;
	}

	public boolean isLayoutDone() {
		return layoutDone;
	}
	
	public void forceLayoutRefresh() {
		// Measure and layout run at once with the last stored specs, so child positions and
		// nextChildTop are current before the normal pass that requestLayout schedules.
		onMeasure(lastWidthSpec, lastHeightSpec);
		onLayout(true, 0, 0, 0, 0);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// store specs for later
		lastWidthSpec = widthMeasureSpec;
		lastHeightSpec = heightMeasureSpec;
		
		// determine layout modes based on incoming specs
		int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

		// determine size based on padding
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		// determine inner widths and heights, before we take padding away
		int innerWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		// Padding is removed so that children measure against the inner area only.
		int innerHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		int widthSpec = MeasureSpec.makeMeasureSpec(innerWidth, widthMeasureMode);
		// Children get the inner width with the parent's mode but, by default, an unspecified
		// height, so each card reports its full natural height.
		int heightSpec = MeasureSpec.makeMeasureSpec(innerHeight, childHeightModeUnspecified(heightMeasureSpec));

		// this will be the total measured height of the contents we find
		contentHeight = 0;
		contentWidth = 0;

		int childCount = getChildCount();
		int startIndex = 0;

		// handle background view if present as part of the list
		if (backgroundView != null) {
			// The background counts toward the content size but adds no gap to the card stack.
			backgroundView.measure(widthSpec, heightSpec);
			contentWidth = Math.max(contentWidth, backgroundView.getMeasuredWidth());
			contentHeight = Math.max(contentHeight, backgroundView.getMeasuredHeight());
			startIndex = 1;
		}

		// if childrenOffset is 0, override linear layout mode with explicit layout
		// as only the last one will be stacked
		if (childrenOffset == 0.0f) {
			// With a zero gap only the last child is measured and placed. With no children this
			// gives -1; getChildAt returns null for that index and the null check skips it.
			startIndex = childCount - 1;
		}

		nextChildTop = 0; // use this to track where the next card should go
		
		View prevChild = null;
		for (int i = startIndex; i < childCount; i++) {
			View child = getChildAt(i);
			if (child != null && child.getVisibility() != GONE) {
				child.measure(widthSpec, heightSpec);

				LayoutParams lp = (LayoutParams) child.getLayoutParams();

				// determine offset 
				if (prevChild != null) {
					// With childrenOffset 20, the gap below a face-down card is 4 and below a
					// face-up card 8, or the set share of the new child's height in percentage
					// mode. A view that is not a card gives the full 20.
					if (prevChild instanceof PlayingCardView) {
						// handle face down cards with a different offset
						if (((PlayingCardView)prevChild).isFaceDown()) {
							lp.offset = childrenOffset * 0.2f;
						} else if (hasPercentageOffset()) {
							lp.offset = childrenOffsetPercent * child.getMeasuredHeight();
						} else {
							lp.offset = childrenOffset * 0.4f;
						}
					} else {
						lp.offset = childrenOffset;
					}
				}  else {
					// first card only gets padding as its offset
					lp.offset = getPaddingTop();
				}
				// For example, with paddingTop 5 and the default gap, a first card, a face-down
				// card and a face-up card get tops 5, 9 and 17.
				nextChildTop = (int) (nextChildTop + lp.offset);

				// max width = widest of all cards, max height = offset sum plus the final card
				contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
				contentHeight = Math.max(contentHeight, nextChildTop + child.getMeasuredHeight());

				// next card's offset is based on the current card
				prevChild = child;
			}
		}
		
		// reserve the offset that would follow the last card
		if (prevChild != null) {
			// The same rules as in the loop are applied to the last card so that getNextChildTop
			// points below it; in percentage mode the last card's own height sets this gap.
			if (prevChild instanceof PlayingCardView) {
				if (((PlayingCardView)prevChild).isFaceDown()) {
					nextChildTop = (int) (nextChildTop + (childrenOffset * 0.2f));
				} else if (hasPercentageOffset()) {
					nextChildTop = (int) (nextChildTop + (childrenOffsetPercent * prevChild.getMeasuredHeight()));
				} else {
					nextChildTop = (int) (nextChildTop + (childrenOffset * 0.4f));
				}
			} else {
				nextChildTop = (int) (nextChildTop + childrenOffset);
			}
		}
		
		// pad for the final card (bottom)
		contentWidth += getPaddingLeft() + getPaddingRight();
		contentHeight += getPaddingTop() + getPaddingBottom();

		// but don't make us smaller than our minimum sizes
		contentWidth = Math.max(contentWidth, getSuggestedMinimumWidth());
		contentHeight = Math.max(contentHeight, getSuggestedMinimumHeight());

		// report the measured size
		setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
	}

	private boolean hasPercentageOffset() {
		// Percentage mode needs both a positive base gap and a positive fraction, so a zero base
		// gap keeps the top-card-only mode.
		return (childrenOffset > 0 && childrenOffsetPercent > 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		// Tops accumulate the gaps stored during measure, so the first child sits at paddingTop.
		int current_child_top = 0;
		int startIndex = 0;

		// handle background view if present as part of the list
		if (backgroundView != null) {
			// The background starts at the padding corner, and its right edge is pulled in by
			// paddingRight, the same as each card's.
			backgroundView.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + backgroundView.getMeasuredWidth() - getPaddingRight(), getPaddingTop() + backgroundView.getMeasuredHeight());
			startIndex = 1;
		}

		// if childrenOffset is 0, override linear layout mode with explicit layout
		// as only the last one will be stacked
		if (childrenOffset == 0.0f) {
			startIndex = childCount - 1;
		}

		for (int i = startIndex; i < childCount; i++) {
			View child = getChildAt(i);
			if (child != null && child.getVisibility() != GONE) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();

				// place the card
				int current_child_left = getPaddingLeft();
				current_child_top = (int) (current_child_top + lp.offset);
				child.layout(current_child_left, current_child_top, current_child_left + child.getMeasuredWidth() - getPaddingRight(), current_child_top + child.getMeasuredHeight());
			}
		}
		
		// Records that at least one layout pass has run; isLayoutDone reads it.
		layoutDone = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	/**
	 * These overrides give every child this class's LayoutParams, which onMeasure and onLayout
	 * cast in order to store and read the offset.
	 */
	@Override
	protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
	
	@Override
	public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}
	
	public boolean isGlow() {
		return glow;
	}

	public Paint getGlowPaint() {
		return glowPaint;
	}

	/**
	 * The incoming spec is ignored and UNSPECIFIED is always returned; subclasses can override
	 * this to pick another mode.
	 */
	protected int childHeightModeUnspecified(int heightMeasureSpec) {
		return MeasureSpec.UNSPECIFIED;
	}

	/**
	 * Adds offset, the gap above the child, which onMeasure writes and onLayout reads.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public float offset;
		
	    public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
		}
	    
        public LayoutParams(int width, int height) {
		    super(width, height);
		}
		
		public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }

	}
}
