/*
 * Vertically scrolling adapter view that shows the items between the SegmentedAdapter's top and
 * bottom loaded indices and recycles item views as they scroll out. A drag changes a list-top
 * value and requests layout. onLayout then moves children that left the viewport into a cache,
 * adds new ones from the adapter and positions them. Positioning clamps at either end of the
 * loaded range and posts a SegmentIndexEvent when an end is reached. After release, a decaying
 * speed keeps scrolling through 10 ms posts. When 3D drawing is on, each child's drawing cache is
 * drawn as two camera-rotated faces, shaded by alpha or by a lighting filter.
 */
package com.solvavex.solitaire.worldtour.ui.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.worldtour.event.SegmentIndexEvent;
import com.solvavex.solitaire.worldtour.ui.adapter.SegmentedAdapter;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import net.zenvevik.android.utils.Logger;

public class SegmentedListView extends AdapterView<Adapter> {

    private static final int INVALID_INDEX = -1;
    /**
     * Fixed slop in pixels that a touch must pass on either axis before it turns from a click into
     * a scroll; the system touch slop is not used.
     */
    private static final int TOUCH_SCROLL_THRESHOLD = 10;
    private static final int TOUCH_STATE_RESTING = 0;
    private static final float ITEM_VERTICAL_SPACE = 1.0f;
    /**
     * Fraction of this view's width given to each child as its exact measured width.
     */
    private static final float ITEM_WIDTH = 1.0f;
    protected static final int LAYOUT_MODE_ABOVE = 1;
    protected static final int LAYOUT_MODE_BELOW = 0;

    /**
     * A drag of one full view height changes mListRotation by this many degrees.
     */
    private static final int DEGREES_PER_SCREEN = 270;
    private static final float SCALE_DOWN_FACTOR = 0.15f;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_SCROLL = 2;
    private static final int AMBIENT_LIGHT = 55;
    private static final int DIFFUSE_LIGHT = 200;
    private static final float SPECULAR_LIGHT = 70.f;
    private static final float SHININESS = 200.f;
    private static final int MAX_INTENSITY = 255;
    /**
     * Amount subtracted from the fling speed, in pixels per step, on each late-scroll step.
     */
    private static final int TOUCH_SLOW_RATE = 2;

    private int mTouchLastY;
    private int mTouchSpeedY;
    private int mTouchState = TOUCH_STATE_RESTING;
    private int mTouchStartX;
    private int mTouchStartY;
    private int mListTopStart;
    /**
     * Adapter position of child 0; children always cover a contiguous run of positions, so child i
     * is position mFirstItemPosition + i.
     */
    private int mFirstItemPosition = INVALID_INDEX;
    private int mLastItemPosition;
    /**
     * Scroll position set by dragging, flinging or setTopPosition; with mListTopOffset added it
     * gives the y of child 0's top.
     */
    private int mListTop;
    /**
     * Grows by a child's height when that child is removed from the top and shrinks when one is
     * added above, so mListTop + mListTopOffset keeps pointing at the current first child.
     */
    private int mListTopOffset;
    private int mListRotation;
    /**
     * FIFO pool of detached item views; views removed from either end go in and are handed back to
     * the adapter as convertView.
     */
    private final LinkedList<View> mCachedItemViews = new LinkedList<View>();
    private SegmentedAdapter mAdapter;
    private Runnable mLongPressRunnable;
    private Matrix mMatrix;
    private Camera mCamera;
    private Paint mPaint;

    private boolean mRotationEnabled = false;
    private boolean mLightEnabled = false;
    private boolean m3DEnabled = false;
    protected boolean isChildFilled = false;
    private boolean isScrollEnabled;
    private Rect mRect;

