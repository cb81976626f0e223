/*
 * Sender-only event with no payload; its type alone is the message.
 */
package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

public class PauseGameEvent extends BaseEvent {
    public PauseGameEvent(Object sender) {
        super(sender);
    }
}
