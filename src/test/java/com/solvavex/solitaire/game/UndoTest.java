/*
 * Checks performUndoAnimated on the player's board. Each call takes back the latest recorded step,
 * whether a pile move, a foundation move or a stock draw, and restores where the cards are, which
 * of them are face up, and the score. Undos run newest first, and canUndo turns false once the
 * history is used up.
 */
package com.solvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.events.ScoreChangedEvent;

import org.junit.Test;

import java.util.List;

/** Undo, as the board screen's Undo button runs it (performUndoAnimated). */
public class UndoTest extends GameModelTestBase {

    @Test
    public void undoRestoresTheCardsAndTheScore() {
        deal(2, 17);
        SolitaireBoard board = playerBoard();
        assertFalse(board.canUndo());
        assertTrue(drag(board, card(board, "AH"), board.getFoundations().get(0)));
        assertEquals(2, board.getBoardTotalPoints());
        assertTrue(card(board, "2D").isVisible());

        assertTrue(board.canUndo());
        // Undoing the AH move also turns 2D, the card that move uncovered, face down again.
        board.performUndoAnimated(null);

        assertEquals("AH", names(pile(board, 1).getFaceUpCards()));
        assertEquals("2D", names(pile(board, 1).getFaceDownCards()));
        assertFalse(card(board, "2D").isVisible());
        assertTrue(board.getFoundations().get(0).isEmpty());
        assertEquals(0, board.getBoardTotalPoints());
        List<ScoreChangedEvent> scores = events(ScoreChangedEvent.class);
        assertEquals(0, scores.get(scores.size() - 1).score);
        // The undo posts a score change of -2, which brings the total back to 0.
        assertEquals(-2, scores.get(scores.size() - 1).addedScore);
        assertFalse(board.canUndo());
    }

    @Test
    public void undoStepsBackThroughRunMovesAndDrawsInTurnAndDoesNothingWithNoHistory() {
        deal(2, 17);
        SolitaireBoard board = playerBoard();
        final boolean[] done = {false};
        board.performUndoAnimated(() -> done[0] = true);
        assertTrue("the button's callback still runs", done[0]);

        assertTrue(drag(board, card(board, "4D"), pile(board, 2)));
        assertTrue(drag(board, card(board, "5S"), pile(board, 6)));
        board.getWorkingDeck().turnCard(true);
        assertEquals("6C", names(board.getWorkingDeck().getFaceUpContainer().getAllCards()));

        // The draw was the last step, so it is undone first: 6C goes back face down into the
        // stock.
        board.performUndoAnimated(null);
        assertTrue(board.getWorkingDeck().getFaceUpContainer().getAllCards().isEmpty());
        assertEquals(24, board.getWorkingDeck().getFaceDownContainer().getAllCards().size());
        assertFalse(card(board, "6C").isVisible());

        // Next comes the run move: 5S and 4D go back onto pile 2 together.
        board.performUndoAnimated(null);
        assertEquals("6H", names(pile(board, 6).getFaceUpCards()));
        assertEquals("JH 6D 5S 4D", names(pile(board, 2).getAllCards()));
        assertEquals("5S 4D", names(pile(board, 2).getFaceUpCards()));

        // Last comes the first move: 4D returns to pile 4, and 5H, which that move turned up, is
        // face down again.
        board.performUndoAnimated(null);
        assertEquals("2H KD 10D 5H 4D", names(pile(board, 4).getAllCards()));
        assertEquals("4D", names(pile(board, 4).getFaceUpCards()));
        assertFalse(card(board, "5H").isVisible());
        assertEquals("5S", names(pile(board, 2).getFaceUpCards()));
        assertFalse(board.canUndo());
    }
}
