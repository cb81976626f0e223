package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

/**
 * Posted on the global bus when the waste went back to the stock; passes counts the resets so far.
 */
public class DeckResetEvent extends BaseEvent {
    public final int passes;

    public DeckResetEvent(Object sender, int passes) {
        super(sender);
        this.passes = passes;
    }
}
