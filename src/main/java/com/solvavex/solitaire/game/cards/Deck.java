package com.solvavex.solitaire.game.cards;

import com.solvavex.solitaire.game.enums.CardValue;
import com.solvavex.solitaire.game.enums.Suit;

import java.util.Collections;
import java.util.Random;

/**
 * The 52 cards of one deck, face down, in suit and rank order until shuffled.
 */
public class Deck extends CardSet {

    public Deck() {
        for (Suit suit : Suit.values()) {
            for (CardValue value : CardValue.values()) {
                Card card = new Card(suit, value);
                card.setVisible(false);
                add(card);
            }
        }
    }

    /**
     * The order depends only on the shuffle id, so two decks shuffled with the same id deal the
     * same game.
     */
    public void shuffle(int shuffleId) {
        Collections.shuffle(this, new Random(shuffleId));
    }
}
