package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

/**
 * Posted on a container's own bus when its last card left.
 */
public class ContainerEmptyEvent extends BaseEvent {

    public ContainerEmptyEvent(Object sender) {
        super(sender);
    }
}
