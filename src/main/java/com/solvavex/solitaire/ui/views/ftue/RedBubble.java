/*
 * Supplies the red (default) background and arrow drawables for a tutorial bubble, chosen from the
 * entity's direction.
 */
package com.solvavex.solitaire.ui.views.ftue;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.ftue.FtueEntity;

public class RedBubble extends BubbleResource {

    public RedBubble(FtueEntity entity) {
        super(entity);
    }

    @Override
    public int getBackgroundResource() {
        // LEFT and RIGHT use the test_ftue boxes, and ABOVE and BELOW use the bottom and top
        // boxes. A direction matching no case falls back to the bottom box.
        switch (entity.getDirection()) {
            case LEFT:
                return R.drawable.test_ftue_bubble;
            case RIGHT:
                return R.drawable.test_ftue_bubble_right;
            case ABOVE:
                return R.drawable.bubble_box_bottom;
            case BELOW:
                return R.drawable.bubble_box_top;
        }
        return R.drawable.bubble_box_bottom;
    }

    @Override
    public int getArrowResource() {
        // Bottom-pointing arrow when entity.isAbove() is true, top-pointing in every other case.
        return entity.isAbove() ? R.drawable.bubble_arrow_bottom
                                   : R.drawable.bubble_arrow_top;
    }
}
