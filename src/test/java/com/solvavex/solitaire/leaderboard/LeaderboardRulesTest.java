/*
 * Checks how LeaderboardApiHelper handles the weekly reset. When a leaderboard answer's week
 * number differs from the stored one, the helper either records last week's rank and score as the
 * pending reset or, if the answer lacks the old rank, makes one more request asking for it. The
 * tests post players' stats to the test server, shift its clock by whole weeks to change the week,
 * and read back the requests the helper sent. They also check how LeaderboardListAdapter lists the
 * player among the top rows and how a tie with the player is ranked on screen.
 */
package com.solvavex.solitaire.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.leaderboard.adapter.LeaderboardListAdapter;
import com.solvavex.solitaire.leaderboard.model.LeaderboardPlayer;
import com.solvavex.solitaire.leaderboard.model.LeaderboardResponse;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.receivers.WeekResetReceiver;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.worldtour.WorldTourTestBase;
import com.solvavex.stubs.server.Request;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The weekly reset rules of LeaderboardApiHelper, against the stand-in server, and the rows of the list. */
public class LeaderboardRulesTest extends WorldTourTestBase {
    /**
     * Session id for the player in the request tests, so the posted stats and the requests belong
     * to the same player.
     */
    private static final String SESSION = "session-rules";

    @Test
    public void aWeekChangeAnsweredWithoutTheOldRankIsAskedOnceMoreAndThatOldRankBecomesThePendingReset() throws Exception {
        // The player, under SESSION, has 4 wins this week and Lou has 6.
        postStats("0", SESSION, "anonymous", 4);
        postStats("40001", "s-other", "Lou", 6);
        assertEquals(List.of("false", "true"), oldRankAsked(request(false)));  // first week seen: asked again, nothing last week
        assertEquals("-1", pendingRank());

        // Moving the server clock a week on makes its next answer carry a new week.
        server.setTimeOffsetMillis(TimeUnit.DAYS.toMillis(7));
        List<Request> sent = request(false);
        assertEquals(List.of("false", "true"), oldRankAsked(sent));
        assertEquals("2", pendingRank());  // last week: second behind Lou, 4 wins
        // The pending reset also carries last week's score, the player's 4 wins.
        assertEquals("4", LeaderboardApiHelper.getPendingReset(context()).getScore() + "");

        // a request that asked for the old rank is not asked again, even when none comes back
        LeaderboardApiHelper.setPendingReset(context(), "-1", "-1");
        server.setTimeOffsetMillis(TimeUnit.DAYS.toMillis(14));
        // Only one request goes out, the one asking for the old rank, and no reset is pending
        // afterwards.
        assertEquals(List.of("true"), oldRankAsked(request(true)));
        assertEquals("-1", pendingRank());
    }

    @Test
    public void anOldRankCountsOnlyWhenTheWeekChanged() {
        LeaderboardResponse response = LeaderboardApiHelper.get("{\"players\":[],\"remainingTime\":1000,\"week_number\":7,"
                + "\"old_rank\":{\"rank\":\"3\",\"score\":\"2\"}}");
        AtomicBoolean retry = new AtomicBoolean(false);
        WeekResetReceiver.setWeekNumber(context(), 6);
        // The stored week is 6 and the answer's week is 7 with an old rank: the reset is taken, no
        // retry is asked for and the stored week moves to 7.
        assertTrue(LeaderboardApiHelper.handleReset(context(), response, retry));
        assertFalse(retry.get());
        assertEquals(7, WeekResetReceiver.getWeekNumber(context()));
        assertFalse(LeaderboardApiHelper.handleReset(context(), response, retry));  // same week again: no second reset

        LeaderboardResponse noOldRank = LeaderboardApiHelper.get("{\"players\":[],\"week_number\":8}");
        // Week 8 changes the week again, but without an old rank no reset is taken.
        assertFalse(LeaderboardApiHelper.handleReset(context(), noOldRank, retry));
        assertTrue(retry.get());  // week changed without the old rank: ask for it
        assertNull(LeaderboardApiHelper.get("").getOldRank());
    }

    @Test
    public void thePlayerIsListedOnceWhetherInTheTopThreeOrBelowIt() {
        // Each case yields four rows with the player marked once, whether he is ranked 4th below
        // the top three or 2nd within them.
        assertEquals(List.of("1", "2", "3", "4 you"), rows(4));
        assertEquals(List.of("1", "2 you", "3", "4"), rows(2));
    }

    @Test
    public void aTopThreePlayerMatchingTheScoreOfOneRankedBelowHimKeepsHisRank() throws Exception {
        server.setTimeOffsetMillis(-TimeUnit.DAYS.toMillis(14));  // a week of its own on the server
        postStats("30001", "s1", "Rita", 4);
        postStats("0", "zz-sven", "Sven", 2);  // ranked after the player on equal wins
        MainActivity activity = startPastFtue(true);
        postStats("0", new User(activity).getSessionId(), "anonymous", 2);
        openLeaderboard(activity);
        // The player keeps rank 2 and is listed above Sven, who has the same 2 wins and is listed
        // 3rd.
        assertEquals(List.of("1 4 wins", "2 2 wins You", "3 2 wins"), leaderboardRows(activity));
    }

    /** The adapter's rows for three other players and the player at that rank among ranks 1 to 4. */
    private static List<String> rows(int playerRank) {
        LeaderboardPlayer[] data = new LeaderboardPlayer[4];
        for (int rank = 1; rank <= 4; rank++) {
            data[rank - 1] = new LeaderboardPlayer();
            data[rank - 1].setRank(String.valueOf(rank));
            // Scores run 4, 3, 2, 1 for ranks 1 to 4; only the row at playerRank is marked
            // current, and the rest are marked top.
            data[rank - 1].setScore(String.valueOf(5 - rank));
            data[rank - 1].setRankType(rank == playerRank ? LeaderboardPlayer.RankType.current : LeaderboardPlayer.RankType.top);
        }
        LeaderboardListAdapter adapter = new LeaderboardListAdapter(context());
        adapter.setData(null, data);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            LeaderboardPlayer p = (LeaderboardPlayer) adapter.getItem(i);
            rows.add(p.getRank() + (p.isCurrent() ? " you" : ""));
        }
        return rows;
    }

    /** One leaderboard request as the screen makes it; the requests it sent, once its callback came. */
    private static List<Request> request(boolean oldRank) throws InterruptedException {
        // Counts the earlier requests so that only those made by this call are returned.
        int before = server.getRequests("/api-leaderboard/").size();
        AtomicReference<LeaderboardResponse> answer = new AtomicReference<>();
        LeaderboardApiHelper.makeLeaderboardRequest(context(), SESSION, null, 5, 5, oldRank, answer::set);
        assertTrue(settleUntil(() -> answer.get() != null, 5000));
        // The extra wait lets a request made after the callback reach the server before the list
        // is read.
        settle(300);
        List<Request> all = server.getRequests("/api-leaderboard/");
        return all.subList(before, all.size());
    }

    private static List<String> oldRankAsked(List<Request> requests) {
        // A request counts as asking only when old_rank is exactly "true"; a missing parameter
        // reads as false.
        return requests.stream().map(r -> String.valueOf("true".equals(r.query("old_rank")))).collect(java.util.stream.Collectors.toList());
    }

    private static String pendingRank() {
        LeaderboardPlayer pending = LeaderboardApiHelper.getPendingReset(context());
        // A pending reset without a rank and score reads as "-1".
        return pending.hasRankAndScore() ? String.valueOf(pending.getRank()) : "-1";
    }
}