    public SegmentedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SegmentedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedListView(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(final Adapter adapter) {
        // The cast throws ClassCastException for any adapter that is not a SegmentedAdapter;
        // clearing the children makes the next onLayout take the empty branch and refill from
        // scratch.
        mAdapter = (SegmentedAdapter) adapter;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    public void enableRotation(boolean enabled) {
        mRotationEnabled = enabled;
        if (!enabled) {
            // Resetting the angle makes the 3D faces render at rest once rotation stops tracking
            // the scroll.
            mListRotation = 0;
        }
        invalidate();
    }

    public boolean isRotationEnabled() {
        return mRotationEnabled;
    }

    public boolean is3DEnabled() {
        return m3DEnabled;
    }

    public void enableLight(boolean enabled) {
        mLightEnabled = enabled;
        // the paint is created lazily on the first 3D draw
        if (mPaint != null) {
            if (!enabled) {
                mPaint.setColorFilter(null);
            } else {
                // The unlit draw path lowers the paint alpha per face, and the lit path never sets
                // alpha, so alpha is restored here to keep lit faces from staying faded.
                mPaint.setAlpha(MAX_INTENSITY);
            }
        }
        invalidate();
    }

    public boolean isLightEnabled() {
        return mLightEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchSpeedY = 0;
                // Returning false for the down lets children receive it while the start point and
                // long-press timer are still recorded.
                mTouchLastY = (int) ev.getY();
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Returns true once movement passes the slop, which takes the rest of the gesture
                // away from the children.
                return startScrollIfNeeded(ev);
            default:
                endTouch();
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchSpeedY = 0;
                mTouchLastY = (int) ev.getY();
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isScrollEnabled) {
                    if (mTouchState == TOUCH_STATE_CLICK) {
                        startScrollIfNeeded(ev);
                    }
                    if (mTouchState == TOUCH_STATE_SCROLL) {
                        int y = (int) ev.getY();
                        // A last y of zero or less is replaced by the current y, so the first move
                        // gives a speed of 0 rather than a jump.
                        if (mTouchLastY <= 0) {
                            mTouchLastY = y;
                        }
                        // Speed is the move since the previous event and seeds the fling, but the
                        // scroll itself uses the total displacement from the touch start added to
                        // mListTopStart.
                        mTouchSpeedY = y - mTouchLastY;
                        scrollList(scrollConstraint(y - mTouchStartY));
                        mTouchLastY = y;
                        Logger.d("touch speed: " + mTouchSpeedY);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_CLICK) {
                    // Only a touch that never passed the slop and was not taken by a long press
                    // counts as a click.
                    clickChildAt((int) ev.getX(), (int) ev.getY());
                }
                endTouch();
                return true;
            default:
                endTouch();
                return true;
        }
    }

    private int scrollConstraint(int y) {
        // Identity mapping; the drag displacement is passed through unchanged.
        return y;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
                            final int b) {
        super.onLayout(changed, l, t, r, b);

        // Do nothing if the adapter has not been set
        if (mAdapter == null) {
            return;
        }
        // empty view
        if (getChildCount() == 0) {
            // start from first
            mLastItemPosition = INVALID_INDEX;
            // With force set, the loop ignores the view height and adds every loaded item;
            // positions below the top loaded index are stepped over without views. Example: loaded
            // 3..7 gives 5 children with last = 7, so first = 7 - 5 + 1 = 3.
            fillListDown(mListTop, 0, true);
            isScrollEnabled = true;
            mFirstItemPosition = mLastItemPosition - getChildCount() + 1;
            isChildFilled = true;
        } else {
            // Difference between where child 0 should now be and where it was last laid out, i.e.
            // the pending scroll distance, used to judge visibility before positioning.
            int offset = mListTop + mListTopOffset - getChildTop(getChildAt(0));
            removeNonVisibleViews(offset);
            fillList(offset, false);
        }

        positionItems();
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, final View child, final long drawingTime) {
        if (!is3DEnabled()) {
            return super.drawChild(canvas, child, drawingTime);
        }
        Bitmap bitmap = child.getDrawingCache();
        if (bitmap == null) {
            return super.drawChild(canvas, child, drawingTime);
        }

        int t = child.getTop();
        int l = child.getLeft();
        int w = child.getWidth();
        int h = child.getHeight();
        int hw = w / 2;
        int hh = h / 2;

        float halfHeight = getHeight() / 2;
        float pr = (t + hh - halfHeight) / halfHeight;
        // pr runs from -1 to 1 for child centers between the top and bottom edges; at pr = 1,
        // cos(1) ≈ 0.540, so scale ≈ 1 - 0.15 × 0.460 ≈ 0.931.
        float scale = (float) (1 - SCALE_DOWN_FACTOR * (1 - Math.cos(pr)));
        // Face angle shifts with the child's distance from center and is folded into 0..90; a
        // negative remainder is lifted by 90, e.g. -30 becomes 60.
        float alpha = (mListRotation - 20 * pr) % 90;
        if (alpha < 0) {
            alpha += 90;
        }
        // The face turned further from the viewer is drawn first, so the one closer to facing the
        // screen ends on top: with alpha 30 the face at -60 goes under the face at 30.
        if (alpha < 45) {
            drawFace(canvas, bitmap, t, l, hw, hh, scale, alpha - 90);
            drawFace(canvas, bitmap, t, l, hw, hh, scale, alpha);
        } else {
            drawFace(canvas, bitmap, t, l, hw, hh, scale, alpha);
            drawFace(canvas, bitmap, t, l, hw, hh, scale, alpha - 90);
        }

        // The faces are painted straight onto the canvas, so no further invalidation is requested.
        return false;
    }

    private void drawFace(Canvas canvas, Bitmap bitmap, int t, int l, int hw, int hh, float scale,
                          float alpha) {
        if (mCamera == null) {
            mCamera = new Camera();
        }
        mCamera.save();
        // Moving along z by half the height before rotating and back after turns the face about an
        // axis behind its own plane, like a side of a box.
        mCamera.translate(0, 0, hh);
        mCamera.rotateX(alpha);
        mCamera.translate(0, 0, -hh);
        if (mMatrix == null) {
            mMatrix = new Matrix();
        }
        mCamera.getMatrix(mMatrix);
        mCamera.restore();
        // The bitmap is centered on the origin for the rotation and scale, then moved to the
        // child's center.
        mMatrix.preTranslate(-hw, -hh);
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(l + hw, t + hh);
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
        }
        if (mLightEnabled) {
            mPaint.setColorFilter(calculateLight(alpha));
        } else {
            // Without lighting, faces fade with angle: alpha is -90..90 here, so opacity drops
            // from 255 to as low as 75.
            mPaint.setAlpha(MAX_INTENSITY - (int) (Math.abs(alpha) * 2));
        }
        canvas.drawBitmap(bitmap, mMatrix, mPaint);
    }

