package com.solvavex.solitaire.game;

import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;

/**
 * Holds cards while they are in flight between two containers (a drag, an animation or a hint).
 * The cards keep pointing at the container they logically belong to, so the board still knows
 * where they came from. It has no event bus and takes no drops.
 */
public class TransferContainer extends CardContainer {
    private final CardSet cards;

    public TransferContainer(CardSet cards) {
        super(false);
        this.cards = cards;
    }

    @Override
    public Card peekTopCard() {
        return cards.getLast();
    }

    @Override
    public CardSet getAllCards() {
        return cards;
    }

    @Override
    public boolean canAddCards(CardSet cards) {
        return false;
    }

    @Override
    public void addCards(CardSet cards) {
        addCards(cards, true);
    }

    @Override
    public void addCards(CardSet cards, boolean skipValidation) {
        this.cards.addAll(cards);
    }

    @Override
    public Card takeTopCard() {
        return cards.isEmpty() ? null : cards.removeLast();
    }

    @Override
    public CardSet takeCards(CardSet cards) {
        CardSet taken = new CardSet();
        for (Card card : cards) {
            int index = this.cards.indexOf(card);
            if (index != -1) {
                taken.add(this.cards.get(index));
            }
        }
        this.cards.removeAll(taken);
        return taken;
    }
}
