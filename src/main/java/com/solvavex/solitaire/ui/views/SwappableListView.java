/*
 * Extends ListView to draw bitmap copies of rows on top of the list, so two rows can be seen
 * trading places before the adapter swaps the data behind them. startSwapAnimation hides the two
 * real rows and adds a SwapItem for each to mSwapList. dispatchDraw paints those items every
 * frame, and the animator's callbacks move them, then restore the rows and clear them. While
 * mCellIsMobile is set, touch moves drag the shared swapItem, scroll the list near its edges, and
 * swap the rows on release. getScrollDistanceToIndex and registerOnLayout help callers scroll to a
 * row once layout has run.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.solvavex.solitaire.ui.anim.AnimationHelper;
import com.solvavex.solitaire.ui.anim.BaseAnimator;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.android.utils.Logger;

/**
 * List view that can swap two of its items with an animation and drag a hovering item.
 */

public class SwappableListView extends ListView{
	/**
	 * Edge auto-scroll step before scaling; init divides it by screen density to get
	 * mSmoothScrollAmountAtEdge.
	 */
	private final int SMOOTH_SCROLL_AMOUNT_AT_EDGE = 15;

	/**
	 * Y of the latest move for the active pointer; touchEventsEnded maps it to the row under the
	 * finger at release.
	 */
	private int mLastEventY = -1;

	/**
	 * Touch-down point; a move's drag distance is its Y minus mDownY.
	 */
	private int mDownY = -1;
	private int mDownX = -1;

	/**
	 * Extra offset added to the dragged overlay's top on each move; startSwapAnimation resets it
	 * to 0.
	 */
	private int mTotalOffset = 0;

	/**
	 * While true, drawChild hides the dragged row and move events drive the overlay;
	 * mIsMobileScrolling records that an edge scroll was started, so the idle scroll state can
	 * continue it.
	 */
	private boolean mCellIsMobile = false;
	private boolean mIsMobileScrolling = false;
	private int mSmoothScrollAmountAtEdge = 0;

	private final int INVALID_ID = -1;

	/**
	 * Adapter position of the dragged row, or INVALID_ID (-1), which matches the -1 that
	 * pointToPosition returns when no row is hit.
	 */
	private int mobileItemPosition = INVALID_ID;
	private final int INVALID_POINTER_ID = -1;
	/**
	 * Set on ACTION_DOWN; while it is INVALID_POINTER_ID, move events are ignored.
	 */
	private int mActivePointerId = INVALID_POINTER_ID;
	/**
	 * When set, the scroll listener ends the touch once the list comes to rest.
	 */
	private boolean mIsWaitingForScrollFinish = false;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	/**
	 * Row that drawChild dims to half alpha while a cell is mobile.
	 */
	private int highlightedItemPosition = INVALID_ID;

	/**
	 * Provides the AnimationHelper that drives swaps; without it startSwapAnimation does nothing
	 * and returns false.
	 */
	private BaseAnimator animator;
	private Runnable onItemsSwapped;

	boolean touchDragEnabled = false;
	boolean touchEnabled = true;
	/**
	 * Overlays being animated; dispatchDraw paints each one on top of the children.
	 */
	private List<SwapItem> mSwapList = new ArrayList<>();

	public SwappableListView(Context context) {
		super(context);
		init();
	}

	public SwappableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwappableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors. Example: at density 2.0, 15 / 2.0 = 7.5 is cast to a 7
	 * pixel step; at density 3.0 the step is 5.
	 */
	private void init() {
		setOnItemLongClickListener(onItemLongClickListener);
		setOnScrollListener(mScrollListener);

		float density = getContext().getResources().getDisplayMetrics().density;
		mSmoothScrollAmountAtEdge = (int)(SMOOTH_SCROLL_AMOUNT_AT_EDGE / density);
	}

	/**
	 * Callers such as the swap code rely on this cast, so the adapter set on the list must be a
	 * SwappableListAdapter or the cast throws ClassCastException.
	 */
	@Override public SwappableListAdapter getAdapter() {
		return (SwappableListAdapter)super.getAdapter();
	}

	// start section ------------ hover views ------------------------------------------

