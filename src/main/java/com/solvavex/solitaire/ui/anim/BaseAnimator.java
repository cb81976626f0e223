package com.solvavex.solitaire.ui.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;

public abstract class BaseAnimator {

    /**
     * get() builds a new helper on every call, so each animator owns its own instance.
     */
    private AnimationHelper helper = get();

    private FrameLayout viewContainer;

    public BaseAnimator(FrameLayout viewContainer) {
        this.viewContainer = viewContainer;
    }

    public AnimationHelper getHelper() {
        return helper;
    }

    public void clearAnimation(View view) {
        AnimationUtils.clearAnimation(view);
    }

    public static AnimationHelper get() {
        return new AnimationHelperImpl();
    }

    /**
     * Shake the view with rotation
     *
     * @param cycles   How many times to cycle back and forth
     * @param amount   How much to rotate in degrees
     * @param duration How long to animate
     */
    public void wiggle(View view, int cycles, float amount, int duration,
                       AnimationHelperCompat.AnimationCompleteListener listener) {
        // Clears a previous animation first, so that animation's listener does not fire when this
        // one replaces it.
        AnimationUtils.clearAnimation(view);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        final AnimationSet animSet = new AnimationSet(false);

        Animation anim = AnimationUtils.rotateAnimation(cycles, amount, duration, null);
        animSet.addAnimation(anim);

        // The listener goes on the set, not on the rotation, which is built without one, so it
        // fires once when the set ends.
        if (listener != null) {
            animSet.setAnimationListener(listener);
        }

        view.startAnimation(animSet);
    }

    public FrameLayout getOverlay() {
        return viewContainer;
    }

}
