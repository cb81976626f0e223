/*
 * Drives the leaderboard screen through the whole app against the test server. Players' weekly
 * stats are posted first, then the player finishes a tourney and the rows shown in the
 * LeaderboardApiFragment are read. The first test checks which rows are shown after a lost
 * tourney, the extra_above value sent, and the countdown to the end of the week. The second test
 * checks that after a won tourney the player's row is first shown in its old place, then swapped
 * with the row he passed, and shown in the new order at once when the leaderboard is reopened.
 */
package com.solvavex.solitaire.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardApiFragment;
import com.solvavex.solitaire.ui.modals.TourneyWinFragment;
import com.solvavex.solitaire.worldtour.WorldTourTestBase;
import com.solvavex.stubs.server.Request;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LeaderboardTest extends WorldTourTestBase {

    @Test
    public void afterALostTourneyTheWeeklyLeaderboardListsTheTopThreeTheNeighboursAndThePlayerWithTheCountdown() throws Exception {
        String[] names = {"Ana", "Ben", "Cid", "Dee", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jon"};
        for (int i = 0; i < names.length; i++) {
            postStats("2000" + i, "s" + i, names[i], 12 - i); // 12 .. 3 wins
        }
        MainActivity activity = startPastFtue(true);
        // Losing the round ends the tourney, and the leaderboard then opens without being asked
        // for.
        loseRound(activity, startRound(activity));

        assertTrue(settleUntil(() -> modal(activity) instanceof LeaderboardApiFragment && activity.findViewById(R.id.list).isShown(), 15000));
        // top three, both neighbour slots above (nobody ranks below), then the player
        assertEquals(List.of("1 12 wins", "2 11 wins", "3 10 wins", "9 4 wins", "10 3 wins", "11 0 wins You"), leaderboardRows(activity));

        // Reads the latest leaderboard request the server received.
        Request ldb = server.getRequests("/api-leaderboard/").get(server.getRequests("/api-leaderboard/").size() - 1);
        assertEquals("5", ldb.query("extra_above"));
        long now = ldb.getTime();
        // The week ends at 00:00 UTC on the next Monday after the request's date, and on a Monday
        // that is the following Monday. For example, a request on a Wednesday at 12:00 UTC leaves
        // 4 days 12 hours, or 388800 seconds.
        long weekEnd = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate()
                .with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // The countdown must match the remaining seconds formatted the same way.
        assertEquals(Utils.formatRemainingTimeMinimal(activity, (weekEnd - now) / 1000),
                ((TextView) activity.findViewById(R.id.txtTimeReduced)).getText().toString());
        // Besides the posted stats, at least one GET was made to the stats endpoint.
        assertTrue(server.getRequests("/api/v2/MobileStats").stream().anyMatch(r -> !r.isPost()));
        closeDialog(activity);
        screenshot(activity, "target/screens/leaderboard.png");
    }

    @Test
    public void aPlayerWhoClimbsSeesHisRowSwapWithTheOneHePassedOnce() throws Exception {
        server.setTimeOffsetMillis(-TimeUnit.DAYS.toMillis(14));  // a week of its own on the server
        String[] names = {"Ann", "Ben", "Cal", "Dee", "Eve", "Fay", "Gus"};
        for (int i = 0; i < names.length; i++) {
            postStats("3000" + i, "s" + i, names[i], 9 - i); // 9 .. 3 wins
        }
        postStats("0", "zz-hal", "Hal", 2);  // Hal and Ivy rank after the player on equal wins
        postStats("0", "zz-ivy", "Ivy", 2);
        MainActivity activity = startPastFtue(true);
        // The player has 1 win, below Hal and Ivy.
        postStats("0", new User(activity).getSessionId(), "anonymous", 1);
        openLeaderboard(activity);
        assertEquals(List.of("1 9 wins", "2 8 wins", "3 7 wins", "8 2 wins", "9 2 wins", "10 1 wins You"), leaderboardRows(activity));
        click(modal(activity), R.id.btnClose);
        settle(500);

        // A won tourney lifts him to 8th, past Hal: the leaderboard after the win screen lists the top three and his
        // neighbours, his row first below Hal's, then swaps the two into the new order.
        GameFragment board = startRound(activity);
        for (int round = 1; round <= 3; round++) {
            winRound(activity, board, false);
            // After the third win the tourney ends, so no next board is awaited.
            if (round < 3) {
                board = awaitBoard(activity);
            }
        }
        assertTrue(settleUntil(() -> modal(activity) instanceof TourneyWinFragment, 10000));
        click(modal(activity), R.id.btnClose);
        // passed shows the player at his new rank 8 with 2 wins but still below the row now ranked
        // 9; climbed shows the same rows in the new order.
        List<String> passed = List.of("1 9 wins", "2 8 wins", "3 7 wins", "7 3 wins", "9 2 wins", "8 2 wins You");
        List<String> climbed = List.of("1 9 wins", "2 8 wins", "3 7 wins", "7 3 wins", "8 2 wins You", "9 2 wins");
        // The rows are read at every layout, as the swap can start and end within one step.
        Set<List<String>> seen = new LinkedHashSet<>();
        // Adds each row list in the order it is first seen while the leaderboard modal is up; the
        // LinkedHashSet drops repeats across layouts.
        ViewTreeObserver.OnGlobalLayoutListener layouts = () -> {
            List<String> rows = modal(activity) instanceof LeaderboardApiFragment ? leaderboardRows(activity) : List.of();
            if (!rows.isEmpty()) {
                seen.add(rows);
            }
        };
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layouts);
        assertTrue(settleUntil(() -> modal(activity) instanceof LeaderboardApiFragment && climbed.equals(leaderboardRows(activity)), 10000));
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layouts);
        // Exactly two orders were seen, the old one and then the new one, so no other row order
        // was shown in between.
        assertEquals(List.of(passed, climbed), new ArrayList<>(seen));
        screenshot(activity, "target/screens/leaderboard-climbed.png");
        click(modal(activity), R.id.btnClose);
        settle(500);

        // Opened again: the new order at once, no swap.
        openLeaderboard(activity);
        Set<List<String>> again = new LinkedHashSet<>();
        // Reads the rows ten times over about a second; only the new order may appear.
        for (int i = 0; i < 10; i++) {
            again.add(leaderboardRows(activity));
            settle(100);
        }
        assertEquals(Set.of(climbed), again);
    }
}
