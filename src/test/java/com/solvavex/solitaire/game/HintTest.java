package com.solvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.solvavex.solitaire.game.ai.AiPlayer;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.events.GameStateChangedEvent;
import com.solvavex.solitaire.game.helpers.HintHelper;

import org.junit.Test;

import java.time.Duration;

/**
 * The hint (HintHelper.getHint, as the board screen's Hint button asks it), in its order:
 * magnet, move, deck, magic, new game. The later hints need boards played on: the game's AI plays
 * the player's board for them.
 */
public class HintTest extends GameModelTestBase {

    @Test
    public void theHintNamesTheFirstHelpOfMagnetMoveDeckMagicAndNewGame() {
        deal(42, 17);
        SolitaireBoard board = playerBoard();
        HintHelper hints = new HintHelper(game);
        // AD on pile 4 would go up
        assertEquals(Hint.HintType.MAGNET, hints.getHint().getHintType());

        board.setMagnetActive(true);
        Hint move = hints.getHint();
        assertEquals(Hint.HintType.MOVE, move.getHintType());
        assertEquals("2S", names(move.getCardSet()));
        assertSame(pile(board, 0), move.getTargetContainer());

        // the AI wins the player's board: nothing is left to hint until the opponent is stuck
        assertEquals(GameStateChangedEvent.GameState.STATE_WIN, playersBoardByAi(board));
        assertNull(hints.getHint());
        opponent.setStuck(true);
        assertEquals(Hint.HintType.NEW_GAME, hints.getHint().getHintType());
        game.endGame();

        // nothing on the table of shuffle 7 fits anywhere, but the stock holds aces
        deal(7, 17);
        board = playerBoard();
        hints = new HintHelper(game);
        assertEquals(Hint.HintType.DECK, hints.getHint().getHintType());
        assertEquals(GameStateChangedEvent.GameState.STATE_STUCK, playersBoardByAi(board));
        assertEquals(Hint.HintType.MAGIC, hints.getHint().getHintType());
    }

    @Test
    public void theMoveHintPassesOverALockedPileWhetherItWouldBeTheSourceOrTheTarget() {
        deal(42, 17);
        SolitaireBoard board = playerBoard();
        HintHelper hints = new HintHelper(game);
        board.setMagnetActive(true);
        assertEquals("2S", names(hints.getHint().getCardSet()));

        // 3D's pile is locked, as while a drop on it is still landing: 8S on 9H is hinted instead
        pile(board, 0).setLocked(true);
        Hint move = hints.getHint();
        assertEquals("8S", names(move.getCardSet()));
        assertSame(pile(board, 1), move.getTargetContainer());
        pile(board, 0).setLocked(false);
        // so it is while 2S's own pile is locked, as while it is being dragged
        pile(board, 2).setLocked(true);
        move = hints.getHint();
        assertEquals("8S", names(move.getCardSet()));
        assertSame(pile(board, 1), move.getTargetContainer());
        game.endGame();

        // the fourth card from shuffle 7's stock, 6C, goes only on 7H: with that pile locked, the deck is hinted
        deal(7, 17);
        board = playerBoard();
        hints = new HintHelper(game);
        for (int i = 0; i < 4; i++) {
            board.getWorkingDeck().turnCard(true);
        }
        move = hints.getHint();
        assertEquals("6C", names(move.getCardSet()));
        assertSame(pile(board, 5), move.getTargetContainer());
        pile(board, 5).setLocked(true);
        assertEquals(Hint.HintType.DECK, hints.getHint().getHintType());
    }

    private GameStateChangedEvent.GameState playersBoardByAi(SolitaireBoard board) {
        int before = events(GameStateChangedEvent.class).size();
        AiPlayer ai = new AiPlayer(board, 50);
        ai.start();
        for (int i = 0; i < 600 && events(GameStateChangedEvent.class).size() == before; i++) {
            play(Duration.ofSeconds(1));
        }
        ai.endGame();
        return events(GameStateChangedEvent.class).get(before).state;
    }
}
