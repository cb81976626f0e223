package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

/**
 * Posted on the global bus when a board's undo history changed.
 */
public class ActionHistoryChangedEvent extends BaseEvent {

    public ActionHistoryChangedEvent(Object sender) {
        super(sender);
    }
}
