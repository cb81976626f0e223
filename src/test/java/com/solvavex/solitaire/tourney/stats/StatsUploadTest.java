/*
 * Runs the app against the stub GameServer and follows its MobileStats POSTs. One post is the
 * sign-in's, and one follows each round while the server is up. A round won while the server is
 * down is kept and goes out with the next round's result once the server is back. statsPosts keeps
 * only POSTs from the server's request log.
 */
package com.solvavex.solitaire.tourney.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.worldtour.WorldTourTestBase;
import com.solvavex.stubs.server.GameServer;
import com.solvavex.stubs.server.Request;

import org.junit.Test;

import java.util.List;

public class StatsUploadTest extends WorldTourTestBase {

    @Test
    public void eachGameIsPostedAndOneMadeWhileTheServerIsDownIsSentWithTheNext() throws Exception {
        MainActivity activity = startPastFtue(true);
        activity.findViewById(R.id.btnPlayGamesConnect).performClick();  // a Play Games id lets stats be sent
        assertTrue(settleUntil(() -> new User(activity).getPlayGamesId() != null && statsPosts().size() == 1, 5000));
        assertEquals(0, results(statsPosts().get(0)).get("games_played").getAsInt());  // the sign-in's empty set
        // Stored results are keyed by this session id.
        String session = new User(activity).getSessionId();

        // Round 1 won: the second post counts one game and one tourney played.
        winRound(activity, startRound(activity), false);
        assertTrue(settleUntil(() -> statsPosts().size() == 2, 5000));
        JsonObject first = results(statsPosts().get(1));
        assertEquals(1, first.get("games_played").getAsInt());
        assertEquals(1, first.get("tourneys_played").getAsInt());

        server.stop();  // round 2 is played offline: its result is kept
        winRound(activity, awaitBoard(activity), false);
        GamesDbHelper games = new GamesDbHelper(activity);
        // The offline round's result waits in the database.
        assertTrue(settleUntil(() -> games.countStoredGameResults(session) == 1, 10000));

        server = GameServer.startForApp();  // back on the same port
        winRound(activity, awaitBoard(activity), true);
        // The restarted server's log starts empty, so one post holds rounds 2 and 3 and the stored
        // row is gone.
        assertTrue(settleUntil(() -> statsPosts().size() == 1 && games.countStoredGameResults(session) == 0, 10000));
        JsonObject both = results(statsPosts().get(0));
        // Worked case: two games, both won, one as 4k, and the final won, so one tourney is won.
        assertEquals(2, both.get("games_played").getAsInt());
        assertEquals(2, both.get("games_won").getAsInt());
        assertEquals(1, both.get("games_won_4k").getAsInt());
        assertEquals(1, both.get("tourneys_won").getAsInt());
        assertNotNull(server.getStore().find(session));
        games.close();
    }

    private static List<Request> statsPosts() {
        List<Request> list = server.getRequests("/api/v2/MobileStats");
        // Drops every request to this path that is not a POST.
        list.removeIf(r -> !r.isPost());
        return list;
    }

    private static JsonObject results(Request post) {
        return JsonParser.parseString(post.form("data")).getAsJsonObject().getAsJsonObject("game_results");
    }
}
