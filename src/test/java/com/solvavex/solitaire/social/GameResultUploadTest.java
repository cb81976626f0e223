/*
 * Plays one won round for a player whose Facebook id, token and user id are saved before launch,
 * then checks the form the game posted to the server's store of results. The test waits on the
 * store until a result appears under that Facebook id, reads it under the store's lock, and checks
 * each field: the type, the ids and token, the win and tourney flags, and that the total is the
 * sum of its three point parts.
 */
package com.solvavex.solitaire.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.stubs.server.GameStore;

import org.junit.Test;

import java.util.Map;

public class GameResultUploadTest extends AppTestBase {

    @Test
    public void aWonRoundIsPostedToApiSyncWithItsScores() throws Exception {
        User user = new User(context());
        user.setFacebookId("100000000000031");
        user.setFacebookToken("EAAresultTOKEN");
        user.setUserId("77");
        MainActivity activity = startApp();

        // The round ends 20 to 0, a win, which the is_win check relies on; the points check below
        // expects at least those 20.
        endGame(activity, startRound(activity), 20, 0);
        activity.findViewById(R.id.btnContinue).performClick();

        assertTrue(settleUntil(() -> server.getStore().find("100000000000031") != null
                && !server.getStore().find("100000000000031").gameResults.isEmpty(), 5000));
        Map<String, String> posted;
        // The list is read under the store's monitor so it isn't read while it changes. A size of
        // exactly one shows that Continue posted the result once.
        synchronized (server.getStore()) {
            GameStore.Player p = server.getStore().find("100000000000031");
            assertEquals(1, p.gameResults.size());
            posted = p.gameResults.get(0);
        }
        assertEquals("2", posted.get("type"));
        assertEquals("77", posted.get("my_user_id"));
        assertEquals("EAAresultTOKEN", posted.get("access_token"));
        assertEquals("1", posted.get("is_win"));
        assertEquals("1", posted.get("tournament_stage"));
        assertEquals("0", posted.get("tournament_won"));
        int points = Integer.parseInt(posted.get("points_points"));
        assertTrue(points >= 20);
        // The total must equal points plus bonus plus king points, e.g. 20 + 5 + 0 gives 25.
        assertEquals(points + Integer.parseInt(posted.get("points_bonus")) + Integer.parseInt(posted.get("points_king")),
                Integer.parseInt(posted.get("points_total")));
    }
}
