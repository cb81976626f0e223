package com.solvavex.solitaire.events;

/**
 * A page of a paged screen, such as a tutorial, asks to go on or to close.
 */
public class NavigationEvent extends BaseEvent {

    public enum NavigationType {
        NEXT,
        CLOSE
    }

    private final NavigationType type;

    public NavigationEvent(Object sender, NavigationType type) {
        super(sender);
        this.type = type;
    }

    public NavigationType getType() {
        return type;
    }
}
