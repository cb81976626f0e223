/*
 * Animates views for the solitaire UI in two ways. View.animate() moves, scales or fades a view's
 * drawn transform. A ValueAnimator tween instead rewrites the view's FrameLayout.LayoutParams
 * (width, height, margins) on each frame, so the layout itself changes. The layout variants fall
 * back to the transform variants when the view's params are not FrameLayout params. The methods
 * start the animation and return at once, and the optional Runnable or Callback runs from the end
 * listener, with null handlers skipped.
 */
package com.solvavex.solitaire.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import net.zenvevik.android.utils.Logger;

/**
 * Concrete AnimationHelper, handed out by BaseAnimator.get() as a new instance each time.
 */
public class AnimationHelperImpl extends AnimationHelper {

    @Override
    public void translateViewWithScale(final View view, int toX, int toY, float scaleX,
                                       float scaleY, int duration,
                                       final Runnable completeHandler) {
        // x and y are absolute positions in the parent, so translation is set to reach them, and
        // scaling is about the view's pivot. Each view has one ViewPropertyAnimator, so
        // setListener here replaces any listener from an earlier call on the same view.
        view.animate().setDuration(duration)
                .scaleX(scaleX)
                .scaleY(scaleY)
                .x(toX)
                .y(toY)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        if (completeHandler == null) {
                            return;
                        }

                        completeHandler.run();
                    }
                });
    }

    @Override
    public void translateLayoutWithScale(final View view, int toX, int toY, float scaleX,
                                         float scaleY, int duration,
                                         final Runnable completeHandler) {
        // Null source and dest leave the view's padding untouched during the tween.
        translateLayoutWithScale(view, null, null, toX, toY, scaleX, scaleY, duration,
                completeHandler);
    }

    @Override
    public void translateLayoutWithScale(final View view, final View source, final View dest,
                                         final int toX, final int toY,
                                         float scaleX, float scaleY, int duration,
                                         final Runnable completeHandler) {

        // On fallback, toX and toY are applied as x and y positions rather than as margins.
        if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            translateViewWithScale(view, toX, toY, scaleX, scaleY, duration, completeHandler);
            return;
        }

        // Width and height come from the params, not from the measured size as in scaleLayout, so
        // they are tweened as whatever numbers the params hold.
        final int initialWidth = ((FrameLayout.LayoutParams) view.getLayoutParams()).width;
        final int initialHeight = ((FrameLayout.LayoutParams) view.getLayoutParams()).height;
        final int initialLeftMargin = ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin;
        final int initialTopMargin = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;

        // The scale is taken against the starting params size and truncated: width 100 with scaleX
        // 1.5 gives 150.
        final int finalWidth = (int) (initialWidth * scaleX);
        final int finalHeight = (int) (initialHeight * scaleY);

        // The tween runs on a 0 to 1 fraction, and each property is linearly mapped from its start
        // to its target.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (float) animation.getAnimatedValue();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                // Each step truncates toward zero. With leftMargin 20, toX 120 and value 0.25, the
                // margin is 20 + (int)(100 * 0.25) = 45.
                lp.width = initialWidth + (int) ((float) (finalWidth - initialWidth) * value);
                lp.height = initialHeight + (int) ((float) (finalHeight - initialHeight) * value);
                lp.leftMargin = initialLeftMargin + (int) ((float) (toX - initialLeftMargin) * value);
                lp.topMargin = initialTopMargin + (int) ((float) (toY - initialTopMargin) * value);
                // dest is read whenever source is non-null, so the two must be passed together.
                // Padding is read live from both views on every frame.
                if (source != null) {
                    view.setPadding(source.getPaddingLeft()
                                    + (int) ((float) (dest.getPaddingLeft() - source.getPaddingLeft()) * value),
                            source.getPaddingTop()
                                    + (int) ((float) (dest.getPaddingTop() - source.getPaddingTop()) * value),
                            source.getPaddingRight()
                                    + (int) ((float) (dest.getPaddingRight() - source.getPaddingRight()) * value),
                            source.getPaddingBottom()
                                    + (int) ((float) (dest.getPaddingBottom() - source.getPaddingBottom()) * value));
                }
                // Reassigning the params requests a new layout, which is what makes the changed
                // size and margins take effect.
                view.setLayoutParams(lp);
            }
        });
        // A ValueAnimator also calls onAnimationEnd after a cancel, so the handler runs in that
        // case too.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (completeHandler == null) {
                    return;
                }
                
                completeHandler.run();
            }
        });
        // No interpolator is set, so the fraction follows ValueAnimator's default ease-in-out
        // rather than moving linearly in time.
        animator.setDuration(duration);
        animator.start();
    }

    @Override
    public void translateView(View view, int toX, int toY, int duration,
                              Runnable completeHandler) {
        // A null interpolator becomes a LinearInterpolator in the full overload.
        translateView(view, toX, toY, duration, completeHandler, null);
    }

    @Override
    public void translateView(final View view, int toX, int toY, int duration,
                              final Runnable completeHandler, Interpolator interpolator) {
        view.animate().setDuration(duration)
                .x(toX)
                .y(toY)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Removes any legacy Animation on the view, such as a wiggle, and detaches
                        // its listener before the handler runs.
                        AnimationUtils.clearAnimation(view);

                        if (completeHandler == null) {
                            return;
                        }

                        completeHandler.run();
                    }
                })
                .setInterpolator(interpolator == null ? new LinearInterpolator() : interpolator);
    }

    @Override
    public void translateLeftMargin(final View view, int toX, int duration,
                                    Runnable completeHandler, Interpolator interpolator) {
        // Only the horizontal position changes. y is set to getTop(), the layout top, which clears
        // any vertical translation: a view with top 50 and translationY 30 ends at y 50.
        translateView(view, toX, view.getTop(), duration, completeHandler, interpolator);
    }

    @Override
    public void translateLeftMargin(final View view, int toX, int duration,
                                    Runnable completeHandler) {
        translateView(view, toX, view.getTop(), duration, completeHandler);
    }

    @Override
    public void fadeInView(View view, int duration, Runnable completeHandler) {
        fadeInViewImpl(view, duration, completeHandler);
    }

    /**
     * Static, so it can be used without a helper instance. The alpha is reset to 0 first, so the
     * fade always starts from fully transparent, even on a partly visible view.
     */
    public static void fadeInViewImpl(View view, int duration, final Runnable completeHandler) {
        view.setAlpha(0f);
        view.animate().alpha(1f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        if (completeHandler == null) {
                            return;
                        }

                        completeHandler.run();
                    }
                });
    }

    @Override
    public void fadeOutView(View view, int duration, Runnable completeHandler) {
        fadeOutViewImpl(view, duration, completeHandler);
    }

    public static void fadeOutViewImpl(View view, int duration, final Runnable completeHandler) {
        // The alpha is reset to 1 first. Visibility is not changed, so the view stays in place at
        // alpha 0 after the fade.
        view.setAlpha(1f);
        view.animate().alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        if (completeHandler == null) {
                            return;
                        }

                        completeHandler.run();
                    }
                });
    }

    @Override
    public void scaleView(final View view, float scaleX, float scaleY,
                          int duration, final Runnable completeHandler) {
        Logger.d("scaleView " + scaleX + " " + scaleY);

        // Only the drawn transform is scaled, about the pivot, so the layout bounds and the
        // neighbouring views are unaffected.
        view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        if (completeHandler == null) {
                            return;
                        }

                        completeHandler.run();
                    }
                });
    }

    @Override
    public void scaleLayout(final View view, float scaleX, float scaleY,
                            int duration, final Runnable completeHandler) {
        // FrameLayout's has a different LayoutParams object, do the scale animation manually on
        // them
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {

            // Uses the measured size, so the view should already have been laid out. Its params
            // may then hold match or wrap values.
            final int initWidth = view.getMeasuredWidth();
            final int initHeight = view.getMeasuredHeight();

            final int initLeftMargin = ((FrameLayout.LayoutParams)
                    view.getLayoutParams()).leftMargin;
            final int initTopMargin = ((FrameLayout.LayoutParams)
                    view.getLayoutParams()).topMargin;

            // Only the width is tweened, and the height is derived from it to keep the starting
            // aspect ratio.
            ValueAnimator anim = ValueAnimator.ofInt(initWidth, (int) (initWidth * scaleX));
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    FrameLayout.LayoutParams layoutParams =
                            (FrameLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.width = val;
                    // Float division keeps the ratio exact before truncation: initWidth 200,
                    // initHeight 300 and val 220 give height 330.
                    layoutParams.height = (int) ((float) (val * initHeight) / initWidth);
                    // The margins move back by half the growth so the centre stays fixed. Width
                    // 200 to 220 lowers leftMargin by 10, and the halving truncates toward zero.
                    layoutParams.leftMargin = initLeftMargin -
                            (layoutParams.width - initWidth) / 2;
                    layoutParams.topMargin = initTopMargin -
                            (layoutParams.height - initHeight) / 2;
                    view.setLayoutParams(layoutParams);
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (completeHandler == null) {
                        return;
                    }

                    completeHandler.run();
                }
            });
            anim.setDuration(duration);
            anim.start();

        } else {
            // Without FrameLayout params, this falls back to the transform-only scale about the
            // pivot.
            scaleView(view, scaleX, scaleY, duration, completeHandler);
        }

    }

    @Override
    public void interpolateValue(TimeInterpolator interpolator,
                                 final float start, final float end,
                                 int duration, final Callback<Float> callback) {

        // The start and end values are not given to the animator. The 0 to 1 fraction is mapped
        // instead: start 10, end 30 and fraction 0.5 report 20.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // A null interpolator keeps ValueAnimator's default ease-in-out.
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (float) animation.getAnimatedValue();
                // The callback is checked on every frame, so a null callback still lets the
                // animation run silently.
                if (callback != null)
                    callback.onProgress(start + (end - start) * value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (callback == null) {
                    return;
                }

                // onFinished fires after the last onProgress, and it also fires after a cancel.
                callback.onFinished();
            }
        });
        animator.setDuration(duration);
        animator.start();
    }
}
