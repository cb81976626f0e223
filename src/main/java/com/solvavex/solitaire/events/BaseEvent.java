package com.solvavex.solitaire.events;

/**
 * Base of the events posted on the global event bus. The sender lets subscribers tell whose
 * event it is.
 */
public class BaseEvent {

    public final Object sender;

    public BaseEvent(Object sender) {
        this.sender = sender;
    }
}
