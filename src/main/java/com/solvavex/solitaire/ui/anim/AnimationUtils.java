package com.solvavex.solitaire.ui.anim;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class AnimationUtils {
    /**
     * Generates a shake animation,
     * @param cycles how many times to cycle back and forth
     * @param amplitude percentage in degrees of rotation from left to right
     * @param duration the time for the animation
     * @param listener for when the animator ends
     * @return Animation for shaking
     */
    public static Animation rotateAnimation(int cycles, float amplitude, int duration,
                                            AnimationHelperCompat.AnimationCompleteListener listener) {
        Animation anim;

        // Pivot is the view's centre. CycleInterpolator outputs sin(2π·cycles·t), so the view
        // swings between +amplitude and -amplitude and ends at 0 when cycles is whole.
        anim = new RotateAnimation(0, amplitude,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(duration);
        anim.setInterpolator(new CycleInterpolator(cycles));

        if (listener != null) {
            anim.setAnimationListener(listener);
        }

        return anim;
    }

    /**
     * Generates a scale animation
     * @param duration duration of the animation
     * @param listener for when animation ends
     * @return Animation to scale the view
     */
    public static Animation scaleAnimation(int duration, AnimationHelperCompat.AnimationCompleteListener listener) {
        // CycleInterpolator(0.5) gives sin(π·t). The view grows to 1.05x at the midpoint and
        // returns to 1x at the end, scaling about its centre.
        ScaleAnimation anim = new ScaleAnimation(1f, 1.05f, 1f, 1.05f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setInterpolator(new CycleInterpolator(0.5f));
        if (listener != null) {
            anim.setAnimationListener(listener);
        }
        return anim;
    }

    /**
     * Clears any animations properly
     * @param child to clear the animation for
     */
    public static void clearAnimation(View child) {
        if (child.getAnimation() != null) {
            // Clearing an animation that is running calls its end listener. Detaching the listener
            // first keeps that callback from firing.
            child.getAnimation().setAnimationListener(null);
            child.clearAnimation();
        }
    }

    /**
     * Gets a relative location to the root view
     * @param view to calculate coordinates for
     * @param rootView view to base coordinates from
     * @return calculated coordinates
     */
    public static int[] getViewLocation(View view, View rootView) {
        int[] relativeLoc = new int[2];
        // Both positions are screen coordinates, so the difference is the offset inside rootView.
        // A view at (300,500) under a root at (0,75) gives (300,425).
        view.getLocationOnScreen(relativeLoc);

        int[] rootLoc = new int[2];
        rootView.getLocationOnScreen(rootLoc);

        relativeLoc[0] -= rootLoc[0];
        relativeLoc[1] -= rootLoc[1];

        return relativeLoc;
    }

    public static void startAnimationDrawable(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) v).getDrawable();
            // The callback makes each frame change invalidate this view. setVisible(true, true)
            // restarts playback from the first frame. Any other view is ignored.
            frameAnimation.setCallback(v);
            frameAnimation.setVisible(true, true);
            frameAnimation.start();
        }
    }
}
