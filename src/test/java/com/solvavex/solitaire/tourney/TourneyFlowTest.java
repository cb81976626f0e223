/*
 * Follows the main tourney path through the running app. It covers the start flow from the menu to
 * the bracket and its countdown, and the end screen's score count-up with its routes to the next
 * round or the tourney's end. It also covers a three-round win through the win screen, leaderboard
 * and rating flow, the wait and skipping it with magic, and quitting a game. Like
 * TourneyBranchesTest it uses TourneyTestBase's activity and helpers, checking after each step
 * which fragment is modal, dialog or board and, where a test ends at the menu, that the navigation
 * stack prints as [].
 */
package com.solvavex.solitaire.tourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.helpers.GameConfigHelper;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;
import com.solvavex.solitaire.ui.modals.CooldownOptionsFragment;
import com.solvavex.solitaire.ui.modals.EndgameFragment;
import com.solvavex.solitaire.ui.modals.FreeMagicFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardApiFragment;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;
import com.solvavex.solitaire.ui.modals.SalesFragment;
import com.solvavex.solitaire.ui.modals.TourneyRoundFragment;
import com.solvavex.solitaire.ui.modals.TourneyWinFragment;
import com.solvavex.solitaire.ui.modals.feedback.FeedbackFlowLike;
import com.solvavex.solitaire.ui.modals.feedback.FeedbackFlowRate;
import com.solvavex.solitaire.ui.views.ProfileView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A tourney from the main menu to its end, the wait and a forfeit. */
public class TourneyFlowTest extends TourneyTestBase {

    /**
     * The eight first-round bracket slots, of which the first is the player's own.
     */
    private static final int[] FIRST_ROUND = {R.id.imgRound1Player1, R.id.imgRound1Player2, R.id.imgRound1Player3,
            R.id.imgRound1Player4, R.id.imgRound1Player5, R.id.imgRound1Player6, R.id.imgRound1Player7, R.id.imgRound1Player8};
    /**
     * The later-round slots, four for round two and two for round three, matching an 8-4-2
     * bracket. They exist in the layout before those rounds are played.
     */
    private static final int[] LATER_ROUNDS = {R.id.imgRound2Player1, R.id.imgRound2Player2, R.id.imgRound2Player3,
            R.id.imgRound2Player4, R.id.imgRound3Player1, R.id.imgRound3Player2};

    @Test
    public void theMenuStartsATourneyThroughTheStartFlowToTheBracketAndTheBoard() throws Exception {
        activity = startApp();
        // The server's sale is on and the daily free magic is due, so both show; no wait yet, so no cooldown.
        assertTrue(await(() -> activity.checkSale(activity.getSalesHelper().getCurrentSale(MagicHelper.isUserBuyer(activity)))));
        clickStartTourney(activity);
        // The start flow shows the sale, then free magic, then the bracket, in that order.
        assertEquals(Arrays.asList(SalesFragment.class, FreeMagicFragment.class, TourneyRoundFragment.class),
                throughStartFlowTo(TourneyRoundFragment.class));

        Tourney tourney = activity.getCurrentTourney();
        assertEquals(1, tourney.getCurrentRound());
        // Names are gathered in a set, so a size of 7 means the seven opponents all have different
        // names, and none is named Opponent.
        Set<String> names = new HashSet<>();
        for (Player opponent : tourney.getOpponents()) {
            names.add(opponent.getName());
        }
        assertEquals(7, names.size());
        assertFalse(names.contains("Opponent"));

        TourneyRoundFragment bracket = (TourneyRoundFragment) modal();
        for (int id : LATER_ROUNDS) {
            assertNotNull(view(bracket, id));
        }
        for (int id : FIRST_ROUND) {
            // Each first-round slot is shown with an image loaded.
            ProfileView slot = view(bracket, id);
            assertTrue(slot.isShown());
            assertNotNull(slot.getImageView().getDrawable());
            // Only the player's own slot is outlined.
            assertEquals(id == R.id.imgRound1Player1, slot.findViewById(R.id.imgProfileOutline).isShown());
        }
        screenshot(activity, "target/screens/bracket.png");

        // The countdown text is sampled on every poll until the board appears. Each new value is
        // kept once, in the order it was first seen.
        List<String> countdown = new ArrayList<>();
        assertTrue(await(() -> {
            if (modal() instanceof TourneyRoundFragment) {
                String text = ((TextView) view(modal(), R.id.txtCountdown)).getText().toString();
                if (!text.isEmpty() && !countdown.contains(text)) {
                    countdown.add(text);
                }
            }
            return board() instanceof GameFragment;
        }));
        // All of 3, 2, 1 and the go text were seen, and the go text came last.
        assertTrue(countdown.toString(), countdown.containsAll(Arrays.asList("3", "2", "1", activity.getString(R.string.go_start))));
        assertEquals(activity.getString(R.string.go_start), countdown.get(countdown.size() - 1));
        assertNull(modal());
        // Once the countdown ends, the bracket closes and only the game is on the stack.
        assertEquals("[[game]]", activity.getNavigation().getStack().toString());
    }

