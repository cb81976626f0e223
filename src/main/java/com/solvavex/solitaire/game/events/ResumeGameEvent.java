/*
 * Sender-only event with no payload; its type alone is the message.
 */
package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

public class ResumeGameEvent extends BaseEvent {
    public ResumeGameEvent(Object sender) {
        super(sender);
    }
}
