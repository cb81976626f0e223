/*
 * Draws a horizontally centred row of filled round dots whose size and spacing scale with the
 * view's height. The dot layout is computed once, on the first onDraw, from the canvas size, and
 * then reused. A later size change does not recompute it.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solvavex.solitaire.R;

public class HorizontalDotSepparator extends View {

    public static final float MULT_RADIUS = 0.18f;
    public static final float MULT_DIST = 4f;

    Paint mPaint;
    int mNumDots;
    float mDotRadius;
    int mDotPadding;
    int mXOffset;


    public HorizontalDotSepparator(Context context) {
        super(context);
    }

    public HorizontalDotSepparator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalDotSepparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Example: height 20 and width 200 give radius 3.6 and padding (int)14.4 = 14. The slot is
     * (int)(7.2 + 14) = 21, so there are 200/21 = 9 dots. The offset is (14 + 200%21 = 11)/2 = 12,
     * which splits the leftover width plus one padding between the two ends.
     */
    private void init(int width, int height) {
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.modal_green_background));
        mPaint.setAntiAlias(true);
        mDotRadius = height * MULT_RADIUS;
        mDotPadding = (int) (mDotRadius * MULT_DIST);
        int dotDistance = (int) (2 * mDotRadius + mDotPadding);
        mNumDots = width / dotDistance;
        mXOffset = (mDotPadding + width%dotDistance)/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mPaint also serves as the already-initialised flag, since no constructor sets it.
        if (mPaint == null) {
            init(canvas.getWidth(), canvas.getHeight());
        }
        int y = canvas.getHeight() / 2;
        for (int i = 0; i<mNumDots; i++) {
            // Each dot owns a slot of two radii plus padding, and its centre sits one radius into
            // that slot, after the leading offset.
            float x = mXOffset + i * (mDotPadding + 2*mDotRadius) + mDotRadius;
            canvas.drawCircle(x, y, mDotRadius, mPaint);
        }
    }


}
