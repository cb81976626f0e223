/*
 * RelativeLayout that paints its own two-tone rounded background behind its children. The first
 * layer is a light red rounded rectangle. Over it goes a dark red region below the diagonal from
 * the top-left to the bottom-right, then a dark rounded rectangle in the bottom-left quarter. The
 * paint, both colours and the corner radius are read once in init, and each onDraw reuses them
 * along with the shared rect and path.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.solvavex.solitaire.R;

import net.zenvevik.android.utils.Logger;

public class InviteRewardProfileBackgroundView extends RelativeLayout {

    Paint mPaint;
    RectF mBaseRectF;
    float mCornerRadius;
    int darkColor;
    int lightColor;
    Path path = new Path();

    public InviteRewardProfileBackgroundView(Context context) {
        super(context);
        init();
    }

    public InviteRewardProfileBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InviteRewardProfileBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBaseRectF = new RectF();
        mCornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.button_corner_radius);
        lightColor = getContext().getResources().getColor(R.color.invite_reward_profile_background_red_light);
        darkColor = getContext().getResources().getColor(R.color.invite_reward_profile_background_red_dark);
        // Layouts skip onDraw by default; without this flag none of the background would be
        // painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.d("onDraw ");

        //light rectangle
        mBaseRectF.set(0, 0, canvas.getWidth(), canvas.getHeight());
        mPaint.setColor(lightColor);
        canvas.drawRoundRect(mBaseRectF, mCornerRadius, mCornerRadius, mPaint);


        //dark corner
        double alpha = Math.PI / 4;
        // r(1 - cos 45°) is where the diagonal meets the corner arc. For example, radius 20 gives
        // about 5.86, so the path starts at (5.86, 5.86) on the curve instead of at the square
        // corner.
        float squareCornerOffset = mCornerRadius - (float) (mCornerRadius * Math.cos(alpha));
        path.reset();
        path.moveTo(squareCornerOffset, squareCornerOffset);
        path.lineTo(canvas.getWidth() - squareCornerOffset, canvas.getHeight() - squareCornerOffset);
        // The remaining points follow the bottom and left edges at the corner-radius insets,
        // cutting the lower corners straight so the dark fill stays inside the light rounded
        // shape.
        path.lineTo(canvas.getWidth()-mCornerRadius, canvas.getHeight());
        path.lineTo(mCornerRadius,canvas.getHeight());
        path.lineTo(0, canvas.getHeight() - mCornerRadius);
        path.lineTo(0, mCornerRadius);
        path.close();
        mPaint.setColor(darkColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, mPaint);

        //dark background
        mBaseRectF.set(0,canvas.getHeight()/2,canvas.getWidth()/2, canvas.getHeight());
        // Reuses the dark colour and fill style set for the path. This rounded rectangle gives the
        // bottom-left corner the curve the straight cut removed.
        canvas.drawRoundRect(mBaseRectF, mCornerRadius, mCornerRadius, mPaint);
    }


}