	/**
	 * Creates a SwapItem, a "hover cell" that is used to emulated view movement
	 *
	 * @param v - holds screen coordinates and views that will be needed to animate between
	 *             it's starting position and the location to which it needs to move.
	 * @return SwapItem - {@link SwapItem}
	 */
	private SwapItem getAndAddHoverView(View v) {
		int w = v.getWidth();
		int h = v.getHeight();
		int top = v.getTop();
		int left = v.getLeft();

		Bitmap b = getBitmapWithBorder(v);

		BitmapDrawable drawable = new BitmapDrawable(getResources(), b);

		// getLeft and getTop are relative to the list, so the overlay sits exactly over the row;
		// the current bounds are a separate copy, so moving them keeps the original rect as a
		// fixed base for offsets.
		Rect rect = new Rect(left, top, left + w, top + h);
		Rect bounds = new Rect(rect);
		drawable.setBounds(bounds);
		return new SwapItem(drawable, bounds, rect);
	}

	/** Copies the view passed to getAndAddHoverView into a bitmap
	 *  to re-draw it per animation frame. */
	private Bitmap getBitmapWithBorder(View v) {
		Bitmap bitmap = getBitmapFromView(v);
		Canvas can = new Canvas(bitmap);

		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		paint.setColor(Color.RED);

		can.drawBitmap(bitmap, 0, 0, null);

		return bitmap;
	}

	/**
	 * Creates a bitmap of the passed view.
	 * @param v - passed view as the view that will be animated
	 * @return bitmap
	 */
	private Bitmap getBitmapFromView(View v) {
		// createBitmap throws IllegalArgumentException for a zero width or height, so the view
		// must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);

		return bitmap;
	}

	/**
	 * Inclusive range of adapter positions that currently have child views.
	 */
	private boolean isPositionVisible(int location) {
		return location >= getFirstVisiblePosition() && location <= getLastVisiblePosition();
	}

	private View getViewAtPosition(int location) {
		// Children are indexed from the first visible position: with position 10 first, position
		// 12 is child 2; positions outside the visible range give a null child.
		int baseLocation = location - getFirstVisiblePosition();
		return getChildAt(baseLocation);
	}
	///end section ------------------------------------------------------------------------------------------------------

	///start section --------------- drawing and view animation -------------------------------------------------------

	@Override protected void dispatchDraw(Canvas canvas) {
		// The overlays are drawn after the children so they appear above the real rows.
		super.dispatchDraw(canvas);
		if (swapItem != null) {
			if (swapItem.getmHoverCell() != null) {
				swapItem.getmHoverCell().draw(canvas);
			}
		}
		if (mSwapList != null) {
			for (SwapItem swapItem : mSwapList) {
				if (swapItem.getmHoverCell() != null) {
					swapItem.getmHoverCell().draw(canvas);
				}
			}
		}
	}

