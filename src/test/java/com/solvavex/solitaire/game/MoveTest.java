/*
 * Checks the rules for moving cards on the player's board through the test base's drag and tap
 * helpers, each of which returns whether the move was taken. Every test deals a fixed layout
 * first, so the card names and pile indices in the assertions refer to that deal. The foundations
 * are indexed hearts 0, spades 1, diamonds 2 and clubs 3, as the tests use them. A refused move
 * must leave every pile as it was, and a move that uncovers a face-down card must turn that card
 * up.
 */
package com.solvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.game.board.Foundation;
import com.solvavex.solitaire.game.board.SolitaireBoard;

import org.junit.Test;

/** Moves by drag and by tap, as GameFragment's card touch makes them. */
public class MoveTest extends GameModelTestBase {

    @Test
    public void validMovesGoPileToPileAndToTheFoundationTheInvalidIsPutBackAndTheExposedCardTurnsUp() {
        deal(2, 17);
        SolitaireBoard board = playerBoard();
        Foundation hearts = board.getFoundations().get(0);

        assertTrue(drag(board, card(board, "4D"), pile(board, 2)));
        assertEquals("5S 4D", names(pile(board, 2).getFaceUpCards()));
        assertEquals("5H", names(pile(board, 4).getFaceUpCards()));
        assertTrue(card(board, "5H").isVisible());
        // 4D left pile 4, so 5H below it is turned up and three face-down cards stay under it.
        assertEquals(3, pile(board, 4).getFaceDownCards().size());

        // a run goes with the card it is dragged by
        assertTrue(drag(board, card(board, "5S"), pile(board, 6)));
        // The whole run 5S 4D moves onto 6H, and pile 2 is left showing 6D, the card that was
        // under 5S.
        assertEquals("6H 5S 4D", names(pile(board, 6).getFaceUpCards()));
        assertEquals("6D", names(pile(board, 2).getFaceUpCards()));

        assertTrue(drag(board, card(board, "AH"), hearts));
        assertEquals("AH", names(hearts.getAllCards()));
        assertEquals("2D", names(pile(board, 1).getFaceUpCards()));
        assertTrue(card(board, "2D").isVisible());

        // 8C does not go on 4S: it is put back where it was
        assertFalse(drag(board, card(board, "8C"), pile(board, 5)));
        // All four cards are still in order: JD 2S 5C face down and 8C face up.
        assertEquals("JD 2S 5C 8C", names(pile(board, 3).getAllCards()));
        assertEquals("8C", names(pile(board, 3).getFaceUpCards()));
        // The refused card's container must be pile 3 again, not only its place in that pile's
        // card list.
        assertSame(pile(board, 3), card(board, "8C").getCardContainer());
        assertEquals("4S", names(pile(board, 5).getFaceUpCards()));

        // a tap sends 6D to the pile that takes it
        assertTrue(tap(board, card(board, "6D")));
        // Pile 0 is the first pile that takes 6D, a red 6 on the black 7C, and pile 2 then shows
        // JH.
        assertEquals("7C 6D", names(pile(board, 0).getFaceUpCards()));
        assertEquals("JH", names(pile(board, 2).getFaceUpCards()));
    }

    @Test
    public void pilesTakeAlternateColoursOneRankDownAndOnlyAKingWhenEmpty() {
        deal(23016, 17);
        SolitaireBoard board = playerBoard();
        assertTrue(drag(board, card(board, "AC"), board.getFoundations().get(3)));
        // Sending AC to its foundation empties pile 0, which the empty-pile checks below need.
        assertTrue(pile(board, 0).isEmpty());

        assertFalse("a queen on an empty pile", drag(board, card(board, "QH"), pile(board, 0)));
        assertTrue("a king on an empty pile", drag(board, card(board, "KD"), pile(board, 0)));
        assertFalse("a red queen on a red king", drag(board, card(board, "QH"), pile(board, 0)));
        assertFalse("a black 6 on a black 7", drag(board, card(board, "6C"), pile(board, 6)));
        assertFalse("two ranks down", drag(board, card(board, "7C"), pile(board, 4)));
        // None of the refused drags changed the piles they came from or were aimed at.
        assertEquals("KD", names(pile(board, 0).getAllCards()));
        assertEquals("5S 6H QH", names(pile(board, 2).getAllCards()));
        assertEquals("4D 2D KC QD QS 10D 7C", names(pile(board, 6).getAllCards()));
    }

    @Test
    public void foundationsTakeOneCardOfTheirSuitFromTheAceUp() {
        deal(23016, 17);
        SolitaireBoard board = playerBoard();
        Foundation hearts = board.getFoundations().get(0);
        Foundation spades = board.getFoundations().get(1);
        Foundation clubs = board.getFoundations().get(3);

        assertFalse("an ace of another suit", drag(board, card(board, "AC"), hearts));
        assertFalse("not an ace first", drag(board, card(board, "9D"), board.getFoundations().get(2)));
        assertTrue(drag(board, card(board, "AC"), clubs));
        assertTrue(drag(board, card(board, "KD"), pile(board, 0)));
        assertTrue(drag(board, card(board, "AS"), spades));
        assertEquals("AS", names(spades.getAllCards()));
        assertFalse("a 4 on an ace", drag(board, card(board, "4S"), spades));
        // 4S stays on pile 3 after it was refused by a spades foundation that holds only AS.
        assertEquals("10H 2S 10C 4S", names(pile(board, 3).getAllCards()));
    }

    @Test
    public void aTapPrefersTheFoundationThenTheFirstPileThatTakesTheCardButNeverItsOwnPile() {
        deal(9, 17);
        SolitaireBoard board = playerBoard();
        // AS would go on 2H (pile 2) and 2D (pile 3) too
        assertTrue(tap(board, card(board, "AS")));
        assertEquals("AS", names(board.getFoundations().get(1).getAllCards()));
        game.endGame();

        deal(1, 17);
        board = playerBoard();
        // 3C would go on 4D (pile 1) and 4H (pile 2): the first wins
        assertTrue(tap(board, card(board, "3C")));
        assertEquals("4D 3C", names(pile(board, 1).getFaceUpCards()));
        // tapped again, it is not put back on its own pile but goes on to 4H
        assertTrue(tap(board, card(board, "3C")));
        // A tap skips the pile the card is on, so 3C goes on to the next pile that takes it, and
        // pile 1 shows 4D again.
        assertEquals("4H 3C", names(pile(board, 2).getFaceUpCards()));
        assertEquals("4D", names(pile(board, 1).getFaceUpCards()));
        // 6C fits nowhere: it stays
        assertFalse(tap(board, card(board, "6C")));
        // A tap that finds no target returns false and leaves 6C alone on pile 0.
        assertEquals("6C", names(pile(board, 0).getAllCards()));
    }
}
