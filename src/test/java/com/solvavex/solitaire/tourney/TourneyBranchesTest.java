/*
 * Walks the less common tourney paths through the running app. These are a first-round loss with
 * and without the FTUE, a drawn round, the feedback flow's negative branch, and the two other ways
 * out of the wait screen. It builds on TourneyTestBase's activity, controller and helpers, and
 * checks which fragment is shown as modal, dialog or board after each click or back press. Each
 * test either launches the app itself or takes the wait screen from waiting().
 */
package com.solvavex.solitaire.tourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.NavManager;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;
import com.solvavex.solitaire.ui.modals.CooldownOptionsFragment;
import com.solvavex.solitaire.ui.modals.EndgameFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardApiFragment;
import com.solvavex.solitaire.ui.modals.MagicStoreFragment;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;
import com.solvavex.solitaire.ui.modals.TourneyRoundFragment;
import com.solvavex.solitaire.ui.modals.feedback.FeedbackFlowFeedback;
import com.solvavex.solitaire.ui.modals.feedback.FeedbackFlowLike;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** The branches the tourney flow rests on: a loss in and past the FTUE, a draw, and the wait's other ways out. */
public class TourneyBranchesTest extends TourneyTestBase {

    /**
     * Loses round one 5 to 20 and leaves through the leaderboard. With ads, the confirm dialog
     * offering ad removal sits above the leaderboard and is closed with a back first. The last
     * back closes the leaderboard so the caller can step through the start flow.
     */
    private void loseTheFirstRound(boolean ads) throws InterruptedException {
        startTourneyToBoard();
        endRound(5, 20);
        click(awaitContinue(activity), R.id.btnContinue);
        assertTrue(await(() -> modal() instanceof LeaderboardApiFragment && modal().isResumed()));
        if (ads) {
            // Past the FTUE the tourney's end shows an interstitial, then offers the ad removal.
            assertTrue(await(() -> dialog() instanceof ConfirmDialogFragment && dialog().isResumed()));
            activity.onBackPressed();
            assertTrue(await(() -> dialog() == null && modal() instanceof LeaderboardApiFragment && modal().isResumed()));
        }
        activity.onBackPressed();
    }

    @Test
    public void pastTheFtueALostTourneyStartsTheWaitWhichShowsAfterTheLeaderboardAndClosesToTheMenu() throws Exception {
        // pastFtue moves the player beyond the first-time flow before launch, which is what makes
        // the ads and the wait apply.
        pastFtue();
        activity = startApp();
        loseTheFirstRound(true);
        throughStartFlowTo(CooldownOptionsFragment.class);
        // Read a moment after the wait began, it is over 14 minutes, in line with the 14:xx or
        // 15:xx shown by the countdown in TourneyFlowTest.
        assertTrue(activity.getTourneyHelper().getTourneyWaitTime() > TimeUnit.MINUTES.toMillis(14));
        assertFalse(activity.getTourneyHelper().isTourneyStarted());

        click(modal(), R.id.btnClose);
        // Closing the wait returns to the menu with an empty navigation stack, while the wait
        // keeps running.
        assertTrue(await(() -> board() instanceof MainMenuFragment && modal() == null));
        assertEquals("[]", activity.getNavigation().getStack().toString());
        assertTrue(activity.getTourneyHelper().getTourneyWaitTime() > 0);
    }

    @Test
    public void inTheFtueALostTourneyStartsNoWaitAndTheNextTourneyFollowsTheLeaderboard() throws Exception {
        activity = startApp();
        loseTheFirstRound(false);
        // In the FTUE the start flow goes straight to a new bracket, with no wait and at round one
        // of a fresh tourney.
        throughStartFlowTo(TourneyRoundFragment.class);
        assertEquals(0, activity.getTourneyHelper().getTourneyWaitTime());
        assertTrue(activity.getTourneyHelper().isTourneyStarted());
        assertEquals(1, activity.getCurrentTourney().getCurrentRound());
    }

    @Test
    public void aDrawIsSettledIntoAWinOrALossAndContinueFollowsIt() throws Exception {
        activity = startApp();
        startTourneyToBoard();
        // With equal scores the app settles the round either way. The test takes whichever header
        // shows and checks that the game status agrees with it.
        endRound(15, 15);
        EndgameFragment end = awaitContinue(activity);
        boolean won = header().equals(activity.getString(R.string.endgame_header_won));
        assertTrue(header(), won || header().equals(activity.getString(R.string.endgame_header_lost)));
        assertEquals(won ? GameResultEvent.GameStatus.WON : GameResultEvent.GameStatus.LOST, activity.getGameResult().getGameStatus());

        click(end, R.id.btnContinue);
        // A win moves on to round 2's bracket, and a loss ends the tourney at the leaderboard.
        if (won) {
            assertTrue(await(() -> modal() instanceof TourneyRoundFragment));
            assertEquals(2, activity.getCurrentTourney().getCurrentRound());
        } else {
            assertTrue(await(() -> modal() instanceof LeaderboardApiFragment));
            assertFalse(activity.getTourneyHelper().isTourneyStarted());
        }
    }

