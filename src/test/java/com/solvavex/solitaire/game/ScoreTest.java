/*
 * Checks how foundation moves score on the player's and the opponent's boards and how a win is
 * scored. It reads both the board totals and the ScoreChangedEvent and GameStateChangedEvent
 * records the test base collects. A card sent to a foundation earns one base point, plus one bonus
 * point when neither board has played that card up before. A board that fills all four foundations
 * also gets the win bonus. Scores held in a saved GameState stay as they were when the game was
 * saved.
 */
package com.solvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.game.board.Foundation;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.enums.CardValue;
import com.solvavex.solitaire.game.events.GameStateChangedEvent;
import com.solvavex.solitaire.game.events.ScoreChangedEvent;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** The scores of both boards (ScoreHelper through SolitaireBoard), and the win. */
public class ScoreTest extends GameModelTestBase {

    @Test
    public void aFoundationCardScoresAPointPlusABonusWhenFirstAndFourKingsWinWithTheWinBonus() {
        deal(42, 50);
        SolitaireBoard board = playerBoard();
        SolitaireBoard opponentBoard = game.getOpponentBoard();
        assertTrue(drag(board, card(board, "AD"), board.getFoundations().get(2)));
        ScoreChangedEvent first = events(ScoreChangedEvent.class).get(0);
        assertSame(board, first.sender);
        // score is the board's new total and addedScore is the change: 1 base point plus 1 bonus
        // point for the first AD on either board.
        assertEquals(2, first.score);
        assertEquals(2, first.addedScore);
        assertEquals(1, board.getBoardTotalScore().basePoints);
        assertEquals(1, board.getBoardTotalScore().bonusPoints);

        // the AI plays the other board to the end: AD was not first there
        game.resume();
        // The AI plays the opponent board in one-second steps, up to 300 of them, until a
        // game-state event arrives.
        for (int i = 0; i < 300 && events(GameStateChangedEvent.class).isEmpty(); i++) {
            play(Duration.ofSeconds(1));
        }
        GameStateChangedEvent end = events(GameStateChangedEvent.class).get(0);
        assertSame(opponentBoard, end.sender);
        assertEquals(GameStateChangedEvent.GameState.STATE_WIN, end.state);
        assertTrue(opponentBoard.checkWin());
        for (Foundation foundation : opponentBoard.getFoundations()) {
            assertEquals(13, foundation.getAllCards().size());
            assertEquals(CardValue.KING, foundation.peekTopCard().getValue());
        }
        // 52 cards give 52 base points; AD was already up on the player's board, so only 51 earn
        // the bonus; 52 + 51 + 50 = 153.
        assertEquals(52, opponentBoard.getBoardTotalScore().basePoints);
        assertEquals(51, opponentBoard.getBoardTotalScore().bonusPoints);
        assertEquals(50, opponentBoard.getBoardTotalScore().winBonus);
        assertEquals(153, opponentBoard.getBoardTotalPoints());
        assertEquals(2, board.getBoardTotalPoints());
        assertFalse(board.checkWin());
    }

    @Test
    public void onlyCardsSentToAFoundationScore() {
        deal(2, 17);
        SolitaireBoard board = playerBoard();
        assertTrue(drag(board, card(board, "6H"), pile(board, 0)));
        // 24 draws empty the stock and the 25th turns the waste over, so drawing and recycling are
        // both covered.
        for (int i = 0; i < 25; i++) {
            board.getWorkingDeck().turnCard(true);
        }
        board.performMagicAnimated(null);
        // The 6H pile move, the stock turns and the magic all leave the score at 0.
        assertEquals(0, board.getBoardTotalPoints());
        List<ScoreChangedEvent> scores = events(ScoreChangedEvent.class);
        for (ScoreChangedEvent score : scores) {
            assertEquals(0, score.addedScore);
        }
        // a card the other board already has up scores its point only
        SolitaireBoard opponentBoard = game.getOpponentBoard();
        assertTrue(drag(opponentBoard, card(opponentBoard, "AH"), opponentBoard.getFoundations().get(0)));
        assertTrue(drag(board, card(board, "AH"), board.getFoundations().get(0)));
        assertEquals(2, opponentBoard.getBoardTotalPoints());
        // The opponent's AH came first and scores 2; the player's AH scores its base point only.
        assertEquals(1, board.getBoardTotalPoints());
    }

    @Test
    public void aScoreMadeAfterTheGameWasSavedLeavesTheSavedBoardsScoreAsItWas() {
        deal(42, 50);
        SolitaireBoard board = playerBoard();
        assertTrue(drag(board, card(board, "AD"), board.getFoundations().get(2)));
        // The save is taken after AD scored 2.
        GameState saved = new GameState().save(game);
        assertEquals(2, saved.getPlayerBoard().getBoardTotalPoints());

        // the stock's first card, AH, goes up too
        board.getWorkingDeck().turnCard(true);
        assertTrue(drag(board, card(board, "AH"), board.getFoundations().get(0)));
        assertEquals(4, board.getBoardTotalPoints());
        // The save keeps its own score: the player's later AH raises the live board to 4 while the
        // saved board stays at 2 with 1 base point.
        assertEquals(2, saved.getPlayerBoard().getBoardTotalPoints());
        assertEquals(1, saved.getPlayerBoard().getBoardTotalScore().basePoints);
    }
}
