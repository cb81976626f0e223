package com.solvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.game.board.SolitaireBoard;

import org.junit.Test;

/**
 * The board's part of magic (SolitaireBoard.performMagicAnimated, as the board screen's magic
 * button runs it) reveals the lowest face-down card. Spending the magic and the store are the
 * screen's part (GameBoardTest).
 */
public class MagicTest extends GameModelTestBase {

    @Test
    public void magicPutsTheLowestFaceDownCardOnTheWasteAndCannotBeUndone() {
        deal(2, 17);
        SolitaireBoard board = playerBoard();
        assertTrue(drag(board, card(board, "6H"), pile(board, 0)));
        assertTrue(board.canUndo());
        assertTrue(board.canUseMagic());
        final boolean[] done = {false};

        // the 2s are the lowest face-down cards; 2D comes first in pile order
        board.performMagicAnimated(() -> done[0] = true);

        assertTrue(done[0]);
        assertEquals("2D", names(board.getWorkingDeck().getTopVisibleCard()));
        assertTrue(card(board, "2D").isVisible());
        assertTrue(pile(board, 1).getFaceDownCards().isEmpty());
        assertEquals("AH", names(pile(board, 1).getFaceUpCards()));
        assertEquals(24, board.getWorkingDeck().getFaceDownContainer().getAllCards().size());
        assertEquals(0, board.getBoardTotalPoints());
        assertFalse(board.canUndo());

        board.performMagicAnimated(null);
        assertEquals("2D 2S", names(board.getWorkingDeck().getFaceUpContainer().getAllCards()));
        assertEquals("JD 5C", names(pile(board, 3).getFaceDownCards()));
    }

    @Test
    public void magicRunsOutWhenNoCardIsFaceDown() {
        deal(2, 17);
        SolitaireBoard board = playerBoard();
        for (int i = 0; i < 21; i++) {
            assertTrue(board.canUseMagic());
            board.performMagicAnimated(null);
        }
        assertFalse(board.canUseMagic());
        assertEquals(21, board.getWorkingDeck().getFaceUpContainer().getAllCards().size());
        assertEquals("AH", names(pile(board, 1).getAllCards()));
    }
}
