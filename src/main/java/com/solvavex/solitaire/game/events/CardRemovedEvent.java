package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;
import com.solvavex.solitaire.game.cards.Card;

/**
 * Posted on a container's own bus for each card taken out of it.
 */
public class CardRemovedEvent extends BaseEvent {
    public final Card card;

    public CardRemovedEvent(Object sender, Card card) {
        super(sender);
        this.card = card;
    }
}
