package com.solvavex.solitaire.ui.views.ftue;

import com.solvavex.solitaire.game.ftue.FtueEntity;

/**
 * The drawables of a first-time message bubble, picked by the entity's direction.
 */
public abstract class BubbleResource {
    protected final FtueEntity entity;

    public BubbleResource(FtueEntity entity) {
        this.entity = entity;
    }

    public abstract int getBackgroundResource();

    public abstract int getArrowResource();
}