	@Override protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// During a drag the dragged row is fully transparent, so only its overlay shows; other
		// rows keep whatever alpha they last had until the drag ends and every child is reset to
		// 1.
		if (mCellIsMobile) {
			if (isPositionVisible(mobileItemPosition) && child == getViewAtPosition(mobileItemPosition)) {
				child.setAlpha(0);
			} else if (isPositionVisible(highlightedItemPosition) && child == getViewAtPosition(highlightedItemPosition)) {
				child.setAlpha(0.5f);
			}
		} else {
			child.setAlpha(1);
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	public boolean isViewAtPositionVisible(int itemIndex) {
		// True only when the position currently has a child view.
		View v = getViewAtPosition(itemIndex);
		if (v != null) {
			return true;
		}
		return false;
	}

	public boolean isViewAtPositionFullyVisible(int itemIndex) {
		final View v = getViewAtPosition(itemIndex);
		// Compares the child's bottom, in list coordinates, with the list's bottom as given by
		// getBottom.
		if (v != null && getViewAtPosition(itemIndex).getBottom() <= getBottom()) {
			return true;
		}
		return false;
	}

	/**
	 * Starts animations by translating forward or backward two different views.
	 */
	public boolean startSwapAnimation(final int fromIndex, final int toIndex, final boolean swapOnFinish, final Runnable completeHandler) {
		// Returns true only when an animation starts; every early exit except a missing animator
		// runs completeHandler before returning false.
		Logger.d("start " + fromIndex + " to " + toIndex);
		if (animator == null) {
			Logger.d("no animator provided");
			return false;
		}

		if (fromIndex == toIndex) {
			Logger.d("no translate performed");
			if (completeHandler != null) {
				completeHandler.run();
			}
			return false;
		}

		mTotalOffset = 0;

		final View from = getViewAtPosition(fromIndex);
		if (from == null) {
			Logger.d("fromView null no translate performed");
			if (completeHandler != null) {
				completeHandler.run();
			}
			return false;
		}
		final SwapItem fromItem = getAndAddHoverView(from);

		final View to = getViewAtPosition(toIndex);
		if (to == null) {
			Logger.d("toView null no translate performed");
			if (completeHandler != null) {
				completeHandler.run();
			}
			return false;
		}
		final SwapItem toItem = getAndAddHoverView(to);
		// The real rows are hidden only after both snapshots are taken, so only the overlays are
		// seen moving; onFinished makes them visible again.
		to.setVisibility(INVISIBLE);
		from.setVisibility(INVISIBLE);

		registerSwapItem(fromItem);
		registerSwapItem(toItem);

		// based on the direction of the change (top to bottom, bottom too top etc)
		// both views will be translated on the same offset but in different directions
		final int direction = fromIndex < toIndex ? 1 : -1;

		// Progress runs from 0 to the from row's height; each step places both overlays relative
		// to their original tops, not relative to the previous step.
		animator.getHelper().interpolateValue(new AccelerateDecelerateInterpolator(), 0, fromItem.getCurrentBounds().height(), 360, new  AnimationHelper.Callback<Float>() {
			@Override public void onProgress(Float progress) {
				Logger.d("onProgress " + progress);
				fromItem.translateYWith((int)(progress * direction));
				toItem.translateYWith((int)(-progress * direction));

				invalidate();

				mIsMobileScrolling = false;

			}

			@Override public void onFinished() {
				Logger.d("onFinished ");
				if (swapOnFinish) {
					// Data changes only at the end of the animation, and only when swapOnFinish is
					// set, so the list does not re-bind rows while the overlays are on screen.
					getAdapter().swapItems(fromIndex, toIndex);
				}

				unregisterSwapItem(fromItem);
				unregisterSwapItem(toItem);

				// If either position has left the visible range, every child is made visible so no
				// row stays hidden.
				View childAtTo = getViewAtPosition(toIndex);
				View childAtFrom = getViewAtPosition(fromIndex);
				if (childAtTo != null && childAtFrom != null) {
					childAtTo.setVisibility(VISIBLE);
					childAtFrom.setVisibility(VISIBLE);
				} else {
					for (int i = 0; i < getChildCount(); i++) {
						getChildAt(i).setVisibility(VISIBLE);
					}
				}

				touchEventsCancelled();

				if (completeHandler != null) {
					completeHandler.run();
				}
			}
		});
		return true;
	}

	private void registerSwapItem(SwapItem swapItem) {
		// Null items are ignored.
		if (swapItem != null) {
			mSwapList.add(swapItem);
		}
	}

	private void unregisterSwapItem(SwapItem swapItem) {
		if (swapItem != null) {
			// SwapItem does not override equals, so this removes the same instance that was
			// registered.
			mSwapList.remove(swapItem);
		}

	}
	///end section ------------------------------------------------------------------------------------------------------

	///start section --------------------------------------------- drag and drop --------------------------------------------------

	/**
	 * Long clicks are not consumed.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
			return false;
		}
	};

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
		}
	};

	/**
	 * Tracks the scroll state in mScrollState and checks for completion on every state change.
	 */
	private OnScrollListener mScrollListener = new OnScrollListener() {
		private int mPreviousFirstVisibleItem = -1;
		private int mPreviousVisibleItemCount = -1;
		private int mCurrentFirstVisibleItem;
		private int mCurrentVisibleItemCount;
		private int mCurrentScrollState;

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mCurrentFirstVisibleItem = firstVisibleItem;
			mCurrentVisibleItemCount = visibleItemCount;
			mPreviousFirstVisibleItem = (mPreviousFirstVisibleItem == -1 ? mCurrentFirstVisibleItem : mPreviousFirstVisibleItem);
			mPreviousFirstVisibleItem = mCurrentFirstVisibleItem;
			mPreviousVisibleItemCount = mCurrentVisibleItemCount;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mCurrentScrollState = scrollState;
			mScrollState = scrollState;
			isScrollCompleted();
		}

		private void isScrollCompleted() {
			// Acts only once the list is idle with rows shown: an edge scroll continues while the
			// drag is still at an edge; otherwise a pending touch is finished.
			if (mCurrentVisibleItemCount > 0 && mCurrentScrollState == SCROLL_STATE_IDLE) {
				if (mCellIsMobile && mIsMobileScrolling) {
					handleMobileCellScroll(swapItem);
				} else if (mIsWaitingForScrollFinish) {
					touchEventsEnded();
				}
			}
		}
	};

