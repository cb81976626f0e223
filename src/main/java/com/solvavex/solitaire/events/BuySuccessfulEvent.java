package com.solvavex.solitaire.events;

/**
 * A purchase went through.
 */
public class BuySuccessfulEvent extends BaseEvent {

    public BuySuccessfulEvent(Object sender) {
        super(sender);
    }
}
