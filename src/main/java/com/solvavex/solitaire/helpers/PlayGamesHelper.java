/*
 * Keeps local win counters for games, four-kings games and tournaments, and uses them to unlock or
 * increment Google Play Games achievements, bump a leaderboard score, and run a silent sign-in
 * check. The counters and the signed-in flag live in the preferences store supplied by
 * SharedPreferencesHelper, and each is written synchronously with commit. onGameFinished and
 * onTourneyFinished bump the counters and then load the player's achievements, which reach the
 * buffer-based check only after the async load succeeds. populateUserDetails and resetUserDetails
 * toggle the signed-in flag, update the stored User, and post UserDetailsChangedEvent on the
 * global bus.
 */
package com.solvavex.solitaire.helpers;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.leaderboard.LeaderboardApiHelper;
import com.solvavex.solitaire.models.User;

import java.util.Objects;

public class PlayGamesHelper extends SharedPreferencesHelper {

    public static final String FILE_NAME = "Achievements";

    public static final String KEY_GAMES_WON = "games_won";
    public static final String KEY_GAMES_WON_4K = "games_won_4k";
    public static final String KEY_TOURNEYS_WON = "tourneys_won";

    public static final String KEY_PLAYGAMES_SIGNED_IN = "playgames_signin";

    private static final int RC_LEADERBOARD_UI = 9004;

    public PlayGamesHelper(Context context) {
        super(context);
    }

    /**
     * Returns FILE_NAME through the base class hook, so all keys below are read from and written
     * to that file.
     */
    @Override
    public String getFile() {
        return FILE_NAME;
    }

    private int getGamesWon() {
        return getSharedPrefs().getInt(KEY_GAMES_WON, 0);
    }

    private void setGamesWon(int value) {
        getSharedPrefs().edit().putInt(KEY_GAMES_WON, value).commit();
    }

    /**
     * Read-then-write: the stored value plus one is committed, so a missing key starts the count
     * at 1.
     */
    private void incGamesWon() {
        setGamesWon(getGamesWon() + 1);
    }

    private int getTourneysWon() {
        return getSharedPrefs().getInt(KEY_TOURNEYS_WON, 0);
    }

    private void setTourneysWon(int value) {
        getSharedPrefs().edit().putInt(KEY_TOURNEYS_WON, value).commit();
    }

    private void incTourneysWon() {
        setTourneysWon(getTourneysWon() + 1);
    }

    private int getGamesWon4K() {
        return getSharedPrefs().getInt(KEY_GAMES_WON_4K, 0);
    }

    private void setGamesWon4K(int value) {
        getSharedPrefs().edit().putInt(KEY_GAMES_WON_4K, value).commit();
    }

    private void incGamesWon4K() {
        setGamesWon4K(getGamesWon4K() + 1);
    }

    /**
     * When this instance has no context of its own, a temporary helper built on the given context
     * performs the read.
     */
    public boolean getPlayGamesSignedIn(Context context) {
        PlayGamesHelper p = this;
        if (!hasContext()) {
            p = new PlayGamesHelper(context);
        }
        return p.getSharedPrefs().getBoolean(KEY_PLAYGAMES_SIGNED_IN, false);
    }

    public void setPlayGamesSignedIn(Context context, boolean value) {
        PlayGamesHelper p = this;
        if (!hasContext()) {
            p = new PlayGamesHelper(context);
        }
        p.getSharedPrefs().edit().putBoolean(KEY_PLAYGAMES_SIGNED_IN, value).commit();
    }

    /**
     * A four-kings win also counts as a plain win, because isWon accepts WON4K, so both counters
     * grow by one. The achievement check runs after every finished game, losses included.
     */
    public void onGameFinished(GameResultEvent.GameStatus status, int moves, Activity activity) {
        if (isWon(status)) {
            incGamesWon();
        }
        if (isWon4K(status)) {
            incGamesWon4K();
        }
        checkAchievements(activity);
    }

    /**
     * Losses change nothing and skip the achievement check.
     */
    public void onTourneyFinished(boolean hasWon, Activity activity) {
        if (hasWon) {
            incTourneysWon();
            checkAchievements(activity);
        }
    }

