/*
 * Event that carries no data of its own beyond its source object.
 */
package com.solvavex.solitaire.worldtour.event;

import com.solvavex.solitaire.events.BaseEvent;

public class UserIdAvailable extends BaseEvent {
    public UserIdAvailable(Object source) {
        super(source);
    }
}
