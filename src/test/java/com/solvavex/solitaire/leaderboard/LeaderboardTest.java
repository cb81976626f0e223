package com.solvavex.solitaire.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.LeaderboardApiFragment;
import com.solvavex.solitaire.worldtour.WorldTourTestBase;
import com.solvavex.stubs.server.Request;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

public class LeaderboardTest extends WorldTourTestBase {

    @Test
    public void afterALostTourneyTheWeeklyLeaderboardListsTheTopThreeTheNeighboursAndThePlayerWithTheCountdown() throws Exception {
        String[] names = {"Ana", "Ben", "Cid", "Dee", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jon"};
        for (int i = 0; i < names.length; i++) {
            postStats("2000" + i, "s" + i, names[i], 12 - i); // 12 .. 3 wins
        }
        MainActivity activity = startPastFtue(true);
        loseRound(activity, startRound(activity));

        assertTrue(settleUntil(() -> modal(activity) instanceof LeaderboardApiFragment && activity.findViewById(R.id.list).isShown(), 15000));
        List<String> rows = new ArrayList<>();
        android.widget.ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.txtRank)).getText() + " " + ((TextView) row.findViewById(R.id.txtScore)).getText());
        }
        // top three, both neighbour slots above (nobody ranks below), then the player
        assertEquals(List.of("1 12 wins", "2 11 wins", "3 10 wins", "9 4 wins", "10 3 wins", "11 0 wins"), rows);
        assertEquals("You", ((TextView) list.getChildAt(5).findViewById(R.id.txtName)).getText().toString());

        Request ldb = server.getRequests("/api-leaderboard/").get(server.getRequests("/api-leaderboard/").size() - 1);
        assertEquals("5", ldb.query("extra_above"));
        long now = ldb.getTime();
        long weekEnd = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate()
                .with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        assertEquals(Utils.formatRemainingTimeMinimal(activity, (weekEnd - now) / 1000),
                ((TextView) activity.findViewById(R.id.txtTimeReduced)).getText().toString());
        assertTrue(server.getRequests("/api/v2/MobileStats").stream().anyMatch(r -> !r.isPost()));
        closeDialog(activity);
        screenshot(activity, "target/screens/leaderboard.png");
    }
}