    public boolean isWon(GameResultEvent.GameStatus status) {
        return status == GameResultEvent.GameStatus.WON || isWon4K(status);
    }

    public boolean isWon4K(GameResultEvent.GameStatus status) {
        return status == GameResultEvent.GameStatus.WON4K;
    }

    /**
     * Reads the player's all-time public score and submits that raw score plus one, or 1 when no
     * score exists. The connection flag is only checked after the load returns, so the load always
     * runs but the submit may be skipped.
     */
    public static void incrementLeaderboardScore(final boolean isPlayGamesApiClientConnected, final String leaderboardId, final Activity activity) {
        PlayGames.getLeaderboardsClient(activity)
                .loadCurrentPlayerLeaderboardScore(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                        if (leaderboardScoreAnnotatedData != null) {
                            long score = leaderboardScoreAnnotatedData.get() != null ? Objects.requireNonNull(leaderboardScoreAnnotatedData
                                    .get()).getRawScore() : 0;
                            if (isPlayGamesApiClientConnected) {
                                PlayGames.getLeaderboardsClient(activity).submitScore(leaderboardId, score + 1);
                            }
                        }
                    }
                });
    }

    /**
     * The cached achievement list may be used, since load is called with false. The buffer is
     * released in finally even if the check throws, and any exception is sent to Crashlytics,
     * including the one from a null result.
     */
    private void checkAchievements(final Activity activity) {
        PlayGames.getAchievementsClient(activity)
                .load(false)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> annotatedData) {
                        if (annotatedData != null) {
                            try {
                                AchievementBuffer buffer = Objects.requireNonNull(annotatedData.get());
                                try {
                                    checkAchievements(activity, buffer);
                                } finally {
                                    buffer.release();
                                }
                            } catch (Exception e) {
                                AnalyticsHelper.logCrashlyticsException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Compares the local counters with the achievement states in the given buffer. Achievements
     * missing from the buffer count as locked, so the three one-shot unlocks still fire when their
     * counter is positive.
     */
    public void checkAchievements(Activity activity, AchievementBuffer buffer) {
        String achievementId;
        int won = getGamesWon();
        int won4x = getGamesWon4K();
        int tourneys = getTourneysWon();

        int completed;

        int achievementValue;

        Achievement a = getAchievementById(buffer, getContext().getString(R.string.play_achievement_first_game_won));
        if (won > 0 && !isUnlocked(a)) {
            achievementId = getContext().getString(R.string.play_achievement_first_game_won);
            PlayGames.getAchievementsClient(activity).unlock(achievementId);
        }

        a = getAchievementById(buffer, getContext().getString(R.string.play_achievement_first_game_won_4kings));
        if (won4x > 0 && !isUnlocked(a)) {
            achievementId = getContext().getString(R.string.play_achievement_first_game_won_4kings);
            PlayGames.getAchievementsClient(activity).unlock(achievementId);
        }

        a = getAchievementById(buffer, getContext().getString(R.string.play_achievement_first_tournament_won));
        if (tourneys > 0 && !isUnlocked(a)) {
            achievementId = getContext().getString(R.string.play_achievement_first_tournament_won);
            PlayGames.getAchievementsClient(activity).unlock(achievementId);
        }

        a = getAchievementById(buffer, getContext().getString(R.string.play_achievement_5_tournaments_won));
        // Keeps the local tournament count at least one above the server's step count, then sends
        // only the missing steps. Example: 2 steps and 4 local wins gives increment(2). With 3
        // steps and 1 local win, the count is stored as 4 and increment(1) is sent.
        if (a != null && !isUnlocked(a)) {
            completed = a.getCurrentSteps();
            if (completed > tourneys) {
                tourneys = completed + 1;
                setTourneysWon(tourneys);
            }
            achievementValue = tourneys - completed;
            if (achievementValue > 0) {
                achievementId = getContext().getString(R.string.play_achievement_5_tournaments_won);
                PlayGames.getAchievementsClient(activity).increment(achievementId, achievementValue);
            }
        }

        // The 50-tournament achievement counts one step per 10 tournaments won
        a = getAchievementById(buffer, getContext().getString(R.string.play_achievement_50_tournaments_won));
        // Runs only when the 5-tournament achievement is already unlocked in this buffer, so the
        // increment sent just above does not count yet. tourneys may already have been raised by
        // that earlier block.
        if (!isUnlocked(a) && isUnlocked(getAchievementById(buffer, getContext().getString(R.string.play_achievement_5_tournaments_won)))) {
            completed = a.getCurrentSteps();
            if (completed * 10 > tourneys) {
                tourneys = completed * 10 + 1;
                setTourneysWon(tourneys);
            }
            // Integer division turns wins into tens. Example: 2 steps and 35 wins gives 3 - 2 = 1.
            // With 4 steps and 12 wins, the count becomes 41, and 41 / 10 - 4 = 0, so nothing is
            // sent.
            achievementValue = tourneys / 10 - completed;
            if (achievementValue > 0) {
                achievementId = getContext().getString(R.string.play_achievement_50_tournaments_won);
                PlayGames.getAchievementsClient(activity).increment(achievementId, achievementValue);
            }
        }
    }

    /**
     * A null achievement, meaning one not found in the buffer, is treated as locked.
     */
    public boolean isUnlocked(Achievement a) {
        return a != null && a.getState() == Achievement.STATE_UNLOCKED;
    }

    /**
     * Linear scan that returns the first entry whose id matches, or null when none does.
     */
    public Achievement getAchievementById(AchievementBuffer list, String id) {
        Achievement retAchievement;
        for (int i = 0; i < list.getCount(); ++i) {
            if (list.get(i).getAchievementId().equals(id)) {
                retAchievement = list.get(i);
                return retAchievement;
            }
        }
        return null;
    }

    /**
     * Acts only on the transition to signed in. Repeat calls do nothing until resetUserDetails
     * clears the flag.
     */
    public void populateUserDetails(final Context context, final String id, final String name) {
        if (!getPlayGamesSignedIn(context)) {
            setPlayGamesSignedIn(context, true);
            new User(context).setPlayGamesId(id);
            GlobalEventBus.get().post(new UserDetailsChangedEvent(new PlayGamesHelper(context), id, name));
        }
    }

    /**
     * Always clears the Play Games id. The rest of the user identity, the session and the local
     * leaderboard wins are cleared only when no Facebook id is linked, so a Facebook login keeps
     * them.
     */
    public void resetUserDetails(Context context) {
        if (getPlayGamesSignedIn(context)) {
            setPlayGamesSignedIn(context, false);
            User u = new User(context);
            u.setPlayGamesId(null);
            if (u.getFacebookId() == null) {
                u.setUserId(null);
                u.setCountry(-1);
                u.resetSessionId();
                u.setName(null);
                LeaderboardApiHelper.setLeaderboardLocalWins(context, "");
            }
            GlobalEventBus.get().post(new UserDetailsChangedEvent(new PlayGamesHelper(context)));
        }
    }

    /**
     * Reports onFailed(true) both when the auth check fails and when the player is not
     * authenticated, and onFailed(false) when the player lookup fails. On success the token
     * argument is always null.
     */
    public static void silentPlayGamesSignIn(final Activity activity, final PlayGamesConnectListener listener) {
        PlayGames.getGamesSignInClient(activity).isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        // getResult is read only after isSuccessful, so a failed check goes to
                        // onFailed(true) and does not throw here.
                        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                            // Continue with Play Games integration
                            PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                                @Override
                                public void onComplete(Task<Player> task) {
                                    if (listener != null) {
                                        if (task.isSuccessful()) {
                                            listener.onSuccess(task.getResult().getPlayerId(), null);
                                        } else {
                                            listener.onFailed(false);
                                        }
                                    }
                                }
                            });
                        } else {
                            if (listener != null) {
                                listener.onFailed(true);
                            }
                        }
                    }
                });
    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    /**
     * Both callbacks have empty bodies, so a subclass overrides only the outcomes it cares about.
     */
    public static abstract class PlayGamesConnectListener {
        public void onSuccess(String id, String token) {
        }

        public void onFailed(boolean isAbsentAccount) {
        }
    }
}
