/*
 * Sets a city's star-rating image from the tourney's star count. A non-positive duration shows the
 * final image at once. Otherwise the image starts at zero stars and adds one star per step, with
 * each change pulsing the image briefly.
 */
package com.solvavex.solitaire.worldtour.ui.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.tourney.Tourney;

public class StarsHelper {

    /**
     * Static, so it is shared by all calls; each animated call resets it to 0 before its first
     * step.
     */
    private static int counter = 0;

    public static void setNumberOfStars(int currentRound, final View goldStarsContainer,
                                        final Tourney currentTourney, final int duration) {

        // with a positive duration the stars are revealed one by one instead of immediately
        final ImageView stars = (ImageView)goldStarsContainer.findViewById(R.id.imgStars);
        final int starsCount = currentTourney.getStarsCount();
        // Counts above 3 show the three-star image, and 0 or negative counts show the empty one.
        if (duration <= 0) {
            if (starsCount == 1) {
                stars.setImageResource(R.drawable.wt_city_stars_1);
            } else if (starsCount == 2) {
                stars.setImageResource(R.drawable.wt_city_stars_2);
            } else if (starsCount >= 3) {
                stars.setImageResource(R.drawable.wt_city_stars_3);
            } else {
                stars.setImageResource(R.drawable.wt_city_stars_0);
            }
        } else {
            stars.setImageResource(R.drawable.wt_city_stars_0);
            if (starsCount > 0) {
                counter = 0;
                // The first step runs after 300 ms and each later step after duration ms, until
                // counter reaches starsCount. With 2 stars and a duration of 600, one star appears
                // at 300 ms, two at 900 ms, then it stops.
                goldStarsContainer.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        counter++;
                        if (counter == 1) {
                            stars.setImageResource(R.drawable.wt_city_stars_1);
                        } else if (counter == 2) {
                            stars.setImageResource(R.drawable.wt_city_stars_2);
                        } else if (counter >= 3) {
                            stars.setImageResource(R.drawable.wt_city_stars_3);
                        } else {
                            stars.setImageResource(R.drawable.wt_city_stars_0);
                        }

                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.1f,
                                1.0f, 1.1f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // Scales to 110% around the centre and back. Each half lasts min(200,
                        // duration / 2): 600 gives 200 ms and 300 gives 150 ms.
                        scaleAnimation.setDuration(Math.min(200, duration / 2));
                        scaleAnimation.setRepeatMode(Animation.REVERSE);
                        scaleAnimation.setRepeatCount(1);
                        stars.startAnimation(scaleAnimation);

                        // For counts above 3 the steps go on until counter matches the count,
                        // while the image stays at three stars.
                        if (counter < starsCount) {
                            goldStarsContainer.postDelayed(this, duration);
                        }
                    }
                }, 300);
            }
        }
    }
}
