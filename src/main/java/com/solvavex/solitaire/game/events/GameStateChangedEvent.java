package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

/**
 * Posted on the global bus by a board (or its AI) when the round ends for it: it won, it stopped
 * playing, or the AI found no move.
 */
public class GameStateChangedEvent extends BaseEvent {

    public enum GameState {
        STATE_WIN,
        STATE_STOP,
        STATE_STUCK
    }

    public final GameState state;

    public GameStateChangedEvent(Object sender, GameState state) {
        super(sender);
        this.state = state;
    }
}