    private LightingColorFilter calculateLight(float alpha) {
        // The angle's cosine is used both as the diffuse factor and, raised to SHININESS, as a
        // narrow specular highlight.
        double items = Math.cos(alpha * Math.PI / 180);
        int diffuseColor = (int) (DIFFUSE_LIGHT * items) + AMBIENT_LIGHT;
        // At 0° this gives 255 multiply and 70 add; at 10°, cos ≈ 0.985 and 0.985^200 ≈ 0.047, so
        // specular is about 3.
        int specularColor = (int) (SPECULAR_LIGHT * Math.pow(items, SHININESS));
        if (diffuseColor > MAX_INTENSITY) {
            diffuseColor = MAX_INTENSITY;
        }
        if (specularColor > MAX_INTENSITY) {
            specularColor = MAX_INTENSITY;
        }
        int multiplyColor = Color.rgb(diffuseColor, diffuseColor, diffuseColor);
        int addColor = Color.rgb(specularColor, specularColor, specularColor);
        return new LightingColorFilter(multiplyColor, addColor);
    }

    private void startTouch(final MotionEvent ev) {
        mTouchStartX = (int) ev.getX();
        mTouchStartY = (int) ev.getY();
        // Saves the current list top as the base that drag displacement is added to; with no
        // children getChildTop gives 0.
        mListTopStart = getChildTop(getChildAt(0)) - mListTopOffset;
        startLongPressCheck();
        mTouchState = TOUCH_STATE_CLICK;
    }

