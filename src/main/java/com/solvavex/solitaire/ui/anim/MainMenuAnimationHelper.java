/*
 * Drives the main menu drawer by sliding a container in or out through left-margin animations from
 * a ViewAnimator helper, then showing or hiding the bottom menu icons and their labels. Opening
 * slides the container to margin zero, then posts one delayed task per icon, 50 ms apart; the task
 * for the last icon saves the open state, runs the open callback and re-enables the controls.
 * Closing disables the menu button and container, slides the container off-screen, hides the icons
 * and labels, saves the closed state and runs the close callback. moveAndRotate prepares the
 * controls and container before calling openMenu, and rotate spins a view one full turn on its
 * own.
 */
package com.solvavex.solitaire.ui.anim;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.solvavex.solitaire.game.helpers.GameConfigHelper;
import com.solvavex.solitaire.ui.views.MainMenuIconsImageView;

public class MainMenuAnimationHelper {

    //duration in ms for animation
    static final int ICON_FILL_ANIMATION_DURATION_MS = 50;
    /**
     * Slide time for both opening and closing; a close without animation uses 0 instead.
     */
    static final int MENU_DRAWER_TRANSLATION_DURATION_MS = 400;
    static final int MENU_BUTTON_TRANSLATION_DURATION_MS = 240;

    /**
     * Rotation time used when rotate is asked to show the motion; otherwise the turn takes 0 ms.
     */
    static final int ROTATE_ANIMATION_DURATION_MS = 240;

    /**
     * Runs after the last icon of an opening has appeared; null means nothing is notified.
     */
    private Runnable onOpened;
    /**
     * Runs at the end of a close, before the container is re-enabled; null means nothing is
     * notified.
     */
    private Runnable onClosed;

    public Context context;

    /**
     * Overwritten on each moveAndRotate with the menu button's location relative to the parent.
     */
    private int[] locationCoordinates = new int[2];
    /**
     * Refreshed only by a close without animation.
     */
    private int[] defaultSettingsBtnCoordinates = new int[2];

    final boolean ROTATE_FORWARDS = true;
    final boolean ROTATE_BACKWARDS = false;

    public ViewAnimator animationHelper;

    public MainMenuAnimationHelper(Context context)
    {
        this.context = context;
        // Built with a null base view; here it is used only through getHelper() to animate the
        // views passed in.
        animationHelper = new ViewAnimator(null);
    }

    public void registerOnOpen(Runnable onOpen)
    {
        this.onOpened = onOpen;
    }

    public void registerOnClosed(Runnable onClosed)
    {
        this.onClosed = onClosed;
    }

    public void closeMenu(boolean animate, boolean screenSizeGreaterThanMax,
                          final View menuButtonBtn, final View rotateView, final View menuContainer, final View[] bottomMenuIconsViews, final TextView[] bottomMenuTextViews, final View parent
    ){

        //disable buttons until animation is finished
        menuButtonBtn.setEnabled(false);
        // Both stay disabled until the slide's end runnable; it re-enables the button and then the
        // container last.
        menuContainer.setEnabled(false);

        // Without animation the container is hidden at once, but the slide below still runs with
        // duration 0, so the end runnable still hides the icons, stores the state and calls back.
        if(!animate)
        {
            //hide the container immediately
            menuContainer.setVisibility(View.INVISIBLE);

            //update default location
            defaultSettingsBtnCoordinates = AnimationUtils.getViewLocation(menuButtonBtn, parent);
        }

        int width = parent.getWidth();

        // Off-screen target: with a parent width of 1080 the container moves to -1080, past the
        // left edge; on screens past the maximum it moves to +1080, past the right edge.
        int leftMargin = -width;

        if(screenSizeGreaterThanMax)
            leftMargin = width;

        animationHelper.getHelper().translateLeftMargin(menuContainer, leftMargin, animate ? MENU_DRAWER_TRANSLATION_DURATION_MS : 0, new Runnable() {
            @Override
            public void run() {
                menuContainer.setVisibility(View.INVISIBLE);

                //hide icons on finish
                for (int i = 0; i < bottomMenuIconsViews.length; i++)
                {
                    bottomMenuIconsViews[i].setVisibility(View.INVISIBLE);

                    // The label array may be null, shorter than the icon array or hold nulls;
                    // those labels are skipped and only the icons are hidden.
                    if(bottomMenuTextViews!=null && bottomMenuTextViews.length>i && bottomMenuTextViews[i] != null)
                    {
                        bottomMenuTextViews[i].setVisibility(View.INVISIBLE);
                    }
                }

                //enable button
                menuButtonBtn.setEnabled(true);

                //store the closed menu state
                GameConfigHelper.setMenuState(context, GameConfigHelper.MENU_CLOSED);

                menuContainer.setVisibility(View.INVISIBLE);

                if(onClosed != null)
                {
                    onClosed.run();
                }

                menuContainer.setEnabled(true);
            }
        }, new DecelerateInterpolator());
    }

