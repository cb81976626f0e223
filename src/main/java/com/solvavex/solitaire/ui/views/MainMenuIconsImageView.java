/*
 * Draws a round menu icon that animates from a starting image to a final image. init reads
 * resource ids from XML attributes, and setResources stacks one full-size ImageView for each image
 * that was given. dispatchDraw paints a background circle, a fill circle whose radius follows
 * progress, and a centre dot, all under those children. resetAnimation runs progress from
 * SCALE_START to SCALE_END; when it finishes, the final image fades in over the starting one,
 * which is then hidden. While animateOnLayout is set, the next layout change starts that animation
 * once.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.anim.AnimationHelper;
import com.solvavex.solitaire.ui.anim.BaseAnimator;
import com.solvavex.solitaire.ui.anim.ViewAnimator;

import net.zenvevik.android.utils.Logger;

public class MainMenuIconsImageView extends RelativeLayout {

    /**
     * Bounds of progress; dispatchDraw maps this 0..100 range onto 0..full radius of the fill
     * circle.
     */
    public static final int SCALE_START = 0;
    public static final int SCALE_END = 100;
    public static final int ANIMATION_FADE_IN_DURATION_MS = 250;
    public static final int ANIMATION_FILL_DURATION_MS = 250;


    ImageView iconInit;
    ImageView iconFinal;
    /**
     * Drawable resource id for the starting image; 0 means the attribute was absent and no view is
     * created.
     */
    int iconInitBackground;
    private int iconFinalBackground;
    /**
     * This and the next two fields hold color resource ids, not colors; each is resolved with
     * getColor at use, and 0 skips that layer.
     */
    private int iconBackgroundColor;
    private int iconMultiplyColor;
    private int dotBackgroundColor;

    /**
     * Color resource id of the growing fill circle; 0 skips drawing it.
     */
    int animatedLayerColor;
    /**
     * One Paint is reused for every circle, so its color is set again before each draw.
     */
    Paint mPaint;
    private float progress = -1;
    BaseAnimator animator = new ViewAnimator(null);

    public MainMenuIconsImageView(Context context) {
        super(context);
        init(null);
    }

    public MainMenuIconsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MainMenuIconsImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        if (attrs != null) {
            // Every attribute defaults to 0 when missing, and later code treats 0 as not set.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MainMenuIconsImageView, 0, 0);
            iconInitBackground = a.getResourceId(R.styleable.MainMenuIconsImageView_iconInitBackgroundResource, 0);
            iconFinalBackground = a.getResourceId(R.styleable.MainMenuIconsImageView_iconFinalBackgroundResource, 0);
            animatedLayerColor = a.getResourceId(R.styleable.MainMenuIconsImageView_animationLayerColor, 0);
            iconBackgroundColor = a.getResourceId(R.styleable.MainMenuIconsImageView_iconBackgroundColor, 0);
            iconMultiplyColor = a.getResourceId(R.styleable.MainMenuIconsImageView_iconMultiplyColor, 0);
            dotBackgroundColor = a.getResourceId(R.styleable.MainMenuIconsImageView_dotBackgroundColor, 0);

        }
        mPaint = new Paint();
        setResources();
        // animateOnLayout is still false here, so this sets progress to SCALE_END and the icon
        // starts fully drawn.
        setAnimateOnLayout(animateOnLayout);
    }


    private boolean animateOnLayout = false;

    /**
     * Each call with true adds another listener; the shared flag lets only the first layout change
     * restart the animation.
     */
    public void setAnimateOnLayout(boolean animate) {
        animateOnLayout = animate;
        if (animate) {
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (animateOnLayout) {
                        // Cleared before restarting so later layout passes do not replay the
                        // animation.
                        animateOnLayout = false;
                        resetAnimation();
                    }
                }
            });
        } else {
            progress = SCALE_END;
        }
    }


    private void setResources() {

        // Only the image resources present in the attributes get a view. The starting view is
        // added first, so the final one draws on top of it.
        if (iconInitBackground != 0) {
            iconInit = new ImageView(getContext());
            iconInit.setId(R.id.animatedIconViewInit);
            iconInit.setImageResource(iconInitBackground);
            if (iconMultiplyColor != 0) {
                iconInit.setColorFilter(getResources().getColor(iconMultiplyColor), android.graphics.PorterDuff.Mode.MULTIPLY);
            }
            RelativeLayout.LayoutParams fillParent = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(iconInit, fillParent);
        }

        if (iconFinalBackground != 0) {
            iconFinal = new ImageView(getContext());
            iconFinal.setId(R.id.animatedIconViewFinal);
            iconFinal.setImageResource(iconFinalBackground);
            if (iconMultiplyColor != 0) {
                iconFinal.setColorFilter(getResources().getColor(iconMultiplyColor), android.graphics.PorterDuff.Mode.MULTIPLY);
            }
            RelativeLayout.LayoutParams fillParent = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(iconFinal, fillParent);
        }


    }


    /**
     * Relies on both image views having been created by setResources. The guard ignores the call
     * unless progress is at or below SCALE_START, which resetAnimation ensures.
     */
    private void initAnimation() {
        if (progress > SCALE_START) {
            return;
        }
        iconFinal.setVisibility(INVISIBLE);
        iconInit.setVisibility(VISIBLE);

        animator.getHelper().interpolateValue(new AccelerateDecelerateInterpolator(), SCALE_START, SCALE_END, ANIMATION_FILL_DURATION_MS, new AnimationHelper.Callback<Float>() {
            @Override
            public void onProgress(Float value) {
                // The value is clamped so an interpolator overshoot cannot push the fill past the
                // full radius.
                progress = Math.min(value, SCALE_END);
                invalidate();
            }

            @Override
            public void onFinished() {
                Logger.d("onFinished ");
                progress = SCALE_END;
                iconFinal.setVisibility(VISIBLE);
                animator.getHelper().fadeInView(iconFinal, ANIMATION_FADE_IN_DURATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        // The starting image is hidden only after the fade-in, so no frame shows
                        // neither image.
                        iconInit.setVisibility(INVISIBLE);
                    }
                });
            }
        });


    }

    public void resetAnimation() {
        progress = SCALE_START;
        initAnimation();
    }

    /**
     * Takes a color resource id, resolved in dispatchDraw; invalidate repaints the dot.
     */
    public void setDotColorId(int dotColor) {
        this.dotBackgroundColor = dotColor;
        invalidate();
    }

    /**
     * Assumes both image views exist, so both image attributes must have been supplied.
     */
    public void setIconResource(Drawable initIcon, Drawable finalIcon) {
        iconInit.setImageDrawable(initIcon);
        iconFinal.setImageDrawable(finalIcon);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Example: a 200x160 canvas gives radius 80. With progress 50, animationRadius is
        // 80*50/100 = 40, and the fill circle is drawn at 36 after the 4px inset. The dot uses
        // radius 20.
        int radius = Math.min(width, height) / 2;
        int animationRadius = (int) ((float) radius * Math.max(0, Math.min(progress, SCALE_END)) / (float) SCALE_END);

        mPaint.setStyle(Paint.Style.FILL);

        // The background circle is skipped once the fill reaches the full radius, since the fill
        // then covers it.
        if (animationRadius < radius && iconBackgroundColor != 0) {
            mPaint.setColor(getResources().getColor(iconBackgroundColor));
            canvas.drawCircle(width / 2, height / 2, radius - 4, mPaint);
        }
        if (animatedLayerColor != 0) {
            mPaint.setColor(getResources().getColor(animatedLayerColor));
            canvas.drawCircle(width / 2, height / 2, animationRadius - 4, mPaint);
        }

        if (dotBackgroundColor != 0) {
            mPaint.setColor(getResources().getColor(dotBackgroundColor));
            canvas.drawCircle(width / 2, height / 2, (float) radius * 0.25f, mPaint);
        }

        // Called last so the image children paint over the circles.
        super.dispatchDraw(canvas);
    }

}