    private void endTouch() {
        // Cancels a pending long press; the late-scroll call runs only if a speed is left from the
        // last move.
        removeCallbacks(mLongPressRunnable);
        mTouchState = TOUCH_STATE_RESTING;
        performLateScroll();
    }

    private void performLateScroll() {
        // The resting check ends the chain once a new touch starts, because startTouch sets the
        // click state.
        if (mTouchState == TOUCH_STATE_RESTING && Math.abs(mTouchSpeedY) > 0) {
            int speedY = mTouchSpeedY;
            if (speedY > 0) {
                mTouchSpeedY = Math.max(speedY - TOUCH_SLOW_RATE, 0);
            } else if (speedY < 0) {
                mTouchSpeedY = Math.min(speedY + TOUCH_SLOW_RATE, 0);
            }

            // Each step moves by the decayed speed. Example: release speed 7 gives steps of 5, 3
            // and 1, so 9 px in total, then the chain stops at 0.
            int y = mTouchLastY + mTouchSpeedY;
            scrollList(scrollConstraint(y - mTouchStartY));
            mTouchLastY = y;
            // Reposting needs an attached handler; a detached view stops flinging.
            if (Math.abs(mTouchSpeedY) > 0 && getHandler() != null) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performLateScroll();
                    }
                }, 10);
            }
        }
    }

    private void setListTop(int y) {
        mListTop = y;
        Logger.d("child mListTop " + mListTop);
    }

    private void scrollList(int y) {
        setListTop(mListTopStart + y);
        if (mRotationEnabled) {
            // Example: height 1000 and list top -500 give a rotation of 135 degrees.
            mListRotation = -(mListTop * DEGREES_PER_SCREEN) / getHeight();
        }
        requestLayout();
    }

    public void setTopPosition(final int y) {
        // Unlike scrollList, this does not update the rotation angle.
        setListTop(y);
        requestLayout();
    }

    private void startLongPressCheck() {
        if (mLongPressRunnable == null) {
            // Created once and reused, so removeCallbacks in endTouch and startScrollIfNeeded
            // always cancel the same instance.
            mLongPressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mTouchState == TOUCH_STATE_CLICK) {
                        int index = getContainingChildIndex(mTouchStartX, mTouchStartY);
                        if (index != INVALID_INDEX && longClickChild(index)) {
                            // A consumed long press drops back to resting, so the following up
                            // event is not also treated as a click.
                            mTouchState = TOUCH_STATE_RESTING;
                        }
                    }
                }
            };
        }
        postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    private boolean startScrollIfNeeded(final MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int xDiff = Math.abs(x - mTouchStartX);
        int yDiff = Math.abs(y - mTouchStartY);
        int touchSlop = TOUCH_SCROLL_THRESHOLD;
        if (xDiff > touchSlop || yDiff > touchSlop) {
            removeCallbacks(mLongPressRunnable);
            mTouchState = TOUCH_STATE_SCROLL;
            return true;
        }
        return false;
    }

    private int getContainingChildIndex(final int x, final int y) {
        if (mRect == null) {
            mRect = new Rect();
        }
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            // Hit rects are in this view's coordinates, matching the touch point; the first child
            // containing the point wins.
            getChildAt(index).getHitRect(mRect);
            if (mRect.contains(x, y)) {
                return index;
            }
        }
        return INVALID_INDEX;
    }

    private void clickChildAt(final int x, final int y) {
        int index = getContainingChildIndex(x, y);
        if (index != INVALID_INDEX) {
            View itemView = getChildAt(index);
            int position = mFirstItemPosition + index;
            long id = mAdapter.getItemId(position);
            performItemClick(itemView, position, id);
        }
    }

    private boolean longClickChild(final int index) {
        View itemView = getChildAt(index);
        int position = mFirstItemPosition + index;
        long id = mAdapter.getItemId(position);
        OnItemLongClickListener listener = getOnItemLongClickListener();
        return listener != null && listener.onItemLongClick(this, itemView, position, id);
    }

    protected void removeNonVisibleViews(int offset) {
        int childCount = getChildCount();
        // Top removal is skipped while the last item is already the bottom loaded index, and at
        // least one child is always kept so later fills still have an anchor.
        if (mLastItemPosition != mAdapter.getBottomLoadedIndex() && childCount > 1) {
            View firstView = getChildAt(0);
            while (firstView != null && getChildBottom(firstView) + offset < 0) {
                removeViewInLayout(firstView);
                childCount--;
                cacheView(firstView);
                onChildRemoved(firstView, mFirstItemPosition);
                mFirstItemPosition++;
                // Adding the removed height keeps mListTop + mListTopOffset on the new first
                // child, so the visible items do not jump.
                mListTopOffset += getChildHeight(firstView);
                if (childCount > 1) {
                    firstView = getChildAt(0);
                } else {
                    firstView = null;
                }
            }
        }
        // Bottom removal is skipped while the first item is the top loaded index; mListTopOffset
        // is untouched because removing below does not move the top.
        if (mFirstItemPosition != mAdapter.getTopLoadedIndex() && childCount > 1) {
            View lastView = getChildAt(childCount - 1);
            while (lastView != null && getChildTop(lastView) + offset > getHeight()) {
                removeViewInLayout(lastView);
                childCount--;
                cacheView(lastView);
                onChildRemoved(lastView, mLastItemPosition);
                mLastItemPosition--;
                if (childCount > 1) {
                    lastView = getChildAt(childCount - 1);
                } else {
                    lastView = null;
                }
            }
        }
    }

    private void fillList(final int offset, final boolean force) {
        // Fills downward from the last child's bottom first, then upward from the first child's
        // top, each only until the viewport is covered when force is false.
        fillListDown(getChildBottom(getChildAt(getChildCount() - 1)), offset, force);
        fillListUp(getChildTop(getChildAt(0)), offset, force);
    }

    private void fillListDown(int childBottom, final int offset, final boolean force) {
        while ((force || childBottom + offset < getHeight()) && mLastItemPosition < mAdapter.getBottomLoadedIndex()) {
            mLastItemPosition++;
            // Positions below the top loaded index only advance the counter and get no view.
            if (mLastItemPosition >= mAdapter.getTopLoadedIndex()) {
                View newBottomView = mAdapter.getView(mLastItemPosition, getCachedView(), SegmentedListView.this);
                onChildAdded(newBottomView, mLastItemPosition, LAYOUT_MODE_BELOW);
                childBottom += getChildHeight(newBottomView);
            }
        }
    }

    protected void onChildAdded(View child, int index, int layoutMode) {
        addAndMeasureChild(child, layoutMode);
    }

    private void fillListUp(int childTop, final int offset, final boolean force) {
        while ((force || childTop + offset > 0) && mFirstItemPosition > mAdapter.getTopLoadedIndex()) {
            mFirstItemPosition--;
            // Positions above the bottom loaded index only move the counter back and get no view.
            if (mFirstItemPosition <= mAdapter.getBottomLoadedIndex()) {
                View newTopView = mAdapter.getView(mFirstItemPosition, getCachedView(), SegmentedListView.this);
                onChildAdded(newTopView, mFirstItemPosition, LAYOUT_MODE_ABOVE);
                childTop -= getChildHeight(newTopView);
                // Moves the list-top reference up by the new child's height, so existing children
                // keep their place.
                mListTopOffset -= getChildHeight(newTopView);
            }
        }
    }

    private void addAndMeasureChild(final View child, final int layoutMode) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Index 0 puts the view in front of the existing children for items added above; -1
        // appends it.
        int index = layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1;
        // Adding with layout requests suppressed avoids starting another layout pass while already
        // in onLayout.
        addViewInLayout(child, index, params, true);
        int itemWidth = (int) (getWidth() * ITEM_WIDTH);
        // OR-ing the width with EXACTLY makes an exact-width spec; the UNSPECIFIED height lets
        // each child take its natural height.
        child.measure(MeasureSpec.EXACTLY | itemWidth, MeasureSpec.UNSPECIFIED);
    }

    protected void positionItems() {
        int top = mListTop + mListTopOffset;
        int correction = 0;
        int height;
        int topCorrection;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            height = child.getMeasuredHeight();
            topCorrection = getChildMargin(child);
            top += topCorrection;
            // If the first loaded item's top has moved below 0, everything is shifted up by that
            // gap. Example: top at 30 gives a correction of -30, so child 0 sits at 0.
            if (mFirstItemPosition == mAdapter.getTopLoadedIndex() && top > 0 && index == 0) {
                correction = -top;
                GlobalEventBus.get().post(new SegmentIndexEvent(this, mAdapter.getTopLoadedIndex(), mAdapter.getCount(), 1));
                break;
            } else if (mLastItemPosition == mAdapter.getBottomLoadedIndex() && top + height < getHeight() && index == getChildCount() - 1) {
                // If the last loaded item's bottom is above the view's bottom, everything is
                // shifted down by that gap. The correction only changes this layout; mListTop
                // keeps its value.
                correction = getHeight() - top - height;
                GlobalEventBus.get().post(new SegmentIndexEvent(this, mAdapter.getBottomLoadedIndex(), mAdapter.getCount(), -1));
                break;
            }
            top += height + topCorrection;
        }

        int nextY = mListTop + mListTopOffset + correction;
        // One counter is shared across onChildPositioned calls, so each child's top follows the
        // previous child's bottom and subclasses can change the stacking.
        AtomicInteger nextTop = new AtomicInteger(nextY);
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            onChildPositioned(getChildAt(index), nextTop, index, childCount);
        }
    }

    protected void onChildPositioned(View child, AtomicInteger nextTop, int index, int childCount) {
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        // Children are centered horizontally; with ITEM_WIDTH 1.0 the left is 0.
        int childLeft = (getWidth() - childWidth) / 2;
        int topMargin = getChildMargin(child);
        nextTop.set(nextTop.get() + topMargin);
        child.layout(childLeft, nextTop.get(), childLeft + childWidth, nextTop.get() + childHeight);
        // The margin is counted again below the child, so the gap between two children is twice
        // the margin.
        nextTop.set(nextTop.get() + childHeight + topMargin);
    }

    protected void onChildRemoved(View child, int position) {
        // do nothing
    }

    protected View getCachedView() {
        if (mCachedItemViews.size() != 0) {
            // Returns the oldest cached view; null when the pool is empty, in which case the
            // adapter inflates a new view.
            return mCachedItemViews.removeFirst();
        }
        return null;
    }

    protected void cacheView(final View view) {
        mCachedItemViews.addLast(view);
    }

    protected int getChildMargin(final View child) {
        // Evaluates to zero for any measured height, so tops, bottoms and heights equal the
        // child's own bounds.
        return (int) (child.getMeasuredHeight() * 0.0f / 2);
    }

    private int getChildTop(final View child) {
        if (child == null) {
            // No child counts as edge 0, which lets startTouch and fillList run with an empty
            // list.
            return 0;
        }
        int childMargin = getChildMargin(child);
        return child.getTop() - childMargin;
    }

    private int getChildBottom(final View child) {
        if (child == null) {
            return 0;
        }
        int childMargin = getChildMargin(child);
        return child.getBottom() + childMargin;
    }

    private int getChildHeight(final View child) {
        int childMargin = getChildMargin(child);
        return child.getMeasuredHeight() + 2 * childMargin;
    }

    public void setScrollEnabled(boolean enable) {
        isScrollEnabled = enable;
        // Resetting the touch state drops any click or scroll in progress, so a following up event
        // does not click.
        mTouchState = TOUCH_STATE_RESTING;
    }
}
