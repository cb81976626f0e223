/*
 * Tests GameResults counting, GamesDbHelper's store of unsent results kept per session, and
 * StatsHandler's sending. StatsHandler keeps a result until the user has a Play Games id, then
 * posts the stored results for the session and removes them. The two game helpers at the end build
 * every event the tests use.
 */
package com.solvavex.solitaire.tourney.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.game.events.GameResultEvent.GameStatus;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.worldtour.WorldTourTestBase;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** What a game result counts as, how unsent results are kept, and when they are sent. */
public class StatsRulesTest extends WorldTourTestBase {

    @Test
    public void aGameCountsByStatusAndRound() {
        GameResults won = new GameResults();
        won.addGame(game(1, GameStatus.WON));
        won.addGame(game(2, GameStatus.WON4K));
        won.addGame(game(3, GameStatus.WON));
        GameResults.Results sent = new GameResults.Results(won);
        // Worked case: rounds 1, 2 and 3 won (round 2 as WON4K) give 3 played and 3 won, since
        // WON4K counts as won. They give 1 won-4k, 1 tourney played (round 1 only) and 1 tourney
        // won (the round-3 win).
        assertEquals(List.of(3, 3, 1, 1, 1), List.of(sent.games_played, sent.games_won, sent.games_won_4k, sent.tourneys_played, sent.tourneys_won));

        GameResults lost = new GameResults();
        lost.addGame(game(3, GameStatus.LOST));
        lost.addGame(game(2, GameStatus.FORFEIT));
        // LOST and FORFEIT games still count as played.
        assertEquals(2, lost.count());
        assertFalse(lost.hasWonAnyRound());
        assertFalse(lost.hasWonTourney());  // a lost final wins no tourney
        assertEquals(0, lost.getTourneysPlayed());  // only a first round starts one
    }

    @Test
    public void unsentGamesAreKeptPerSessionForAWeek() {
        GamesDbHelper db = new GamesDbHelper(context());
        db.storeGameResults(game(1, GameStatus.WON, "a"));
        db.storeGameResults(game(2, GameStatus.WON4K, "a"));
        db.storeGameResults(game(1, GameStatus.LOST, "b"));
        // Session "a" holds two games, one of them WON4K; session "b" holds one.
        assertEquals(2, db.getGameResults("a").count());
        assertEquals(1, db.getGameResults("a").won4kTotal());
        // Each session id appears once, in the order a, b.
        assertEquals(List.of("a", "b"), db.getSessionIds());

        // The delete answers the number of rows removed.
        assertEquals(2, db.deleteGameResults("a"));
        assertEquals(1, db.countStoredGameResults("b"));
        SQLiteDatabase raw = db.getWritableDatabase();
        // Every stored row is backdated eight days, past the week kept, so cleanOldRecords removes
        // session "b"'s row.
        raw.execSQL("UPDATE games SET created = ?", new Object[] {System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)});
        db.cleanOldRecords();
        assertEquals(0, db.countStoredGameResults("b"));
        db.close();
    }

    @Test
    public void withoutALinkedAccountAGameIsKeptAndGoesOutWithTheSessionOnceOneIsLinked() throws Exception {
        User user = new User(context());
        String session = user.getSessionId();
        StatsHandler stats = new StatsHandler(context());
        GamesDbHelper db = new GamesDbHelper(context());

        // This event sets no session, yet it is stored under the user's session.
        stats.handleGameEvent(game(1, GameStatus.WON4K));
        assertTrue(settleUntil(() -> db.countStoredGameResults(session) == 1, 3000));
        // Without a linked account, nothing is posted.
        assertTrue(server.getRequests("/api/v2/MobileStats").isEmpty());

        user.setPlayGamesId("g1");
        // Once a Play Games id is set, handling the session posts its stored games and deletes
        // them.
        stats.handleSessionId(session, 0);
        assertTrue(settleUntil(() -> db.countStoredGameResults(session) == 0, 5000));
        // The post's form field "data" holds JSON whose game_results object carries the counts.
        JsonObject results = JsonParser.parseString(server.getRequests("/api/v2/MobileStats").get(0).form("data"))
                .getAsJsonObject().getAsJsonObject("game_results");
        assertEquals(1, results.get("games_won_4k").getAsInt());
        db.close();
    }

    private static GameResultEvent game(int round, GameStatus status, String session) {
        GameResultEvent game = game(round, status);
        game.setSessionId(session);
        return game;
    }

    /**
     * The event's source is the test class itself.
     */
    private static GameResultEvent game(int round, GameStatus status) {
        return new GameResultEvent(StatsRulesTest.class).setRound(round).setGameStatus(status);
    }
}
