/*
 * Runs an endless, linear horizontal drift of half a view's measured width. Each pass takes 30
 * seconds, and the sign of direction picks which way the view moves.
 */
package com.solvavex.solitaire.worldtour.ui.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.concurrent.TimeUnit;

public class CloudAnimationHelper {

    private static final long CLOUDS_TRANSLATION_ANIM_DURATION_MS = TimeUnit.SECONDS.toMillis(30);

    public static void animateClouds(View v, int direction) {
        // Zero or a negative direction slides from minus half the width to 0; a positive direction
        // slides from 0 to minus half. A 2160-wide strip moves 1080, one identical tile, so each
        // repeat starts where the last one looked.
        TranslateAnimation cloudAnim = new TranslateAnimation(-v.getMeasuredWidth() / 2, 0, 0, 0);
        if (direction > 0) {
            cloudAnim = new TranslateAnimation(0, -v.getMeasuredWidth() / 2, 0, 0);
        }
        cloudAnim.setInterpolator(new LinearInterpolator());
        cloudAnim.setRepeatCount(Animation.INFINITE);
        cloudAnim.setDuration(CLOUDS_TRANSLATION_ANIM_DURATION_MS);
        v.startAnimation(cloudAnim);
    }
}
