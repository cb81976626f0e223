package com.solvavex.solitaire.ui.anim;

import android.widget.FrameLayout;

/**
 * The view animator is a class that helps create and
 * animate using a given view
 */
public class ViewAnimator extends BaseAnimator {

    /**
     * Constructor is in charge of setting base view
     * where all animations are played on
     *
     * @param mainView The view where all the animations take place
     */
    public ViewAnimator(FrameLayout mainView) {
        // All behaviour comes from BaseAnimator. MainMenuAnimationHelper passes a null base view.
        super(mainView);
    }
}
