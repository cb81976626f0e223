/*
 * Draws a rounded block in the light colour across the whole view. It then overlays a dark
 * quadrilateral whose top edge slants from 10% down the left side to 90% down the right, giving a
 * two-tone diagonal split. Every constructor calls init, which reads colours and the corner radius
 * from resources once. The paint, rect and path are reused on every draw.
 */
package com.solvavex.solitaire.leaderboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solvavex.solitaire.R;

public class WinnerBlockView extends View {

    Paint mPaint;
    RectF mBaseRectF;
    float mCornerRadius;
    /**
     * Fraction of the height where the slant starts on the left; the right end sits at 1 minus
     * this. On a 200px tall view the line runs from y=20 to y=180.
     */
    float percentOffsetFromTop = 0.1f;
    Path path = new Path();
    int lightColor;
    int darkColor;


    public WinnerBlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WinnerBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WinnerBlockView(Context context) {
        super(context);
        init();
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBaseRectF = new RectF();
        mCornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.button_corner_radius);
        lightColor = getContext().getResources().getColor(R.color.ldb_api_reward_winner_block_light);
        darkColor = getContext().getResources().getColor(R.color.ldb_api_reward_winner_block_dark);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Sized from the canvas, so the block fills whatever area the canvas reports.
        mBaseRectF.set(0, 0, canvas.getWidth(), canvas.getHeight());
        mPaint.setColor(lightColor);
        canvas.drawRoundRect(mBaseRectF, mCornerRadius, mCornerRadius, mPaint);

        // Cleared first so segments from earlier draws don't pile up in the reused path.
        path.reset();
        path.moveTo(0, canvas.getHeight() * percentOffsetFromTop);
        path.lineTo(canvas.getWidth(), canvas.getHeight() * (1 - percentOffsetFromTop));
        path.lineTo(canvas.getWidth(), canvas.getHeight());
        path.lineTo(0, canvas.getHeight());
        path.close();
        mPaint.setColor(darkColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, mPaint);
    }




}
