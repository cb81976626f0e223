package com.solvavex.solitaire.events;

/**
 * Stored game results were sent; StatsHandler posts it with the number of older sessions to send
 * next.
 */
public class StatsEvent extends BaseEvent {

    public StatsEvent(Object sender, int olderSessions) {
        super(sender);
    }
}
