/*
 * Tests the tourney's bracket, opponent draw and end rules on a Tourney built directly, without
 * any screens. Before each test the opponents database is deleted, so every test draws from the
 * seeded opponents with none used yet. Within one test, successive tourneys share that database,
 * so each draw sees the use recorded by the earlier ones. The last test checks only
 * GameResultEvent's round-and-status rules for a tourney's win and end.
 */
package com.solvavex.solitaire.tourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvavex.solitaire.game.Shuffle;
import com.solvavex.solitaire.game.ShuffleValues;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The tourney's own rules, without the screens: the bracket, the opponents it draws, its end. */
@RunWith(RobolectricTestRunner.class)
public class TourneyRulesTest {

    /**
     * Robolectric's application context, which also owns the opponents database deleted in setUp.
     */
    private Context context;
    /**
     * Built after the database is deleted, and asserted to be the very instance seated first in
     * the bracket.
     */
    private User user;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Without this delete, use recorded by an earlier test would change which opponents the
        // next draw may pick.
        context.deleteDatabase(OpponentsDbHelper.DB_NAME);
        user = new User(context);
    }

    /**
     * One shuffle per round: round 1 plays shuffles[0] and round 3 plays shuffles[2], as the first
     * test asserts. JUnit makes a new test instance per test, so each test gets fresh shuffles.
     */
    private final Shuffle[] shuffles = {ShuffleValues.randomShuffle(), ShuffleValues.randomShuffle(), ShuffleValues.randomShuffle()};

    /**
     * Only countryFilter and ignoreRepeated vary. The tests pass -1 and false, except the country
     * test, which passes 76 and true.
     */
    private Tourney tourney(int countryFilter, boolean ignoreRepeated) {
        return new Tourney(context, user, shuffles, false, countryFilter, ignoreRepeated);
    }

    /**
     * Duplicate names collapse into one entry, so a size of 7 also proves that all seven opponents
     * have different names.
     */
    private static Set<String> names(List<Player> players) {
        Set<String> names = new HashSet<>();
        for (Player p : players) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    public void theBracketSeatsThePlayerFirstAndOnlyThePlayerAdvancesThroughThreeRounds() {
        Tourney t = tourney(-1, false);
        assertEquals(1, t.getCurrentRound());
        List<Player> first = t.getFirstRoundPlayers();
        // Eight distinct seats, so no player is seated twice.
        assertEquals(8, new HashSet<>(first).size());
        assertSame(user, first.get(0));
        // The user's first match pairs the user with opponent 0.
        assertSame(t.getOpponents().get(0), t.getCurrentUserMatch().getPlayers().get(1));
        assertSame(shuffles[0], t.getCurrentShuffle());

        // setupNextRound answers true while a further round follows.
        assertTrue(t.setupNextRound());
        assertEquals(2, t.getCurrentRound());
        List<Player> second = t.getSecondRoundPlayers();
        assertEquals(4, second.size());
        assertSame(user, second.get(0));
        // Every semi-finalist must come from the first round's eight.
        assertTrue(first.containsAll(second));
        // Each other semi-finalist won its own first-round match.
        assertTrue(second.get(1) == first.get(2) || second.get(1) == first.get(3));

        assertTrue(t.setupNextRound());
        assertEquals(3, t.getCurrentRound());
        List<Player> last = t.getThirdRound().getPlayers();
        assertSame(user, last.get(0));
        // The finalist won the other semi-final, between seats 2 and 3 of round 2.
        assertTrue(last.get(1) == second.get(2) || last.get(1) == second.get(3));
        assertSame(shuffles[2], t.getCurrentShuffle());
        // After the final no round follows: the call answers false and the round stays at 3.
        assertFalse(t.setupNextRound());
        assertEquals(3, t.getCurrentRound());
    }

    @Test
    public void opponentsAreNamedPlayersWithAvatarsNotDrawnAgainUntilNineTenthsAreUsed() {
        // The seeded opponents with avatars (the bundled ones): 16.
        Set<String> firstTourney = names(tourney(-1, false).getOpponents());
        Set<String> secondTourney = names(tourney(-1, false).getOpponents());
        // Seven opponents per tourney: eight seats less the player.
        assertEquals(7, firstTourney.size());
        assertEquals(7, secondTourney.size());
        assertFalse(firstTourney.contains("Opponent"));
        // No name repeats across the first two draws, so 14 of the 16 are used after them.
        for (String name : secondTourney) {
            assertFalse(name, firstTourney.contains(name));
        }
        // Every opponent other than one named "Opponent" must have an avatar and a gender of 1 or
        // 2.
        for (Player p : tourney(-1, false).getOpponents()) {
            if (!p.getName().equals("Opponent")) {
                assertTrue(p.hasAvatar());
                assertTrue(p.getGender() == 1 || p.getGender() == 2);
            }
        }
        // All 16 used now: the next tourney starts the rotation again.
        List<Player> fourth = tourney(-1, false).getOpponents();
        // Even with all 16 used, the draw still yields seven distinct names.
        assertEquals(7, names(fourth).size());
        assertFalse(names(fourth).contains("Opponent"));
    }

    @Test
    public void aCountryFilterWithRepeatsAllowedDrawsThatCountrysOpponentsAgainAndAgain() {
        // Collects the opponents other than "Opponent"; each one must be from country 76.
        List<Player> first = new ArrayList<>();
        for (Player p : tourney(76, true).getOpponents()) {
            if (!p.getName().equals("Opponent")) {
                assertEquals(76, p.getCountry());
                first.add(p);
            }
        }
        // Exactly two country-76 opponents are drawn.
        assertEquals(2, first.size());
        // Since ignoreRepeated is true, a second tourney draws both of them again.
        Set<String> again = names(tourney(76, true).getOpponents());
        assertTrue(again.containsAll(names(first)));
    }

    @Test
    public void onlyAWonFinalWinsTheTourneyWhileALossOrForfeitInAnyRoundEndsIt() {
        for (int round = 1; round <= 3; round++) {
            GameResultEvent won = new GameResultEvent(this).setGameStatus(GameResultEvent.GameStatus.WON).setRound(round);
            GameResultEvent won4k = new GameResultEvent(this).setGameStatus(GameResultEvent.GameStatus.WON4K).setRound(round);
            // Worked case: WON in round 2 gives false for isTourneyWin, and also for isTourneyEnd
            // at 129. Only round 3 gives true.
            assertEquals(round == 3, won.isTourneyWin());
            assertEquals(round == 3, won4k.isTourneyWin());
            assertEquals(round == 3, won.isTourneyEnd());
            // LOST and FORFEIT end the tourney in every round, including round 1.
            assertTrue(new GameResultEvent(this).setGameStatus(GameResultEvent.GameStatus.LOST).setRound(round).isTourneyEnd());
            assertTrue(new GameResultEvent(this).setGameStatus(GameResultEvent.GameStatus.FORFEIT).setRound(round).isTourneyEnd());
            assertFalse(new GameResultEvent(this).setGameStatus(GameResultEvent.GameStatus.LOST).setRound(round).isTourneyWin());
        }
    }
}
