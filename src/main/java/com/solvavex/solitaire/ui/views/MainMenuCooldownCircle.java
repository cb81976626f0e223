/*
 * Draws a cooldown ring, a stroked arc whose length follows setCircleAnimationProgress, around a
 * filled grey disc. Both are sized from the smaller half of the canvas. Progress is in degrees,
 * where 360 is a full ring; the empty remainder is stored and the view is invalidated to redraw.
 * maxRadius is static, so every instance overwrites the same value on each draw.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solvavex.solitaire.R;

public class MainMenuCooldownCircle extends View {
    public static int maxRadius;
    public float strokeWidth;

    private Paint mPaint = new Paint();
    final RectF oval = new RectF();
    public static final int RADIUS_PERCENTAGE = 20;
    private float circleEmptyLength;
    public static final float FULL_CIRCLE = 360;

    public MainMenuCooldownCircle(Context context) {
        super(context);
    }

    public MainMenuCooldownCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainMenuCooldownCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCircleAnimationProgress(float progress) {
        // Before the first call circleEmptyLength is 0, so a full ring is drawn.
        circleEmptyLength = FULL_CIRCLE - progress;
        invalidate();
    }


    private int roundUp(int value) {
        //odd values are increased by 1 so that they divide evenly by 2
        if (value % 2 != 0) {
            value++;
        }
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Example: width 100, height 61 gives min(100 / 2, 62 / 2) = 31.
        maxRadius = Math.min(roundUp(width) / 2, roundUp(height) / 2);
        mPaint.setAntiAlias(true);

        //draw the circle progress
        mPaint.setColor(getResources().getColor(R.color.main_menu_cooldown_progress_circle));
        mPaint.setStyle(Paint.Style.STROKE);
        // Example: maxRadius 31 gives a stroke of 6.2 and an arc radius of (int)(31 - 3.1) = 27,
        // so the stroke's outer edge reaches about 30.1, inside the half-size.
        strokeWidth = maxRadius * RADIUS_PERCENTAGE / 100f;
        int radius = (int)(maxRadius - strokeWidth / 2);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        // The oval is centred horizontally with that radius but spans the full height less the
        // stroke, so the arc is round only when the height is no larger than the width.
        oval.set((width / 2 - radius), strokeWidth / 2, (width / 2 + radius), height - strokeWidth / 2);
        // 270 degrees is the top. The arc starts circleEmptyLength degrees clockwise from there
        // and sweeps the rest, ending back at the top. For example, progress 90 gives start 540
        // (the left side) and a sweep of 90.
        canvas.drawArc(oval, 270 + circleEmptyLength, FULL_CIRCLE - circleEmptyLength,
                false, mPaint);//draw arc WITH circle by sweep angle
        mPaint.setStyle(Paint.Style.FILL);

        //draw grey circle
        mPaint.setColor((getResources().getColor(R.color.main_menu_cooldown_grey_circle)));
        // The disc's radius equals the arc's centreline radius before rounding, so the grey fill
        // covers the inner half of the ring's stroke.
        canvas.drawCircle(width / 2, height / 2, maxRadius - strokeWidth / 2, mPaint);

        super.onDraw(canvas);

    }
}
