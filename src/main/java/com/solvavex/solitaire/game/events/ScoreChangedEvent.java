/*
 * Event with two public int fields; the constructor takes score before addedScore, so mind the
 * argument order.
 */
package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

public class ScoreChangedEvent extends BaseEvent {
    public int addedScore;
    public int score;

    public ScoreChangedEvent(Object sender, int score, int addedScore) {
        super(sender);
        this.addedScore = addedScore;
        this.score = score;
    }
}