	@Override public boolean onTouchEvent(MotionEvent event) {
		// Returning false without calling super also stops the ListView from scrolling or
		// clicking.
		if (!touchEnabled) {
			return false;
		}
		int action = event.getAction();
		// The mask strips the pointer index bits, so multi-touch actions match these cases.
		switch(action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = (int)event.getX();
				mDownY = (int)event.getY();
				mActivePointerId = event.getPointerId(0);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves with no tracked pointer, such as after an end or cancel, are ignored.
				if (mActivePointerId == INVALID_POINTER_ID) break;
				int pointerIndex = event.findPointerIndex(mActivePointerId);
				mLastEventY = (int)event.getY(pointerIndex);
				int deltaY = mLastEventY - mDownY;

				if (mCellIsMobile) {
					// Overlay top = original top + finger travel + mTotalOffset; e.g. an original
					// top of 200, a down Y of 300 and a current Y of 350 give a top of 250.
					swapItem.getCurrentBounds().offsetTo(swapItem.getOriginalBounds().left, swapItem.getOriginalBounds().top + deltaY + mTotalOffset);
					swapItem.getmHoverCell().setBounds(swapItem.getCurrentBounds());
					invalidate();

					// Only Y matters, so x is 0; over no row this yields -1.
					int position = pointToPosition(0, mLastEventY);
					highlightItem(position);

					mIsMobileScrolling = false;
					handleMobileCellScroll(swapItem);
					// Returning without super keeps the ListView from scrolling with the finger;
					// only the edge scroll moves it.
					return false;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				touchEventsCancelled();
				break;
			case MotionEvent.ACTION_UP:
				touchEventsEnded();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Index of the pointer lifted; only lifting the tracked pointer ends the drag.
				int pointerIndexUp = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(pointerIndexUp);
				if (pointerId == mActivePointerId) {
					touchEventsEnded();
				}
				break;
			default:
				break;
		}

		// All cases that do not return early also pass through to ListView.
		return super.onTouchEvent(event);
	}

	/**
	 * Overlay for the dragged row; it is read by onTouchEvent, dispatchDraw and the scroll
	 * listener, and cleared by touchEventsCancelled.
	 */
	SwapItem swapItem;

	private void highlightItem(int positionToHighlight) {

	}

	private void removeItemHighlight(int lastPositionToHighlight) {

	}

	private void touchEventsEnded() {
		int itemNum = pointToPosition(0, mLastEventY);
		// A swap happens only when a row is being dragged, the finger is over a row, and that row
		// differs from the dragged one.
		if (mobileItemPosition != INVALID_ID && itemNum != INVALID_ID && itemNum != mobileItemPosition) {
			getAdapter().swapItems(mobileItemPosition, itemNum);
		}
		touchEventsCancelled();
	}

	private void touchEventsCancelled() {
		// Resets all drag state; calling it again leaves the same state.
		if (mCellIsMobile) {
			removeItemHighlight(highlightedItemPosition);
			mobileItemPosition = INVALID_ID;
			swapItem = null;

			invalidate();
		}
		mCellIsMobile = false;
		mIsMobileScrolling = false;
		mActivePointerId = INVALID_POINTER_ID;
	}

	private void handleMobileCellScroll(SwapItem item) {
		if (item != null) {
			mIsMobileScrolling = handleMobileCellScroll(item.getCurrentBounds());
		}
	}

	public boolean handleMobileCellScroll(Rect r) {
		// Returns true when a scroll was started. It scrolls up when the overlay reaches the top
		// while content is above, and down when its bottom reaches the list height while offset +
		// extent < range shows content below. Example: height 800, top 720, overlay height 100
		// gives 820 >= 800.
		int offset = computeVerticalScrollOffset();
		int height = getHeight();
		int extent = computeVerticalScrollExtent();
		int range = computeVerticalScrollRange();
		int hoverViewTop = r.top;
		int hoverHeight = r.height();

		if (hoverViewTop <= 0 && offset > 0) {
			smoothScrollBy(-mSmoothScrollAmountAtEdge, 0);
			return true;
		}

		if (hoverViewTop + hoverHeight >= height && (offset + extent) < range) {
			smoothScrollBy(mSmoothScrollAmountAtEdge, 0);
			return true;
		}
		return false;
	}

	///end section ------------------------------------------------------------------------------------------------------

	///start section ------------------------------------------ helper classes --------------------------------------------------

	/** Adapter that is able to swap two of its items. */
	public static abstract class SwappableListAdapter extends BaseAdapter {
		/**
		 * Receives two adapter positions after an animation with swapOnFinish or a drop; it must
		 * reorder its own data.
		 */
		public abstract void swapItems(int fromIndex, int toIndex);
	}

	public void setAnimator(BaseAnimator animator) {this.animator = animator;}

	public void setOnItemsSwapped(Runnable onItemsSwapped) {this.onItemsSwapped = onItemsSwapped;}

	/** Holder class that hold the latest location and original location and drawable */
	public static class SwapItem {
		private BitmapDrawable mHoverCell;
		private Rect mHoverCellCurrentBounds;
		private Rect mHoverCellOriginalBounds;

		public SwapItem(BitmapDrawable hoverCell, Rect currentBounds, Rect originalBounds) {
			this.mHoverCell = hoverCell;
			this.mHoverCellCurrentBounds = currentBounds;
			this.mHoverCellOriginalBounds = originalBounds;
		}

		public BitmapDrawable getmHoverCell() {
			return mHoverCell;
		}

		public void setDrawable(BitmapDrawable drawable) {
			this.mHoverCell = drawable;
		}

		public Rect getCurrentBounds() {
			return mHoverCellCurrentBounds;
		}

		public void setmHoverCellCurrentBounds(Rect mHoverCellCurrentBounds) {
			this.mHoverCellCurrentBounds = mHoverCellCurrentBounds;
		}

		public Rect getOriginalBounds() {
			return mHoverCellOriginalBounds;
		}

		public void setmHoverCellOriginalBounds(Rect mHoverCellOriginalBounds) {
			this.mHoverCellOriginalBounds = mHoverCellOriginalBounds;
		}

		/** Translate view and its drawable on the provided offset */
		public void translateYWith(int transY) {
			// Offsets are absolute from the original top: for an original top of 100, 40 gives 140
			// and a later 60 gives 160, not 200.
			getCurrentBounds().offsetTo(getOriginalBounds().left, getOriginalBounds().top + transY);
			getmHoverCell().setBounds(getCurrentBounds());
		}
	}

	/** Enables or disables touch handling. */
	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	Runnable onLayout;
	/**
	 * Each call adds a listener that removes itself on the next global layout. The first one to
	 * fire runs the most recently stored runnable and clears it, so later listeners find null.
	 */
	public void registerOnLayout(Runnable runnable) {
		this.onLayout = runnable;
		if (getViewTreeObserver() != null) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (onLayout != null) {
						onLayout.run();
						onLayout = null;
					}
				}
			});
		}
	}

	public int getScrollDistanceToIndex(int index, boolean center) {
		// Returns 0 when the row is already shown in full.
		if (isViewAtPositionFullyVisible(index)) {
			return 0;
		}

		// Holds the last visible position, whatever the name suggests.
		int firstPositionVisible = getLastVisiblePosition();
		View childAt = getViewAtPosition(firstPositionVisible);

		int offsetTo = childAt.getBottom() - getBottom();
		// The overhang of the last visible row past the list bottom, plus one row height per
		// position from it through index; e.g. an overhang of 20, rows of 100, last visible 8 and
		// index 10 give 320. Every row is taken to be as tall as this one.
		int spaceToMove = offsetTo + (childAt.getHeight() * ((index - firstPositionVisible) + 1));

		if (center) {
			// Adds the smaller of half the list height minus half a row and the rows after index;
			// e.g. an 800 px list with 100 px rows gives 350, but with 12 items and index 10 only
			// 200 is added.
			int visibleItemsInView = (getHeight() / 2) - (childAt.getHeight() / 2);
			int remainingCards = getCount() - index;
			int maxSpaceWhenPositionNearEnd = remainingCards * childAt.getHeight();
			spaceToMove += Math.min(visibleItemsInView, maxSpaceWhenPositionNearEnd);
		}

		return spaceToMove;
	}
}
