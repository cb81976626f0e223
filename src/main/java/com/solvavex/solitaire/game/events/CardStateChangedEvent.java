package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;
import com.solvavex.solitaire.game.cards.Card;

/**
 * Posted on a card's own bus when the card is turned face up or down.
 */
public class CardStateChangedEvent extends BaseEvent {
    public final Card card;

    public CardStateChangedEvent(Object sender, Card card) {
        super(sender);
        this.card = card;
    }
}