    @Test
    public void theEndGameScreenCountsUpBothScoresAndContinueLeadsOnToTheNextRoundOrTheTourneyEnd() throws Exception {
        activity = startApp();
        startTourneyToBoard();

        // A 60 to 45 round is a win. Both scores are sampled while the end screen counts up, until
        // Continue shows.
        endRound(60, 45);
        Set<String> playerScores = new HashSet<>();
        Set<String> opponentScores = new HashSet<>();
        assertTrue(await(() -> {
            if (modal() instanceof EndgameFragment && modal().getView() != null) {
                playerScores.add(((TextView) view(modal(), R.id.txtPlayerScore)).getText().toString());
                opponentScores.add(((TextView) view(modal(), R.id.txtOpScore)).getText().toString());
            }
            return shown(modal(), R.id.btnContinue);
        }));
        // Counted up from low values through values between to the final scores.
        assertCountedUp(playerScores, 60);
        assertCountedUp(opponentScores, 45);
        assertEquals(activity.getString(R.string.endgame_header_won), ((TextView) view(modal(), R.id.txtHeader)).getText().toString().trim());
        screenshot(activity, "target/screens/endgame.png");

        click(modal(), R.id.btnContinue);
        assertTrue(await(() -> modal() instanceof TourneyRoundFragment));
        // Continue after a win opens round 2's bracket, then its board.
        assertEquals(2, activity.getCurrentTourney().getCurrentRound());
        assertTrue(await(() -> board() instanceof GameFragment && modal() == null));

        // Losing round 2 by 10 to 30 ends the tourney.
        endRound(10, 30);
        EndgameFragment lost = awaitContinue(activity);
        assertEquals(activity.getString(R.string.endgame_header_lost), ((TextView) view(lost, R.id.txtHeader)).getText().toString().trim());
        click(lost, R.id.btnContinue);
        // The tourney is over: its end flow (the leaderboard) shows.
        assertTrue(await(() -> modal() instanceof LeaderboardApiFragment));
        assertFalse(activity.getTourneyHelper().isTourneyStarted());
        // Exactly one lost tourney is recorded.
        assertEquals(1, GameConfigHelper.GetTotalTournamentLost(activity));
    }

    /**
     * A count-up needs three things: the final score among the seen values, more than three values
     * seen, and a lowest value under a quarter of the score. For 60 that is a value under 15, and
     * for 45 one under 11.
     */
    private static void assertCountedUp(Set<String> seen, int score) {
        int min = Integer.MAX_VALUE;
        for (String s : seen) {
            min = Math.min(min, Integer.parseInt(s));
        }
        assertTrue(seen.toString(), seen.contains(String.valueOf(score)) && seen.size() > 3 && min < score / 4);
    }

