package com.solvavex.solitaire.events;

/**
 * A selection changed. With the flag it also says whether selecting all is now on.
 */
public class SelectionEvent extends BaseEvent {

    private boolean enabled;

    public SelectionEvent(Object sender) {
        super(sender);
    }

    public SelectionEvent(Object sender, boolean enabled) {
        super(sender);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
