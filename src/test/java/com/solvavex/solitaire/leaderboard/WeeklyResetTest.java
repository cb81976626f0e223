/*
 * Exercises the weekly leaderboard reset: each test posts scores to the shared server, opens the
 * leaderboard once, then moves the server's clock ahead a week so the next opening looks at last
 * week's standings. The first test checks that the winner screen appears once, credits 5 magic and
 * leads on to the usual leaderboard. The second checks that a configuration change while that
 * screen is up recreates it without crediting again. Both compare magic against a count read after
 * the first opening, so anything that opening grants is already included.
 */
package com.solvavex.solitaire.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.LeaderboardApiFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardResetWinnerFragment;
import com.solvavex.solitaire.worldtour.WorldTourTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

public class WeeklyResetTest extends WorldTourTestBase {

    @Test
    public void whenTheServerWeekTurnsLastWeeksWinnerSeesTheWinnerScreenWithItsMagicOnce() throws Exception {
        MainActivity activity = startPastFtue(true);
        postStats("0", new User(activity).getSessionId(), "anonymous", 5);
        postStats("30001", "s1", "Kim", 3);

        openLeaderboard(activity);  // this week: rank 1, nothing to reset yet
        assertNull(shown(activity, LeaderboardResetWinnerFragment.class));
        // Read after the first opening, so the later expectation of magic + 5 counts only the
        // winner's reward.
        int magic = activity.getMagicHelper().getAvailableMagic();
        click(modal(activity), R.id.btnClose);
        settle(500);

        // Seven days ahead puts the server in the next week, so the week just posted to becomes
        // last week and its top player is due the reward.
        server.setTimeOffsetMillis(TimeUnit.DAYS.toMillis(7));
        openLeaderboard(activity);
        // The winner screen waits on a server answer, so this polls for up to ten seconds instead
        // of a fixed settle.
        assertTrue(settleUntil(() -> modal(activity) instanceof LeaderboardResetWinnerFragment, 10000));
        assertTrue(texts(modal(activity).getView()).contains("You won last week's leaderboard! Here are 5 free magic."));
        assertEquals(magic + 5, activity.getMagicHelper().getAvailableMagic());
        screenshot(activity, "target/screens/leaderboard-weekly-winner.png");
        shownView(modal(activity).getView(), R.id.btnContinue).performClick();
        // Continuing swaps the winner screen for the usual leaderboard modal, recognised once its
        // list is showing.
        assertTrue(settleUntil(() -> modal(activity) instanceof LeaderboardApiFragment && activity.findViewById(R.id.list).isShown(), 10000));
        click(modal(activity), R.id.btnClose);
        settle(500);

        // Same server week as the reward, so neither the screen nor another 5 magic may come back.
        openLeaderboard(activity);  // shown once
        settle(1000);
        assertNull(shown(activity, LeaderboardResetWinnerFragment.class));
        assertEquals(magic + 5, activity.getMagicHelper().getAvailableMagic());
    }

    @Test
    public void aRotationAtTheWinnerScreenKeepsItButDoesNotGrantItsMagicAgain() throws Exception {
        MainActivity activity = startPastFtue(true);
        // weeks of its own on the server, whose counts the other test's weeks don't share
        server.setTimeOffsetMillis(TimeUnit.DAYS.toMillis(14));
        postStats("0", new User(activity).getSessionId(), "anonymous", 5);
        openLeaderboard(activity);
        int magic = activity.getMagicHelper().getAvailableMagic();
        click(modal(activity), R.id.btnClose);
        settle(500);

        // Day 14 to day 21 crosses exactly one week boundary, so the week posted to above becomes
        // last week.
        server.setTimeOffsetMillis(TimeUnit.DAYS.toMillis(21));
        openLeaderboard(activity);
        assertTrue(settleUntil(() -> modal(activity) instanceof LeaderboardResetWinnerFragment, 10000));
        assertEquals(magic + 5, activity.getMagicHelper().getAvailableMagic());

        // The landscape qualifier plus configurationChange destroys and recreates the activity, so
        // the old reference is stale and the new one comes from the controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        MainActivity rotated = controller.get();
        // Waiting until the restored fragment is resumed lets whatever it runs on start finish
        // before magic is compared.
        assertTrue(settleUntil(() -> modal(rotated) instanceof LeaderboardResetWinnerFragment
                && modal(rotated).isResumed(), 5000));
        settle(500);
        // Still magic + 5: the recreated screen adds nothing.
        assertEquals(magic + 5, rotated.getMagicHelper().getAvailableMagic());
    }
}