    @Test
    public void notLikingTheGameLeadsToTheFeedbackStepWhoseYesOpensTheMailAndNoCloses() throws Exception {
        activity = startApp();
        // As the end flow of a won tourney posts it.
        NavManager.post(new NavEvent(this, NavDef.Event.feedback_flow_like));
        assertTrue(await(() -> modal() instanceof FeedbackFlowLike && modal().isResumed()));
        // Cancel on the like step means not liking the game, which leads to the feedback step
        // rather than the rating step.
        click(modal(), R.id.btnCancel);
        assertTrue(await(() -> modal() instanceof FeedbackFlowFeedback && modal().isResumed()));
        click(modal(), R.id.btnConfirm);
        // Confirm starts a SENDTO mailto intent. Afterwards the feedback flow can still be shown,
        // unlike after rating in TourneyFlowTest.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        assertTrue(StatsHelper.canShowFeedbackFlow(activity));

        // Cancel closes the flow to the menu with an empty stack.
        click(modal(), R.id.btnCancel);
        assertTrue(await(() -> modal() == null && board() instanceof MainMenuFragment));
        assertEquals("[]", activity.getNavigation().getStack().toString());
    }

    /**
     * The trimmed header of the shown modal, which is compared with the won and lost strings.
     */
    private String header() {
        return ((TextView) view(modal(), R.id.txtHeader)).getText().toString().trim();
    }

    @Test
    public void withNoMagicTheWaitOpensTheStoreAndAWatchedVideoStartsATourney() throws Exception {
        CooldownOptionsFragment cooldown = waiting();
        // All magic spent in games.
        while (activity.getMagicHelper().useMagic("use_magic", "game")) {
            assertTrue(activity.getMagicHelper().getAvailableMagic() >= 0);
        }
        // With no magic, the magic start opens the store instead of starting a tourney, and back
        // returns to the wait.
        click(cooldown, R.id.btnStartTourneyMagic);
        assertTrue(await(() -> modal() instanceof MagicStoreFragment && modal().isResumed()));
        activity.onBackPressed();
        assertTrue(await(() -> modal() instanceof CooldownOptionsFragment && modal().isResumed()));

        // The wait fragment is fetched again after the back press, and its watch-ads button is
        // awaited rather than assumed to be shown.
        CooldownOptionsFragment again = (CooldownOptionsFragment) modal();
        assertTrue(await(() -> shown(again, R.id.btnWatchAds)));
        click(again, R.id.btnWatchAds);
        // The stand-in's video plays to its end; its close offers the ad removal, closed with back.
        assertTrue(await(() -> activity.getTourneyHelper().getUserHasWatchedVideo() && dialog() != null));
        // Back closes the ad-removal dialog. After the watched video, the video start button takes
        // the watch button's place.
        activity.onBackPressed();
        assertTrue(await(() -> dialog() == null && shown(again, R.id.btnStartTourneyVideo)));
        assertFalse(shown(again, R.id.btnWatchAds));
        click(again, R.id.btnStartTourneyVideo);
        assertTrue(await(() -> modal() instanceof TourneyRoundFragment));
        // Starting by video costs no magic, so the count stays 0.
        assertEquals(0, activity.getMagicHelper().getAvailableMagic());
        assertTrue(await(() -> board() instanceof GameFragment));
    }

    @Test
    public void whenTheWaitEndsTheFreeStartButtonStartsATourney() throws Exception {
        CooldownOptionsFragment cooldown = waiting();
        // While the wait runs, the free start button is hidden.
        assertFalse(shown(cooldown, R.id.btnStartTourneyCountdown));
        // Sixteen minutes later by the server's clock, the player comes back to the app.
        server.setTimeOffsetMillis(TimeUnit.MINUTES.toMillis(16));
        // The pause and resume is the player's return. After it the wait is over, so the free
        // start button shows and the countdown text is gone.
        controller.pause().resume();
        assertTrue(await(() -> shown(cooldown, R.id.btnStartTourneyCountdown)));
        assertFalse(shown(cooldown, R.id.txtCountdown));
        int magic = activity.getMagicHelper().getAvailableMagic();
        click(cooldown, R.id.btnStartTourneyCountdown);
        assertTrue(await(() -> modal() instanceof TourneyRoundFragment));
        // The free start costs no magic.
        assertEquals(magic, activity.getMagicHelper().getAvailableMagic());
    }
}
