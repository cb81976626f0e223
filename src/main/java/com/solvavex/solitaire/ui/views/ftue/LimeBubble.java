/*
 * Supplies the lime-coloured background and arrow drawables for a tutorial bubble, chosen from the
 * entity's direction.
 */
package com.solvavex.solitaire.ui.views.ftue;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.ftue.FtueEntity;

public class LimeBubble extends BubbleResource {

    public LimeBubble(final FtueEntity entity) {
        super(entity);
    }

    /**
     * Each direction maps to its own lime box. A direction matching no case returns the non-lime
     * bubble_box_bottom.
     */
    @Override
    public int getBackgroundResource() {
        switch (entity.getDirection()) {
            case LEFT:
                return R.drawable.ftue_box_lime_left;
            case RIGHT:
                return R.drawable.ftue_box_lime_right;
            case ABOVE:
                return R.drawable.bubble_box_lime_bottom;
            case BELOW:
                return R.drawable.bubble_box_lime_top;
        }
        return R.drawable.bubble_box_bottom;
    }

    /**
     * Only two arrows exist: bottom-pointing when entity.isAbove() is true, top-pointing
     * otherwise, including LEFT and RIGHT, where onMeasure does not make the arrow visible.
     */
    @Override
    public int getArrowResource() {
        return entity.isAbove() ? R.drawable.bubble_arrow_lime_bottom
                                   : R.drawable.bubble_arrow_lime_top;
    }
}
