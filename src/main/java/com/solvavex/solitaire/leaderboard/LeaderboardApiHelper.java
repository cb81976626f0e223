/*
 * Parses leaderboard server responses with Gson, keeps leaderboard values in one shared
 * preferences file named "leaderboard", and detects the weekly leaderboard reset. In
 * makeLeaderboardRequest the raw web response is parsed by get and its timestamp stored.
 * handleReset then compares the response's week number with the stored one. When the week changed
 * but no old rank came back, the static shouldRetry flag makes the request repeat once with
 * isAlwaysTour set. When an old rank is present, it is saved as a pending reset and a notification
 * is sent. Pending wins are kept as one JSON string that getPendingWins and cachePendingWins read,
 * change and write back.
 */
package com.solvavex.solitaire.leaderboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvavex.async.IOnFinish;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.LocalizedStringDimension;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.leaderboard.model.LeaderboardPlayer;
import com.solvavex.solitaire.leaderboard.model.LeaderboardResponse;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.receivers.WeekResetReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.Logger;

public class LeaderboardApiHelper {
    /**
     * Shared by every accessor below; getSharedPrefs builds it lazily and rebuilds it whenever it
     * is missing or has lost its context.
     */
    private static SharedPreferencesHelper sp;
    public static final String PREF_LAST_LDB_TS = "last_leaderboard_time_stamp";
    public static final String PREF_LOCAL_WINS = "local_wins";
    public static final String PREF_LAST_STATS_TS = "last_stats_time_stamp";
    public static final String PREF_LAST_RANK = "last_rank";
    public static final String PREF_LAST_SCORE = "last_score";
    public static final String PREF_ANIMATION_OPPONENT_WINS = "animation_opponent_wins";
    public static final String PREF_ANIMATION_PLAYER_WINS = "animation_player_wins";

