/*
 * Declares the view animations the UI uses. Each takes a duration and an optional Runnable to run
 * when it finishes, so callers can swap one implementation for another. Only the form of
 * translateLayoutWithScale that takes inner and outline views has a body: it ignores those two
 * views and calls the single-view form.
 */
package com.solvavex.solitaire.ui.anim;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.Interpolator;

public abstract class AnimationHelper {

    /**
     * Implementations report intermediate values through onProgress and call onFinished at the
     * end.
     */
    public interface Callback<T> {
        void onProgress(T value);

        void onFinished();
    }

    /**
     * x and y are the target position; the interpolator overloads let callers change the easing.
     */
    public abstract void translateView(View view, int x, int y, int duration, Runnable completeHandler);

    public abstract void translateView(View view, int x, int y, int duration, Runnable completeHandler, Interpolator interpolator);

    public abstract void translateLeftMargin(View view, int x, int duration, Runnable completeHandler);

    public abstract void translateLeftMargin(View view, int x, int duration, Runnable completeHandler, Interpolator interpolator);

    public abstract void translateViewWithScale(View view, int x, int y, float scale, float anchor, int duration, Runnable completeHandler);

    public void translateLayoutWithScale(View view, View innerView, View outlineView, int x, int y, float scale, float anchor, int duration, Runnable completeHandler) {
        translateLayoutWithScale(view, x, y, scale, anchor, duration, completeHandler);
    }

    public abstract void translateLayoutWithScale(View view, int x, int y, float scale, float anchor, int duration, Runnable completeHandler);

    public abstract void fadeInView(View view, int duration, Runnable completeHandler);

    public abstract void fadeOutView(View view, int duration, Runnable completeHandler);

    public abstract void scaleView(View view, float scaleX, float scaleY, int duration, Runnable completeHandler);

    public abstract void scaleLayout(View view, float scaleX, float scaleY, int duration, Runnable completeHandler);

    /**
     * Interpolate a float value over time
     */
    public abstract void interpolateValue(TimeInterpolator interpolator, float from, float to, int time, Callback<Float> callback);
}
