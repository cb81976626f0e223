/*
 * Event carrying the card that moved; the card field is package-private and has no getter.
 */
package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;
import com.solvavex.solitaire.game.cards.Card;

public class CardMovedEvent extends BaseEvent {
    Card card;

    public CardMovedEvent(Object sender, Card card) {
        super(sender);
        this.card = card;
    }
}
