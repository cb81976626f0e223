/*
 * Event that carries nothing beyond the source object given to BaseEvent.
 */
package com.solvavex.solitaire.worldtour.event;

import com.solvavex.solitaire.events.BaseEvent;

public class CacheEvent extends BaseEvent {

    public CacheEvent(Object source) {
        super(source);
    }
}
