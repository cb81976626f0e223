/*
 * Checks the opening deal of a round on both boards. After dealing shuffle 2 at AI level 17, each
 * board must show pile i with i face-down cards under one visible face-up card and 24 unturned
 * cards in the stock. It must also have four empty foundations ordered hearts, spades, diamonds,
 * clubs, and no points. The layout string is then compared across the boards, and against a later
 * deal of shuffle 3.
 */
package com.solvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.game.board.CardPile;
import com.solvavex.solitaire.game.board.Foundation;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.enums.Suit;

import org.junit.Test;

/** A round deals 7 piles, the stock and 4 empty foundations on both boards, alike for one shuffle. */
public class DealTest extends GameModelTestBase {

    @Test
    public void aRoundDealsSevenPilesTheStockAndFourEmptyFoundationsAlikeOnBothBoards() {
        deal(2, 17);
        SolitaireBoard[] boards = {game.getPlayerBoard(), game.getOpponentBoard()};
        for (SolitaireBoard board : boards) {
            assertEquals(7, board.getPiles().size());
            for (int i = 0; i < 7; i++) {
                CardPile pile = pile(board, i);
                assertEquals("face down on pile " + i, i, pile.getFaceDownCards().size());
                assertEquals("face up on pile " + i, 1, pile.getFaceUpCards().size());
                assertTrue(pile.peekTopCard().isVisible());
                for (Card card : pile.getFaceDownCards()) {
                    assertFalse(card.isVisible());
                }
            }
            // The seven piles hold 0 + 1 + … + 6 = 21 face-down cards plus 7 face-up, 28 in all,
            // which leaves 24 of 52 in the stock.
            assertEquals(24, board.getWorkingDeck().getFaceDownContainer().getAllCards().size());
            assertTrue(board.getWorkingDeck().getFaceUpContainer().getAllCards().isEmpty());
            assertEquals(4, board.getFoundations().size());
            Suit[] suits = {Suit.HEARTS, Suit.SPADES, Suit.DIAMONDS, Suit.CLUBS};
            for (int i = 0; i < 4; i++) {
                Foundation foundation = board.getFoundations().get(i);
                assertTrue(foundation.isEmpty());
                assertEquals(suits[i], foundation.getSuit());
            }
            assertEquals(0, board.getBoardTotalPoints());
        }
        // the same shuffle, the same deal on both boards
        assertEquals("7C | 2D AH | JH 6D 5S | JD 2S 5C 8C | 2H KD 10D 5H 4D | 7D 5D QD 8D 10H 4S | 9C JC KC JS 3S QC 6H",
                layout(game.getPlayerBoard()));
        assertEquals(layout(game.getPlayerBoard()), layout(game.getOpponentBoard()));
        assertEquals(names(game.getPlayerBoard().getWorkingDeck().getFaceDownContainer().getAllCards()),
                names(game.getOpponentBoard().getWorkingDeck().getFaceDownContainer().getAllCards()));
        // another shuffle, another deal
        String shuffle2 = layout(game.getPlayerBoard());
        // deal replaces game without ending it, so the first round is ended here before the second
        // deal.
        game.endGame();
        deal(3, 17);
        assertNotEquals(shuffle2, layout(game.getPlayerBoard()));
    }

    private static String layout(SolitaireBoard board) {
        StringBuilder sb = new StringBuilder();
        for (CardPile pile : board.getPiles()) {
            // Joins each pile's cards bottom to top, with a bar between piles but none before the
            // first.
            sb.append(sb.length() > 0 ? " | " : "").append(names(pile.getAllCards()));
        }
        return sb.toString();
    }
}
