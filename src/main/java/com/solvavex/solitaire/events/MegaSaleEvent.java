package com.solvavex.solitaire.events;

/**
 * The mega sale changed; MagicHelper posts it with true when a sale starts.
 */
public class MegaSaleEvent extends BaseEvent {

    public MegaSaleEvent(Object sender, boolean started) {
        super(sender);
    }
}
