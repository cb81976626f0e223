package com.solvavex.solitaire.ui.anim;

import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.ui.views.LayedoutRelativeLayout;
import com.solvavex.solitaire.ui.views.ProfileView;

/**
 * Flies profile views over a top-level overlay. A copy is added there and animated to the
 * destination, then removed, and the destination is shown.
 */
public class TourneyAnimator extends BaseAnimator {

    /**
     * The length of time it takes the profile to move to its destination
     */
    public static final IntegerDimension DURATION_PLAYER_WIN_TRANSLATE = new IntegerDimension(
            DimensionDef.DimensionId.animation_tourney, DimensionDef.IntegerKey.animDurationMsPlayerWinTranslate);

    /**
     * The length of time it takes the profile to scale to the size
     * of its destination
     */
    public static final IntegerDimension DURATION_PLAYER_WIN_SCALE = new IntegerDimension(
            DimensionDef.DimensionId.animation_tourney, DimensionDef.IntegerKey.animDurationMsPlayerWinScale);

    public TourneyAnimator(FrameLayout baseView) {
        super(baseView);
    }

    /**
     * Adds a copy of the given view, to the top level of the screen so it can be
     * animated freely, Uses the view's own size properties
     *
     * @param original The original top level view
     *
     * @return The animation view that is on the top level
     */
    public ProfileView addAnimatedImage(View original) {

        // Get the location of the view relative to the overlay
        int[] orginialLocation = AnimationUtils.getViewLocation(original, getOverlay());

        // The copy takes the original's id, so both carry the same id while the copy is on the
        // overlay.
        ProfileView profileAnimationView = new ProfileView(original.getContext(), original.getId());

        // Create layout params based on the view size without padding
        int width = original.getMeasuredWidth() - original.getPaddingRight() - original.getPaddingLeft();
        int height = original.getMeasuredHeight() - original.getPaddingTop() - original.getPaddingBottom();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

        // Align to the top left of the overlay
        params.gravity = Gravity.LEFT | Gravity.TOP;

        params.topMargin = orginialLocation[1] + original.getPaddingTop();
        params.leftMargin = orginialLocation[0] + original.getPaddingLeft();

        profileAnimationView.setLayoutParams(params);

        // Add the view
        getOverlay().addView(profileAnimationView);

        return profileAnimationView;
    }

    /**
     * Adds a copy of the given view, to the top level of the screen so it can be
     * animated freely, Uses the view's own size properties with a width of half
     * the view's width
     *
     * @param original The original top level view
     *
     * @return The animation view that is on the top level
     */
    public ProfileView addAnimatedLayout(View original) {

        // Get the location of the view relative to the overlay
        int[] orginialLocation = AnimationUtils.getViewLocation(original, getOverlay());

        ProfileView profileAnimationView = new ProfileView(original.getContext(), original.getId());

        // Create layout params based on the view size
        int width = original.getMeasuredWidth() / 2;
        int height = original.getMeasuredHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

        // Align to the top left of the overlay
        params.gravity = Gravity.LEFT | Gravity.TOP;

        params.topMargin = orginialLocation[1];
        params.leftMargin = orginialLocation[0];

        profileAnimationView.setLayoutParams(params);

        // Add the view
        getOverlay().addView(profileAnimationView);

        return profileAnimationView;
    }

    /**
     * Animates a profile view from its source to its destination.
     *
     * @param profileView     The view that will be animated
     * @param profileViewSrc  Where the profile view is now
     * @param profileViewDest Where the profile view will be placed
     * @param scaleAlong      Whether to scale while translating
     * @param onDone          Called when the animation is finished
     */
    public void animateProfile(final View profileView, final View profileViewSrc, final View profileViewDest, final boolean scaleAlong, final Runnable onDone) {

        // Wait until the layout is done before animating
        if (profileView instanceof LayedoutRelativeLayout && !((LayedoutRelativeLayout) profileView).isLayoutDone() && profileView.getViewTreeObserver() != null) {

            // When the layout is done, start the animation again
            profileView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove the listener since it is only needed once
                    profileView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Re-entry runs after a layout pass; if isLayoutDone is still false, a new
                    // listener is added and it waits again.
                    animateProfile(profileView, profileViewSrc, profileViewDest, scaleAlong, onDone);

                }
            });

            // Trigger the layout
            getOverlay().requestLayout();
            getOverlay().invalidate();

            // The rest of the method runs only from the listener. A view that is not a
            // LayedoutRelativeLayout, or has no observer, animates at once.
            return;
        }

        // Location of the destination relative to the overlay
        int[] destLocation = AnimationUtils.getViewLocation(profileViewDest, getOverlay());

        // Center on the destination
        int xPos = destLocation[0] + (profileViewDest.getMeasuredWidth() - profileView.getMeasuredWidth()) / 2;
        // Centres the view on the destination. Example: destination at x 200, 100 wide, with a
        // view 60 wide gives 200 + 20 = 220. Integer division rounds toward zero.
        int yPos = destLocation[1] + (profileViewDest.getMeasuredHeight() - profileView.getMeasuredHeight()) / 2;

        // Width and height are scaled independently here, and the target given is the
        // destination's top-left, not the centred point. A zero measured view size makes the float
        // factors infinite.
        if (scaleAlong) {

            float scaleWidth = (float) profileViewDest.getMeasuredWidth() / profileView.getMeasuredWidth();
            float scaleHeight = (float) profileViewDest.getMeasuredHeight() / profileView.getMeasuredHeight();

            getHelper().translateLayoutWithScale(profileView, profileViewSrc, profileViewDest, destLocation[0], destLocation[1], scaleWidth, scaleHeight, DURATION_PLAYER_WIN_TRANSLATE.get(), new Runnable() {
                @Override
                public void run() {
                    onProfileAnimationFinished(profileView, profileViewDest, onDone);
                }
            });

        } else {
            // Translate to the position
            getHelper().translateView(profileView, xPos, yPos, DURATION_PLAYER_WIN_TRANSLATE.get(), new Runnable() {
                @Override
                public void run() {

                    // Clear the finished animation
                    AnimationUtils.clearAnimation(profileView);

                    // Now play the scale animation
                    float widthScale = (float) (profileViewDest.getMeasuredWidth() - profileViewDest.getPaddingLeft() - profileViewDest.getPaddingRight()) / profileView.getMeasuredWidth();
                    // Height reuses the width factor to keep the aspect ratio. Example: 100 px of
                    // destination content over a 50 px view gives 2.0 on both axes.
                    float heightScale = widthScale;

                    // Scaling starts only after the translation has finished and been cleared.
                    getHelper().scaleLayout(profileView, widthScale, heightScale, DURATION_PLAYER_WIN_SCALE.get(), new Runnable() {
                        @Override
                        public void run() {
                            onProfileAnimationFinished(profileView, profileViewDest, onDone);
                        }
                    });

                }
            });
        }
    }

    /**
     * Callback called when the profile animation is completed so
     * the view can be restored to the correct place
     */
    private void onProfileAnimationFinished(View profileView, View profileViewDest, Runnable onDone) {

        // Clear the finished animation
        AnimationUtils.clearAnimation(profileView);

        // Remove the copy and show the destination
        getOverlay().removeView(profileView);
        // The destination is made visible only after the copy is removed, so this method never
        // shows both at once.
        profileViewDest.setVisibility(View.VISIBLE);

        // Notify completion
        if (onDone != null) {
            // onDone is optional.
            onDone.run();
        }
    }
}
