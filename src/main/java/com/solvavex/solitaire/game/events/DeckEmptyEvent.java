package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

/**
 * Posted on the global bus when the stock and the waste of a working deck are both empty.
 */
public class DeckEmptyEvent extends BaseEvent {

    public DeckEmptyEvent(Object sender) {
        super(sender);
    }
}
