/*
 * Checks the player's stock and waste through WorkingDeck.turnCard(true). Each call moves one
 * stock card face up to the waste. A call on an empty stock turns the whole waste back over, adds
 * a pass and posts a DeckResetEvent. The deal is fixed, so the first card drawn is 6C and the 14th
 * is AS.
 */
package com.solvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.board.WorkingDeck;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.events.DeckResetEvent;

import org.junit.Test;

/** The stock, as the board screen's click on it turns cards (WorkingDeck.turnCard(true)). */
public class StockTest extends GameModelTestBase {

    @Test
    public void drawingTurnsOneCardToTheWasteAndAnEmptyStockRecyclesTheWasteCountingThePass() {
        deal(2, 17);
        WorkingDeck deck = playerBoard().getWorkingDeck();

        deck.turnCard(true);
        assertEquals("6C", names(deck.getFaceUpContainer().getAllCards()));
        assertTrue(card(playerBoard(), "6C").isVisible());
        assertEquals(23, deck.getFaceDownContainer().getAllCards().size());

        for (int i = 0; i < 23; i++) {
            deck.turnCard(true);
        }
        assertTrue(deck.getFaceDownContainer().getAllCards().isEmpty());
        assertEquals(24, deck.getFaceUpContainer().getAllCards().size());
        // Emptying the stock by drawing is not a pass; only turning the waste over counts as one.
        assertEquals(0, deck.getPasses());
        assertTrue(events(DeckResetEvent.class).isEmpty());

        // a click on the empty stock turns the waste over
        deck.turnCard(true);
        assertTrue(deck.getFaceUpContainer().getAllCards().isEmpty());
        // All 24 cards come back face down, so the stock is full again.
        assertEquals(24, deck.getFaceDownContainer().getAllCards().size());
        for (Card card : deck.getFaceDownContainer().getAllCards()) {
            assertFalse(card.isVisible());
        }
        assertEquals(1, deck.getPasses());
        assertEquals(1, events(DeckResetEvent.class).size());
        assertEquals(1, events(DeckResetEvent.class).get(0).passes);
        assertSame(deck, events(DeckResetEvent.class).get(0).sender);

        // and the stock deals in the same order again
        deck.turnCard(true);
        // The recycled stock deals 6C first again, so turning the waste over keeps the draw order.
        assertEquals("6C", names(deck.getFaceUpContainer().getAllCards()));
    }

    @Test
    public void aCardPlayedFromTheWasteLeavesTheDeckAndEachRecycleCountsAPass() {
        deal(2, 17);
        SolitaireBoard board = playerBoard();
        WorkingDeck deck = board.getWorkingDeck();
        for (int i = 0; i < 14; i++) {
            deck.turnCard(true);
        }
        assertEquals("AS", names(deck.getTopVisibleCard()));
        assertTrue(tap(board, card(board, "AS")));
        assertEquals("AS", names(board.getFoundations().get(1).getAllCards()));
        // AS leaves the deck for the foundation, and 9H, the card drawn before it, is on top of
        // the waste again.
        assertEquals("9H", names(deck.getTopVisibleCard()));

        for (int pass = 1; pass <= 2; pass++) {
            // Draws until the stock is empty; the next call recycles the waste.
            while (!deck.getFaceDownContainer().getAllCards().isEmpty()) {
                deck.turnCard(true);
            }
            deck.turnCard(true);
            assertEquals(pass, deck.getPasses());
            // Each recycle brings back 23 cards, 24 less the AS played from the waste, and the
            // pass count goes up by one.
            assertEquals(23, deck.getFaceDownContainer().getAllCards().size());
        }
        assertEquals(2, events(DeckResetEvent.class).get(1).passes);
    }
}
