/*
 * Event type that carries nothing beyond the source given to BaseEvent.
 */
package com.solvavex.solitaire.events;

public class SoundChangedEvent extends BaseEvent {
    public SoundChangedEvent(Object source) {
        super(source);
    }
}
