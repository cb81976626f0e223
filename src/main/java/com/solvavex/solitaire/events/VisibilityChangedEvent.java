/*
 * Event that carries one immutable flag, set in the constructor and read through isVisible.
 */
package com.solvavex.solitaire.events;

/**
 * The sender was shown or hidden.
 */
public class VisibilityChangedEvent extends BaseEvent {

    private final boolean visible;

    public VisibilityChangedEvent(Object sender, boolean visible) {
        // The sender is handed to BaseEvent; only the flag is stored here.
        super(sender);
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
