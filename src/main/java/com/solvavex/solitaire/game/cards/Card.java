/*
 * Represents a playing card as a suit and value pair, with a visibility flag, a lock flag, an
 * owning container and a view reference. The two-argument constructor gives each card its own Otto
 * bus, and every setVisible call posts CardStateChangedEvent on it. Equality goes by suit and
 * value, while ordering goes by value alone.
 */
package com.solvavex.solitaire.game.cards;

import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.enums.CardValue;
import com.solvavex.solitaire.game.enums.Suit;
import com.solvavex.solitaire.game.events.CardStateChangedEvent;
import com.solvavex.solitaire.ui.views.PlayingCardView;
import com.squareup.otto.Bus;

public class Card implements Comparable<Card> {

    private Suit suit;
    private CardValue value;
    /**
     * New cards start face up and unlocked.
     */
    private boolean visible = true;
    private boolean locked = false;

    private Bus eventBus;
    private CardContainer cardContainer;
    private PlayingCardView cardView;

    public Card() {
    }

    public Card(Suit suit, CardValue value) {
        this.suit = suit;
        this.value = value;
        this.eventBus = new Bus();
    }

    public Suit getSuit() {
        return suit;
    }

    public CardValue getValue() {
        return value;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Posts even when the flag is unchanged; the card is both sender and subject.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        eventBus.post(new CardStateChangedEvent(this, this));
    }

    public CardContainer getCardContainer() {
        return cardContainer;
    }

    public void setCardContainer(CardContainer cardContainer) {
        this.cardContainer = cardContainer;
    }

    public PlayingCardView getCardView() {
        return cardView;
    }

    public void setCardView(PlayingCardView cardView) {
        this.cardView = cardView;
    }

    public Bus getEventBus() {
        return eventBus;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean equals(Object o){
        // Two distinct objects with the same suit and value are equal. Non-Card arguments fall
        // back to reference equality.
        if(o instanceof  Card){
            Card c = (Card) o;
            if(suit == c.suit && value == c.value)
                return  true;
            else
                return  false;
        }

        return super.equals(o);
    }

    @Override
    public String toString() {
        // Value text followed by the suit symbol from Suit.toString.
        return value.toString() + suit.toString();
    }

    @Override
    public int compareTo(Card card) {
        // Only intValue is compared, so a seven of spades and a seven of hearts compare 0 even
        // though equals returns false.
        if(getValue().intValue < card.getValue().intValue){
            return -1;
        } else if(getValue().intValue > card.getValue().intValue) {
            return 1;
        }

        return 0;
    }
}