    /**
     * Every getter and setter in this class goes through here, so all their keys land in the same
     * "leaderboard" file.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        if(sp == null || !sp.hasContext()){
            sp = new SharedPreferencesHelper(context) {
                @Override
                public String getFile() {
                    return "leaderboard";
                }
            };
        }
        return sp.getSharedPrefs();
    }

    /**
     * Returns null for a null response or when Gson fails; the failure is only logged to
     * Crashlytics, never thrown.
     */
    public static String toString(LeaderboardResponse response) {
        if(response == null) return null;

        try {
            Gson gsonResponse = new GsonBuilder()
                    .create();
            return gsonResponse.toJson(response);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
        return null;
    }

    /**
     * A null response, or one without JSON, yields an empty LeaderboardResponse rather than null.
     */
    public static LeaderboardResponse get(WebRequest.Response response) {
        if(response == null || response.getJSON() == null)
            return new LeaderboardResponse();
        return get(response.getJSON().toString());
    }

    /**
     * Empty input and parse failures both fall back to the freshly built empty result; on success
     * the Gson-built object replaces it.
     */
    public static LeaderboardResponse get(String response) {
        LeaderboardResponse result = new LeaderboardResponse();
        if(TextUtils.isEmpty(response))
            return result;

        try {
            Logger.d("response  = " + response);
            Gson gsonResponse = new GsonBuilder()
                    .create();
            return gsonResponse.fromJson(response, LeaderboardResponse.class);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
            Logger.d("" + e.getMessage());
        }
        return result;
    }
    /**
     * A stored reset time of 0 never counts as expired; any other value is compared with the wall
     * clock.
     */
    public static  boolean isWeekExpired(Context context) {
        long resetTime = WeekResetReceiver.getResetTime(context);
        Logger.d("resetTime " + resetTime);
        return resetTime != 0 && resetTime < System.currentTimeMillis();
    }

    public static final LocalizedStringDimension TEXT_NOTIFICATION_RESET_GENERIC = new LocalizedStringDimension(DimensionDef.DimensionId.text_leaderboard_reset_notification);
    /**
     * Shared by makeLeaderboardRequest and handleReset: it is raised when the week number changes,
     * and it is lowered once an old rank arrives or the callback decides whether to retry.
     */
    public static final AtomicBoolean shouldRetry = new AtomicBoolean(false);
    /**
     * Returns true only when three things hold: the feature is enabled, the response's week number
     * differs from the stored one, and the response carries an old rank with both rank and score.
     * Side effects happen even on false: the reset alarm is rescheduled from the remaining time,
     * and a new week number is stored and raises the retry flag. Example: stored week 41 and a
     * response for week 42 without an old rank store 42, set the flag and return false.
     */
    public static boolean  handleReset(final Context context, final LeaderboardResponse response, AtomicBoolean shouldRetry) {
        if(response == null) {
            Logger.d(" no response ");
            return false;
        }

        if(context == null){
            Logger.d(" no context ");
            return false;
        }

        if(! Config.enabled(FeatureDef.FT_LEADERBOARD_WEEK_RESET)){
            Logger.d(" not enabled, returning ");
            return false;
        }

        // Remaining time is optional; without it no reset time or alarm is set by this call.
        if(response.getRemainingTime() != null){
            WeekResetReceiver.setResetTime(context, response.getRemainingTime().intValue());
            WeekResetReceiver.setupAlarm(context);
        }else{
            Logger.d("no remaining time");
        }
        long newWeekNumber = response.getWeekNumber();
        long oldWeekNumber = WeekResetReceiver.getWeekNumber(context);
        Logger.d("week_number " + newWeekNumber + " old_week_number " + oldWeekNumber);

        boolean isWeekDifferent = newWeekNumber != oldWeekNumber;

        Logger.d("is week different " + isWeekDifferent);

        // Storing the new number here is why a second response for the same week is not treated as
        // a reset again.
        if(isWeekDifferent) {
            WeekResetReceiver.setWeekNumber(context, newWeekNumber);
            shouldRetry.set(true);
        }

        // An old rank that arrives while the week is unchanged is ignored, so only a response that
        // moves the stored week forward can report the reset.
        boolean isOldRankPresent = response.getOldRank() != null && response.getOldRank().hasRankAndScore();
        isOldRankPresent = isOldRankPresent & isWeekDifferent;
        Logger.d("is old rank present " + isOldRankPresent);

        if(isOldRankPresent){
            if(shouldRetry.get()) {
                shouldRetry.set(false);
            }
        }

        return isOldRankPresent;
    }

    /**
     * When cb is not null, it is called once per outer call. The call comes either from here or
     * from the single retry, which runs with isAlwaysTour true and so cannot retry again.
     */
    public static void makeLeaderboardRequest(final Context context, String uuid, String facebookId, int rowsAbove, int rowsBelow, boolean isAlwaysTour, IOnFinish<LeaderboardResponse> cb) {
        ApiHelper.makeLeaderboardRequest(context, uuid, facebookId, rowsAbove, rowsBelow, isAlwaysTour, new IOnFinish<WebRequest.Response>() {
            @Override
            public void onFinish(WebRequest.Response input) {
                LeaderboardResponse response = new LeaderboardResponse();
                // instanceof also rejects a null input; the empty response is kept, so handleReset
                // and cb still run.
                if (input instanceof WebRequest.Response) {
                    response = LeaderboardApiHelper.get(input);
                    LeaderboardApiHelper.setLeaderboardTimestamp(context, response.getTimeStamp());

                    input.getStatus();
                }

                // Captured before handleReset, which overwrites the stored week number when the
                // week changes.
                long previousWeekNumber = WeekResetReceiver.getWeekNumber(context);
                boolean handleReset = handleReset(context, response, shouldRetry);
                if(handleReset) {
                    // Rank and score are stored as strings for getPendingReset; handleReset
                    // returning true guarantees that getOldRank is non-null here.
                    setPendingReset(context, String.valueOf(response.getOldRank().getRank()), String.valueOf(response.getOldRank().getScore()));
                    WeekResetReceiver.doNotify(context, LeaderboardApiHelper.TEXT_NOTIFICATION_RESET_GENERIC.get(context), EventDefinitions.LabelNotification.leaderboard_reset);
                }

                // A request that already asked for the old rank is not retried. The retry is judged
                // against the week before this response, so its old rank counts as the reset.
                if(shouldRetry.get() && !isAlwaysTour) {
                    shouldRetry.set(false);
                    // Without rolling the stored week back, the retried response would look like
                    // an unchanged week and its old rank would be ignored. Example: with 41 stored
                    // and a first response for 42 without an old rank, 41 is restored, and the
                    // retry then returns 42 with an old rank and triggers the reset.
                    WeekResetReceiver.setWeekNumber(context, previousWeekNumber);
                    makeLeaderboardRequest(context, uuid, facebookId, rowsAbove, rowsBelow, true, cb);
                    return;
                }
                // Cleared on every non-retry path, including when handleReset returned early, so
                // the flag does not carry into the next request.
                shouldRetry.set(false);

                if (cb != null)
                    cb.onFinish(response);
            }
        });
    }

    public static void setPendingReset(Context context, String rank, String score) {
        getSharedPrefs(context).edit().putString(PREF_LAST_RANK, rank).apply();
        getSharedPrefs(context).edit().putString(PREF_LAST_SCORE, score).apply();
    }

    /**
     * Both fields default to the string "-1" when no reset has been stored.
     */
    public static LeaderboardPlayer getPendingReset(Context context) {
        LeaderboardPlayer player = new LeaderboardPlayer();
        player.setRank(getSharedPrefs(context).getString(PREF_LAST_RANK, "-1"));
        player.setScore(getSharedPrefs(context).getString(PREF_LAST_SCORE, "-1"));
        return player;
    }

    /**
     * Asks for zero rows above and below, with isAlwaysTour true, so the reset check completes in
     * one request without a retry.
     */
    public static void checkResetInBackground(Context context, IOnFinish<LeaderboardResponse> cb) {
        User user = new User(context);
        makeLeaderboardRequest(context, user.getSessionId(), user.getFacebookId(), 0, 0, true, cb);
    }

    public static void setLeaderboardTimestamp(Context context, long timestamp) {
        getSharedPrefs(context).edit().putLong(PREF_LAST_LDB_TS, timestamp).apply();
    }

    public static long getLeaderboardTimestamp(Context context) {
        return getSharedPrefs(context).getLong(PREF_LAST_LDB_TS, 0);
    }

    public static void setLeaderboardLocalWins(Context context, String wins) {
        getSharedPrefs(context).edit().putString(PREF_LOCAL_WINS, wins).apply();
    }

    public static String getLeaderboardLocalWins(Context context) {
        return getSharedPrefs(context).getString(PREF_LOCAL_WINS, "");
    }

    public static void setStatsTimestamp(Context context, long timestamp) {
        getSharedPrefs(context).edit().putLong(PREF_LAST_STATS_TS, timestamp).apply();
    }

    public static long getStatsTimestamp(Context context) {
        return getSharedPrefs(context).getLong(PREF_LAST_STATS_TS, 0);
    }

    public static void setAnimationPlayerWins(Context context, int wins) {
        getSharedPrefs(context).edit().putInt(PREF_ANIMATION_PLAYER_WINS, wins).apply();
    }

    public static int getAnimationPlayerWins(Context context) {
        return getSharedPrefs(context).getInt(PREF_ANIMATION_PLAYER_WINS, 0);
    }

    public static void setAnimationOpponentWins(Context context, int wins) {
        getSharedPrefs(context).edit().putInt(PREF_ANIMATION_OPPONENT_WINS, wins).apply();
    }

    public static int getAnimationOpponentWins(Context context) {
        return getSharedPrefs(context).getInt(PREF_ANIMATION_OPPONENT_WINS, 0);
    }

    /**
     * Sums the wins newer than startFrom. Entries older than startFrom are pruned first, and the
     * pruned JSON is written back only when deleteOlderThan reports a change. Empty storage or any
     * parse error gives 0.
     */
    public static int getPendingWins(Context context, long startFrom) {
        String wins = getLeaderboardLocalWins(context);

        try {
            int result = 0;
            if (TextUtils.isEmpty(wins))
                return result;

            LeaderboardResponse.PendingWins response = new GsonBuilder()
                    .create().fromJson(wins, LeaderboardResponse.PendingWins.class);
            if (response.deleteOlderThan(startFrom)) {

                String to = new GsonBuilder()
                        .create().toJson(response, LeaderboardResponse.PendingWins.class);
                Logger.d("saving " + to);
                setLeaderboardLocalWins(context, to);
            }

            result = response.getWinsNewerThan(startFrom);
            return result;
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }

        return 0;
    }

    /**
     * Reads the stored pending wins, or starts empty, then adds winsSinceLastAnimation at
     * createdAt and writes the whole JSON back. On a parse error the exception is logged and the
     * stored string is left as it was.
     */
    public static void cachePendingWins(Context context, long createdAt, int winsSinceLastAnimation) {
        String wins = getLeaderboardLocalWins(context);

        try {

            LeaderboardResponse.PendingWins response;

            if (TextUtils.isEmpty(wins)) {
                response = new LeaderboardResponse.PendingWins(); // empty
            } else {
                response = new GsonBuilder()
                        .create().fromJson(wins, LeaderboardResponse.PendingWins.class);
            }

            response.addWins(createdAt, winsSinceLastAnimation);

            String to = new GsonBuilder()
                    .create().toJson(response, LeaderboardResponse.PendingWins.class);
            Logger.d("saving " + to);
            setLeaderboardLocalWins(context, to);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

}
