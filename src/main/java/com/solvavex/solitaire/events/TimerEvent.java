package com.solvavex.solitaire.events;

/**
 * A countdown ticked; 0 remaining means it ended.
 */
public class TimerEvent extends BaseEvent {

    private final long remaining;

    public TimerEvent(Object sender, long remaining) {
        super(sender);
        this.remaining = remaining;
    }

    /**
     * The time left, in milliseconds.
     */
    public long getRemaining() {
        return remaining;
    }
}
