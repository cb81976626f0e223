/*
 * Event that carries no data of its own beyond its source object.
 */
package com.solvavex.solitaire.worldtour.event;

import com.solvavex.solitaire.events.BaseEvent;

public class EndPrefetch extends BaseEvent {
    public EndPrefetch(Object source) {
        super(source);
    }
}