    /**
     * Does not make the container visible or disable anything itself, so callers such as
     * moveAndRotate do that first. With an empty icon array no task is posted, so the open state
     * is never saved and onOpened never runs.
     */
    public void openMenu(final View rotateView, final View menuContainer, final View[] bottomMenuIconsViews, final TextView[] bottomMenuTextViews) {
        animationHelper.getHelper().translateLeftMargin(menuContainer, 0, MENU_DRAWER_TRANSLATION_DURATION_MS, new Runnable() {
            @Override
            public void run() {
                //stagger the icon entry animation

                final Handler handler = new Handler();

                // The Handler is made while the slide's end runnable is running, so the icon tasks
                // run on that thread's looper.
                for (int i = 0; i < bottomMenuIconsViews.length; i++)
                {
                    final int index = i;
                    // Stagger delay counted from the end of the slide: the icon at index 3 appears
                    // 3 × 50 = 150 ms later.
                    final int time = i * ICON_FILL_ANIMATION_DURATION_MS;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomMenuIconsViews[index].setVisibility(View.VISIBLE);
                            if(bottomMenuTextViews!=null && bottomMenuTextViews.length>index && bottomMenuTextViews[index] != null)
                            {
                                bottomMenuTextViews[index].setVisibility(View.VISIBLE);
                            }

                            // Custom icon views restart their own animation each time they are
                            // shown.
                            if(bottomMenuIconsViews[index] instanceof MainMenuIconsImageView)
                            {
                                //restart the icon animation
                                ((MainMenuIconsImageView) bottomMenuIconsViews[index]).resetAnimation();
                            }

                            //if the last icon is shown
                            if (index == (bottomMenuIconsViews.length - 1)) {
                                //store the open menu state
                                GameConfigHelper.setMenuState(context, GameConfigHelper.MENU_OPEN);

                                if(onOpened!=null)
                                {
                                    onOpened.run();
                                }

                                //re-enable buttons
                                rotateView.setEnabled(true);
                                menuContainer.setEnabled(true);
                            }
                        }
                    }, time);
                }
            }
        }, new DecelerateInterpolator(1.8f));
    }

    /**
     * Entry point for opening. The menu button is passed to openMenu as its rotateView, so it is
     * the view re-enabled once the last icon appears; no rotation starts here.
     */
    public void moveAndRotate(boolean animate, final View menuButtonBtn, final View rotateLayout, final View menuContainer, final View[] bottomMenuIconsViews, final TextView[] bottomMenuTextViews, final View parent)
    {
        //disable buttons until animation is finished
        menuButtonBtn.setEnabled(false);
        menuContainer.setEnabled(false);

        //get layout location
        locationCoordinates = AnimationUtils.getViewLocation(menuButtonBtn, parent);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;

        //show container
        menuButtonBtn.setEnabled(false);
        // The container has to be visible before the slide starts, or the drawer would move
        // unseen.
        menuContainer.setVisibility(View.VISIBLE);

        openMenu(menuButtonBtn, menuContainer, bottomMenuIconsViews, bottomMenuTextViews);
    }

    /**
     * Forward turns 0 to 360 degrees and backward 0 to -360, both around the view's center. With
     * show false the duration is 0, so the view goes straight to the final angle and fill-after
     * keeps it there.
     */
    public void rotate(boolean show, boolean forward, final View rotateLayout){

        AnimationSet rotateAnimationSet = new AnimationSet(true);
        rotateAnimationSet.setInterpolator(new LinearInterpolator());

        RotateAnimation rotate;

        if(forward)
        {
            rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        else
        {
            rotate = new RotateAnimation(0.0f, -360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }

        rotate.setDuration(show?ROTATE_ANIMATION_DURATION_MS:0);

        //allow rotate to stick
        rotate.setFillAfter(true);

        rotate.setInterpolator(new DecelerateInterpolator(1.8f));

        rotateAnimationSet.addAnimation(rotate);

        rotateLayout.startAnimation(rotateAnimationSet);

    }


}
