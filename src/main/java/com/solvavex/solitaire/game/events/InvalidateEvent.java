package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

/**
 * Posted on a container's own bus when its cards changed order; the view lays them out again.
 */
public class InvalidateEvent extends BaseEvent {

    public InvalidateEvent(Object sender) {
        super(sender);
    }
}
