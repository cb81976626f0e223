/*
 * Checks how PlayGamesHelper reports game and tourney results to Play Games achievements and to
 * the leaderboard. It runs under Robolectric, and the Play Games SDK is reset before and after
 * each test, so every test begins signed out. Results reported while signed out are kept and sent
 * with the next result reported after sign-in. Each check comes after idle(), which runs the tasks
 * queued on the main looper.
 */
package com.solvavex.solitaire.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.events.GameResultEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesRulesTest {
    Activity activity;
    PlayGamesHelper helper;

    @Before
    public void signedOut() {
        // Clears any sign-in and achievement state left by an earlier test, then initializes the
        // SDK again.
        PlayGamesSdk.resetForTests();
        PlayGamesSdk.initialize(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new PlayGamesHelper(activity);
    }

    @After
    public void signedOutForOtherTests() {
        // Resets again so that later tests do not start signed in because of this one.
        PlayGamesSdk.resetForTests();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Achievement achievement(int idRes) {
        // Reloads the achievements and matches them by the id string the resource holds; a missing
        // id fails the test.
        AchievementBuffer buffer = PlayGames.getAchievementsClient(activity).load(true).getResult().get();
        for (int i = 0; i < buffer.getCount(); i++) {
            if (buffer.get(i).getAchievementId().equals(activity.getString(idRes))) {
                return buffer.get(i);
            }
        }
        throw new AssertionError("no achievement");
    }

    boolean unlocked(int idRes) {
        return achievement(idRes).getState() == Achievement.STATE_UNLOCKED;
    }

    @Test
    public void winsCountedWhileSignedOutUnlockAtTheNextCheckAndTourneyWinsStepUpToFive() {
        helper.onGameFinished(GameResultEvent.GameStatus.WON4K, 1, activity);
        helper.onGameFinished(GameResultEvent.GameStatus.LOST, 1, activity);
        idle();
        PlayGames.getGamesSignInClient(activity).signIn();
        // Signing in alone unlocks nothing; the win kept while signed out waits for the next
        // reported result.
        assertFalse(unlocked(R.string.play_achievement_first_game_won));

        helper.onGameFinished(GameResultEvent.GameStatus.LOST, 2, activity);
        idle();
        // The next result, a loss, sends the earlier WON4K win, which unlocks both the first-win
        // and the four-kings achievements.
        assertTrue(unlocked(R.string.play_achievement_first_game_won));
        assertTrue(unlocked(R.string.play_achievement_first_game_won_4kings));
        assertFalse(unlocked(R.string.play_achievement_first_tournament_won));

        // A lost tourney adds no step, so the first win below reads 1.
        helper.onTourneyFinished(false, activity);
        for (int wins = 1; wins <= 4; wins++) {
            helper.onTourneyFinished(true, activity);
            idle();
            assertEquals(wins, achievement(R.string.play_achievement_5_tournaments_won).getCurrentSteps());
        }
        assertTrue(unlocked(R.string.play_achievement_first_tournament_won));
        assertFalse(unlocked(R.string.play_achievement_5_tournaments_won));
        helper.onTourneyFinished(true, activity);
        idle();
        // The fifth win completes the five-wins achievement, while the fifty-wins achievement
        // shows no steps.
        assertTrue(unlocked(R.string.play_achievement_5_tournaments_won));
        assertEquals(0, achievement(R.string.play_achievement_50_tournaments_won).getCurrentSteps());
    }

    @Test
    public void eachTourneyWinAddsOneToTheLeaderboardScoreOnlyWhenSignedIn() {
        String board = activity.getString(R.string.play_leaderboard_id);
        // A win reported while signed out is not kept for the leaderboard.
        PlayGamesHelper.incrementLeaderboardScore(true, board, activity);
        idle();
        PlayGames.getGamesSignInClient(activity).signIn();
        assertEquals(0, PlayGamesTest.leaderboardScoreOf(activity));
        // A loss adds nothing, and each signed-in win adds one.
        PlayGamesHelper.incrementLeaderboardScore(false, board, activity);
        idle();
        assertEquals(0, PlayGamesTest.leaderboardScoreOf(activity));
        PlayGamesHelper.incrementLeaderboardScore(true, board, activity);
        idle();
        PlayGamesHelper.incrementLeaderboardScore(true, board, activity);
        idle();
        assertEquals(2, PlayGamesTest.leaderboardScoreOf(activity));
    }
}
