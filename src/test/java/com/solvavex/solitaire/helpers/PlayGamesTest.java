/*
 * Runs the whole app with a player already signed in to Play Games. It checks that startup signs
 * in silently, that a won round unlocks the first-win achievement, and that a tourney win unlocks
 * the first-tournament achievement and scores one on the leaderboard. The static lookups here also
 * serve PlayGamesRulesTest, which reads the leaderboard through leaderboardScoreOf with a plain
 * Activity.
 */
package com.solvavex.solitaire.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;

public class PlayGamesTest extends AppTestBase {

    @Before
    public void aPlayerWhoSignedInBefore() {
        PlayGamesSdk.initialize(context());
        // The sign-in is made before the app starts, so startup finds a player who signed in
        // earlier.
        PlayGames.getGamesSignInClient(null).signIn();
    }

    @Test
    public void silentSignInThenTheFirstWinUnlocksAndTheTourneyWinScores() throws Exception {
        MainActivity activity = startApp();
        assertTrue(settleUntil(activity::isSignedIn, 2000));
        // The signed-in player's Play Games id is stored on the User.
        assertEquals("g10000000000000000001", new User(activity).getPlayGamesId());
        // Once the player is signed in, the connect button's container is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btnPlayGamesConnectContainer).getVisibility());
        assertFalse(unlocked(activity, R.string.play_achievement_first_game_won));

        endGame(activity, startRound(activity), 20, 0);
        assertTrue(settleUntil(() -> unlocked(activity, R.string.play_achievement_first_game_won), 2000));
        assertFalse(unlocked(activity, R.string.play_achievement_first_game_won_4kings));

        activity.onTourneyWin();
        assertTrue(settleUntil(() -> unlocked(activity, R.string.play_achievement_first_tournament_won), 2000));
        assertEquals(1, leaderboardScore(activity));
    }

    static boolean unlocked(MainActivity activity, int idRes) {
        // Reloads the achievements and reports whether the one with the resource's id is unlocked;
        // an unknown id fails with that id in the message.
        AchievementBuffer buffer = PlayGames.getAchievementsClient(activity).load(true).getResult().get();
        String id = activity.getString(idRes);
        for (int i = 0; i < buffer.getCount(); i++) {
            if (buffer.get(i).getAchievementId().equals(id)) {
                return buffer.get(i).getState() == Achievement.STATE_UNLOCKED;
            }
        }
        throw new AssertionError("no achievement " + id);
    }

    static long leaderboardScore(MainActivity activity) {
        return leaderboardScoreOf(activity);
    }

    static long leaderboardScoreOf(android.app.Activity activity) {
        // Reads the current player's score on the all-time public variant of the leaderboard named
        // by the resource.
        LeaderboardScore score = PlayGames.getLeaderboardsClient(activity).loadCurrentPlayerLeaderboardScore(
                activity.getString(R.string.play_leaderboard_id), LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC).getResult().get();
        // A player with no score on the board counts as 0.
        return score == null ? 0 : score.getRawScore();
    }
}
