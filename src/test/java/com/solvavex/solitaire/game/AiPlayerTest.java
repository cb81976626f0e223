/*
 * Times the AI opponent on fixed deals by running the main looper's clock forward in one-second
 * steps. Each test deals a shuffle at an AI level, starts the round with game.resume and waits
 * through next for the following round-state event on the global bus. It then checks that event's
 * sender, state and timing. A player's STATE_STOP is posted straight to the bus, and the opponent
 * Player's scheduled forfeit time shows when the AI will give up.
 */
package com.solvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.events.GameStateChangedEvent;
import com.solvavex.solitaire.game.events.GameStateChangedEvent.GameState;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/**
 * The AI opponent, as Game starts it (Game.resume) and GameFragment talks to it over the
 * global bus. Its clock is the main looper's, run fast.
 */
public class AiPlayerTest extends GameModelTestBase {

    @Test
    public void theAiPlaysItsBoardAtItsLevelsPace() {
        // Level 17 wins shuffle 42 in 225 to 235 s of looper time and level 50 in 120 to 135 s, so
        // the higher level finishes the same board sooner.
        long level17 = secondsToWin(42, 17);
        assertTrue("level 17 won after " + level17 + " s", level17 >= 225 && level17 <= 235);
        long level50 = secondsToWin(42, 50);
        assertTrue("level 50 won after " + level50 + " s", level50 >= 120 && level50 <= 135);
    }

    @Test
    public void theAiReportsWhenItIsStuck() {
        deal(7, 17);
        game.resume();
        // Shuffle 7 leaves the AI stuck within 300 s, and a stuck board may still use magic.
        GameStateChangedEvent end = next(300);
        assertSame(game.getOpponentBoard(), end.sender);
        assertEquals(GameState.STATE_STUCK, end.state);
        assertTrue(game.getOpponentBoard().canUseMagic());
    }

    @Test
    public void afterThePlayerStopsTheAiForfeitsWithinTwentyToThirtySeconds() {
        deal(42, 17);
        game.resume();
        play(Duration.ofSeconds(10));
        // Points after ten seconds, kept to show later that the AI played on after the stop.
        int points = game.getOpponentBoard().getBoardTotalPoints();
        // what the board screen posts when the player ends the game while ahead
        GlobalEventBus.get().post(new GameStateChangedEvent(game.getPlayerBoard(), GameState.STATE_STOP));
        long stopped = SystemClock.uptimeMillis();
        // The scheduled forfeit is a wall-clock time in ms, so subtracting currentTimeMillis gives
        // the delay, which must be over 19 s and at most 30 s.
        long forfeitAt = opponent.getScheduledForfeitUTC() - System.currentTimeMillis();
        assertTrue(forfeitAt > 19_000 && forfeitAt <= 30_000);

        GameStateChangedEvent forfeit = next(60);
        long after = SystemClock.uptimeMillis() - stopped;
        assertSame(game.getOpponentBoard(), forfeit.sender);
        assertEquals(GameState.STATE_STOP, forfeit.state);
        // Measured on the looper's uptime clock, and up to a second past 30 s is allowed because
        // next advances in whole seconds.
        assertTrue("forfeited after " + after + " ms", after >= 20_000 && after <= 31_000);
        assertTrue("it played on meanwhile", game.getOpponentBoard().getBoardTotalPoints() > points);
    }

    @Test
    public void anAiThatGetsStuckWhileItsForfeitIsPendingForfeitsAtOnce() {
        // the AI gets stuck on shuffle 7 after about 115 s
        deal(7, 17);
        game.resume();
        // 100 s falls before the stuck point, so no round-state event may have arrived yet.
        play(Duration.ofSeconds(100));
        assertTrue(events(GameStateChangedEvent.class).isEmpty());
        GlobalEventBus.get().post(new GameStateChangedEvent(game.getPlayerBoard(), GameState.STATE_STOP));
        long stopped = SystemClock.uptimeMillis();

        GameStateChangedEvent end = next(60);
        assertSame(game.getOpponentBoard(), end.sender);
        assertEquals(GameState.STATE_STOP, end.state);
        // Getting stuck with a forfeit pending ends the round well before the 20 s minimum forfeit
        // delay.
        assertTrue(SystemClock.uptimeMillis() - stopped < 20_000);
    }

    private long secondsToWin(int shuffle, int level) {
        deal(shuffle, level);
        SolitaireBoard board = game.getOpponentBoard();
        long start = SystemClock.uptimeMillis();
        game.resume();
        play(Duration.ofSeconds(1));
        // After one second of looper time the AI has not scored.
        assertEquals("no move before it has looked", 0, board.getBoardTotalPoints());
        GameStateChangedEvent end = next(600);
        assertEquals(GameState.STATE_WIN, end.state);
        assertSame(board, end.sender);
        game.endGame();
        // Whole seconds from before resume to the win, with integer division dropping the
        // remainder.
        return (SystemClock.uptimeMillis() - start) / 1000;
    }

    /** The next round-state event, waiting at most this many seconds of the AI's clock. */
    private GameStateChangedEvent next(int maxSeconds) {
        // Counts the events already logged, so the first event after them is returned and not an
        // earlier one.
        int seen = events(GameStateChangedEvent.class).size();
        // Stops stepping as soon as a new event appears, so the clock lands within a second of it.
        // With maxSeconds 0 the looper does not run at all.
        for (int i = 0; i < maxSeconds && events(GameStateChangedEvent.class).size() == seen; i++) {
            play(Duration.ofSeconds(1));
        }
        List<GameStateChangedEvent> now = events(GameStateChangedEvent.class);
        assertTrue("no round-state event within " + maxSeconds + " s", now.size() > seen);
        // Index seen is the first new event, even if several arrived in the last step.
        return now.get(seen);
    }
}
