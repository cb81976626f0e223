package com.solvavex.solitaire.events;

/**
 * The store's version of the app was checked; the sender is the check's result.
 */
public class UpdateAvailableEvent extends BaseEvent {

    public UpdateAvailableEvent(Object sender) {
        super(sender);
    }
}
