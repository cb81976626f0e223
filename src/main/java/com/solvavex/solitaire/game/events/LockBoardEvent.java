package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

/**
 * Posted on the global bus by a board with the magnet on: lock is true while a magnet move runs.
 */
public class LockBoardEvent extends BaseEvent {
    public final boolean lock;

    public LockBoardEvent(Object sender, boolean lock) {
        super(sender);
        this.lock = lock;
    }
}
