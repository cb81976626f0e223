/*
 * Implements AnimationHelper with the legacy view Animation classes, which move and scale only
 * what is drawn, not the view's layout position. Fades and value interpolation animate nothing
 * here: they only post the completion callback after the duration. Translations and scales build a
 * TranslateAnimation or ScaleAnimation, start it on the view, and when it ends post the completion
 * handler to a new Handler, so the handler runs after the animation callback returns. Each Handler
 * binds to the calling thread's Looper, so these methods need a thread with a Looper, normally the
 * main thread.
 */
package com.solvavex.solitaire.ui.anim;

import android.animation.TimeInterpolator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelperCompat extends AnimationHelper {

    @Override
    public void fadeInView(final View view, final int duration, final Runnable completeHandler) {
        if (completeHandler != null) {
            // Leaves the view unchanged and only runs the handler once the duration has passed.
            new Handler().postDelayed(completeHandler, duration);
        }
    }

    @Override
    public void fadeOutView(final View view, final int duration, final Runnable completeHandler) {
        if (completeHandler != null) {
            new Handler().postDelayed(completeHandler, duration);
        }
    }

    @Override
    public void translateViewWithScale(final View view, final int destX, final int destY, final float scaleXY, final float anchor, final int duration, final Runnable completeHandler) {
        // The offsets are measured from the current left and top, so the view ends at destX and
        // destY in parent coordinates: with left 100 and destX 250 it moves by 150.
        TranslateAnimation translate = new TranslateAnimation(0, destX - view.getLeft(), 0, destY - view.getTop());
        // Scales about the view's center; anchor is not used.
        ScaleAnimation scale = new ScaleAnimation(1.0f, scaleXY, 1.0f, scaleXY, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        // true makes the translate and the scale share one interpolator.
        AnimationSet set = new AnimationSet(true);
        set.setDuration(duration);
        set.addAnimation(translate);
        set.addAnimation(scale);

        // fillAfter keeps the final frame drawn after the end, while the real layout position
        // stays unchanged.
        set.setFillAfter(true);
        set.setAnimationListener(new AnimationCompleteListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                if (completeHandler == null) {
                    return;
                }

                // Posting defers the handler until the animation callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        completeHandler.run();
                    }
                });
            }
        });
        view.startAnimation(set);
    }

    @Override
    public void translateLayoutWithScale(View view, int destX, int destY, float scaleXY, float anchor, int duration, Runnable completeHandler) {
        translateViewWithScale(view, destX, destY, scaleXY, anchor, duration, completeHandler);
    }

    @Override
    public void translateView(final View view, final int destX, final int destY, final int duration, final Runnable completeHandler) {
        translateView(view, destX, destY, duration, completeHandler, null);
    }

    @Override
    public void translateView(final View view, final int destX, final int destY, final int duration, final Runnable completeHandler, final Interpolator interpolator) {
        TranslateAnimation translate = new TranslateAnimation(0, destX - view.getLeft(), 0, destY - view.getTop());
        translate.setDuration(duration);
        translate.setFillAfter(true);
        if (interpolator != null) {
            translate.setInterpolator(interpolator);
        }
        translate.setAnimationListener(new AnimationCompleteListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationUtils.clearAnimation(view);
                if (completeHandler == null) {
                    return;
                }

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        completeHandler.run();
                    }
                });
            }
        });
        view.startAnimation(translate);
    }

    @Override
    public void translateLeftMargin(final View view, final int x, final int duration, final Runnable completeHandler) {
        translateLeftMargin(view, x, duration, completeHandler, null);
    }

    @Override
    public void translateLeftMargin(final View view, final int toX, final int duration, final Runnable completeHandler, final Interpolator interpolator) {
        // Moves only horizontally, from the current left edge to toX.
        TranslateAnimation translate = new TranslateAnimation(0, toX - view.getLeft(), 0, 0);
        translate.setDuration(duration);
        translate.setFillAfter(true);
        if (interpolator != null) {
            translate.setInterpolator(interpolator);
        }
        translate.setAnimationListener(new AnimationCompleteListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                //update position
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Writes the end position into leftMargin so the layout matches what was drawn.
                // The width is pinned to the current width so the margin change does not resize
                // the view. The cast needs the view's parent to use margin layout params.
                layoutParams.leftMargin = toX;
                layoutParams.width = view.getWidth();
                view.setLayoutParams(layoutParams);
                //stop animation
                view.clearAnimation();
                if (completeHandler == null) {
                    return;
                }

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        completeHandler.run();
                    }
                });
            }
        });
        view.startAnimation(translate);
    }

    @Override
    public void scaleView(final View view, final float scaleX, final float scaleY, final int duration, final Runnable completeHandler) {
        // Without fillAfter the view snaps back to its original size after the animation ends.
        ScaleAnimation scale = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(duration);
        scale.setAnimationListener(new AnimationCompleteListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                if (completeHandler == null) {
                    return;
                }

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        completeHandler.run();
                    }
                });
            }
        });
        view.startAnimation(scale);
    }

    @Override
    public void scaleLayout(View view, float scaleX, float scaleY, int duration, Runnable completeHandler) {
        scaleView(view, scaleX, scaleY, duration, completeHandler);
    }

    @Override
    public void interpolateValue(final TimeInterpolator interpolator, final float from, final float to, final int time, final Callback<Float> callback) {
        // The interpolator and the from and to values are not used. onProgress is never called
        // here, only onFinished after time milliseconds.
        if (callback == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onFinished();
            }
        }, time);
    }

    /**
     * Leaves start and repeat empty, so subclasses only need to implement onAnimationEnd.
     */
    public abstract static class AnimationCompleteListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(final Animation animation) {
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }
    }
}