    @Test
    public void aWonTourneyShowsTheWinScreenTheLeaderboardAndTheFeedbackFlowThenTheMenu() throws Exception {
        activity = startApp();
        startTourneyToBoard();
        // Three wins of 20 to 10 take the player through the whole bracket. After rounds 1 and 2
        // the next board opens with no modal over it, and after round 3 the win screen shows
        // instead.
        for (int round = 1; round <= 3; round++) {
            assertEquals(round, activity.getCurrentTourney().getCurrentRound());
            endRound(20, 10);
            click(awaitContinue(activity), R.id.btnContinue);
            if (round < 3) {
                assertTrue(await(() -> board() instanceof GameFragment && modal() == null));
            }
        }

        assertTrue(await(() -> modal() instanceof TourneyWinFragment));
        // One win is counted both by the tourney helper and in the game config totals.
        assertEquals(1, activity.getTourneyHelper().getTotalTourneyWins());
        assertEquals(1, GameConfigHelper.GetTotalTournamentWon(activity));
        click(modal(), R.id.btnClose);
        assertTrue(await(() -> modal() instanceof LeaderboardApiFragment));
        activity.onBackPressed();
        assertTrue(await(() -> modal() instanceof FeedbackFlowLike));
        // Liking the game leads to the rating step, and confirming there opens the store listing.
        click(modal(), R.id.btnConfirm);
        assertTrue(await(() -> modal() instanceof FeedbackFlowRate));
        click(modal(), R.id.btnConfirm);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
        // After rating, the feedback flow may not be shown again.
        assertFalse(StatsHelper.canShowFeedbackFlow(activity));
        assertTrue(await(() -> board() instanceof MainMenuFragment && modal() == null));
        assertEquals("[]", activity.getNavigation().getStack().toString());
    }

    @Test
    public void theWaitCountsDownAndMagicSkipsItForOneMagic() throws Exception {
        // waiting() provides the wait screen that follows a lost tourney.
        CooldownOptionsFragment cooldown = waiting();

        TextView countdown = view(cooldown, R.id.txtCountdown);
        String first = countdown.getText().toString();
        // The first text is the wait label and a time of 14 or 15 minutes with seconds. A later
        // text that sorts lower shows the countdown ticking; the string compare works because both
        // texts share the label and the mm:ss form.
        assertTrue(first, first.matches(activity.getString(R.string.cooldown_wait_time) + " 1[45]:\\d\\d"));
        assertTrue(await(() -> !countdown.getText().toString().equals(first)));
        assertTrue(countdown.getText().toString().compareTo(first) < 0);

        int magic = activity.getMagicHelper().getAvailableMagic();
        // Skipping the wait with magic costs one, clears the wait and starts a tourney at once.
        click(cooldown, R.id.btnStartTourneyMagic);
        assertTrue(where(), await(() -> modal() instanceof TourneyRoundFragment));
        assertEquals(magic - 1, activity.getMagicHelper().getAvailableMagic());
        assertEquals(0, activity.getTourneyHelper().getTourneyWaitTime());
        assertTrue(activity.getTourneyHelper().isTourneyStarted());
    }

    @Test
    public void leavingTheGameCountsALossAndReturnsToTheMenu() throws Exception {
        activity = startApp();
        startTourneyToBoard();
        // The first back may only close the board's first-time hint.
        assertTrue(await(() -> {
            // Back is pressed on each poll until the quit confirm dialog is up, whether or not a
            // hint was shown first.
            if (!(dialog() instanceof ConfirmDialogFragment)) {
                activity.onBackPressed();
            }
            return dialog() instanceof ConfirmDialogFragment && dialog().isResumed();
        }));
        // The dialog's cancel button is the one labelled with prompt_quit, so pressing it leaves
        // the game.
        assertEquals(activity.getString(R.string.prompt_quit), ((TextView) view(dialog(), R.id.btnCancel)).getText().toString());
        click(dialog(), R.id.btnCancel);

        assertTrue(await(() -> board() instanceof MainMenuFragment && board().isResumed()));
        assertNull(dialog());
        // Quitting counts as one played and one lost tourney, and the tourney is no longer
        // started.
        assertEquals(1, GameConfigHelper.GetTotalTournamentLost(activity));
        assertEquals(1, activity.getTourneyHelper().getTotalTourneyPlayed());
        assertFalse(activity.getTourneyHelper().isTourneyStarted());
        assertEquals("[]", activity.getNavigation().getStack().toString());
    }
}
