/*
 * Event carrying one purchased flag beside its source; the one-argument constructor leaves the
 * flag false, and the two-argument one sets it through the setter.
 */
package com.solvavex.solitaire.events;

public class MagicAmountChangedEvent extends BaseEvent {

    boolean purchased;

    public MagicAmountChangedEvent(Object source) {
        super(source);
    }

    public MagicAmountChangedEvent(Object source, boolean purchased) {
        super(source);
        setPurchased(purchased);
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
