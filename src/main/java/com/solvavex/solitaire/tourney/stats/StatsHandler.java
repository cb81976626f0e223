/*
 * Sends game results for the current session to the stats API and keeps them in a local database
 * when they cannot be sent. After onCreate registers it on the global event bus, each finished
 * game is merged with the session's stored results and posted, and a Facebook or Play Games login
 * either flushes stored results or posts an empty set. Sends go through handleGameResults, which
 * applies feature flags, connectivity and linked-account checks. The listeners turn the parsed
 * Result into deleting, storing or keeping results and announce success with StatsEvent and
 * UserDetailsChangedEvent.
 */
package com.solvavex.solitaire.tourney.stats;

import android.content.Context;
import android.text.TextUtils;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.events.StatsEvent;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.helpers.PlayGamesHelper;
import com.solvavex.solitaire.leaderboard.LeaderboardApiHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.modules.IModule;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsHandler implements IModule {

    /**
     * Per-session cap applied by storeResults; once this many games are stored for a session,
     * further failed results are dropped.
     */
    public static final int MAX_STORED_GAMES = 50;
    /**
     * Count handed to StatsEvent after a successful game send.
     */
    public static final int MAX_OLDER_SESSIONS_HANDLED = 3;
    /**
     * Set to the stored session ids after a successful game send, and cleared to null on failures
     * and after login-triggered sends.
     */
    List<String> pendingSessions;
    /**
     * Held weakly; each entry point checks getContext for null and returns early once the context
     * is gone.
     */
    WeakReference<Context> context;

    public StatsHandler(Context context) {
        this.context = new WeakReference<>(context);
    }


    @Override
    public void onCreate() {
        // Registration is what lets the @Subscribe methods onUserDetails and onGameResult receive
        // events.
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onDestroy() {
        try {
            GlobalEventBus.get().unregister(this);
        } catch (IllegalArgumentException e) {
            //Event bus can throw this exception if we try to unregister something not registered.
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    @Subscribe
    public void onUserDetails(final UserDetailsChangedEvent eventDetails) {
        // Only logins reported by the Facebook or Play Games helpers count; the
        // UserDetailsChangedEvent this class posts has StatsHandler as sender, so it is ignored
        // here and cannot set off another send.
        if (eventDetails.sender instanceof FacebookHelper || eventDetails.sender instanceof PlayGamesHelper) {
                if ((eventDetails.sender instanceof FacebookHelper)) {
                    Logger.d("userDetails fb ID " + eventDetails.getId());
                }
                if ((eventDetails.sender instanceof PlayGamesHelper)) {
                    Logger.d("userDetails PlayGames ID " + eventDetails.getId());
                }
                if (!TextUtils.isEmpty(eventDetails.getId())) {
                    // Both flags must be on; otherwise a login does nothing.
                    if (Config.enabled(FeatureDef.FT_STATS_SEND_EMPTY_ON_FB_LOGIN) && Config.enabled(FeatureDef.FT_LEADERBOAR_API)) {
                        final Context context = getContext();
                        if (context == null) {
                            Logger.d("context released, returning");
                            return;
                        }

                        final GamesDbHelper gamesDbHelper = new GamesDbHelper(context);
                        gamesDbHelper.cleanOldRecords();
                        String sessionId = new User(context).getSessionId();

                        EventDefinitions.PayingStatus paying = MagicHelper.getStatus(context);

                        final GameResults gameResults = gamesDbHelper.getGameResults(sessionId);
                        // Closed here because the results are already loaded and neither branch
                        // below uses this instance again.
                        gamesDbHelper.close();
                        // Stored results are flushed through handleSessionId with force set, which
                        // bypasses the send flags; with none stored, the empty set is posted
                        // directly, skipping the flag, connectivity and account checks of
                        // handleGameResults.
                        if (gameResults.count() > 0) {
                            //send queued results too
                            handleSessionId(sessionId, 0, true);
                        } else {
                            ApiHelper.makeStatsApiPost(context, sessionId, gameResults, paying, new WebRequest.WebRequestListener() {
                                @Override
                                public void onRequestSuccessful(WebRequest.Response response) {
                                    final Object json = response.getJSON();

                                    Logger.d("resp: " + response.getResponseCode() + " " + json);
                                    Result r = get(json);
                                    switch (r.getStatus()) {
                                        case ERROR:
                                            Logger.d("empty game result ERROR ");
                                            break;
                                        case SUCCESS:
                                            Logger.d("empty game result sent successfully");
                                            GlobalEventBus.get().post(new UserDetailsChangedEvent(StatsHandler.this, true));
                                            break;
                                    }

                                    // Cleared whatever the status, including a NULL status from an
                                    // empty response.
                                    setPendingSessionIds(null);
                                }

                                @Override
                                public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                                    Logger.d("mobile-stats failed, saving game results in db code: " + status);
                                    setPendingSessionIds(null);
                                }
                            });

                        }
                    }


                }

            }
    }


    @Subscribe
    public void onGameResult(GameResultEvent gameResult) {
        handleGameEvent(gameResult);
    }

    public void handleGameResults(GameResults gameResult, final GamesDbHelper gamesDbHelper,
                                  final String sessionId, Context context, WebRequest.WebRequestListener listener) {
        handleGameResults(gameResult, gamesDbHelper, sessionId, context, listener, false);
    }

/**
 * @param force sends the results even if the feature flags would not allow it
 */
    public void handleGameResults(GameResults gameResult, final GamesDbHelper gamesDbHelper,
                                  final String sessionId, Context context, WebRequest.WebRequestListener listener,
                                  boolean force) {
        EventDefinitions.PayingStatus paying = MagicHelper.getStatus(context);

        String doNotSendReason = doNotSendReason(gameResult);
        if (!force && doNotSendReason != null) {
            Logger.d(doNotSendReason);
            // Refusals reach the listener as TIMEOUT, just like the offline and unlinked cases, so
            // handleGameEvent stores the game for a later attempt; the listener runs before the
            // helper is closed.
            listener.onError(WebRequest.Response.Status.TIMEOUT, null);
            gamesDbHelper.close();
            return;
        }


        // Connectivity and a linked account are required even when force is set.
        if (!ConnectivityUtils.hasNetworkConnection(context)) {
            Logger.d("No Network connection");
            listener.onError(WebRequest.Response.Status.TIMEOUT, null);
            gamesDbHelper.close();
            return;
        }

        User user = new User(context);

        // At least one of the Facebook or Play Games ids must be present; with both absent the
        // listener gets TIMEOUT.
        if (user.getFacebookId() == null && user.getPlayGamesId() == null) {
            if (user.getFacebookId() == null) {
                Logger.d("Not connected to Facebook");
                listener.onError(WebRequest.Response.Status.TIMEOUT, null);
            } else if (user.getPlayGamesId() == null) {
                Logger.d("Not connected to PlayGames");
                listener.onError(WebRequest.Response.Status.TIMEOUT, null);
            }
            gamesDbHelper.close();
            return;
        }

        ApiHelper.makeStatsApiPost(context, sessionId, gameResult, paying, listener);
        gamesDbHelper.close();
    }


    public void handleSessionId(String sessionId, final int numberOfOldSessionsToPost) {
        handleSessionId(sessionId, numberOfOldSessionsToPost, false);
    }

    /**
     * Sends every stored result of one session; numberOfOldSessionsToPost is only passed on inside
     * the StatsEvent posted after a successful delete.
     */
    public void handleSessionId(String sessionId, final int numberOfOldSessionsToPost, boolean force) {

        final Context context = getContext();
        if (context == null) {
            return;
        }
        final GamesDbHelper gamesDbHelper = new GamesDbHelper(context);
        final GameResults gameResults = gamesDbHelper.getGameResults(sessionId);
        handleGameResults(gameResults, gamesDbHelper, sessionId, context, new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                final Object json = response.getJSON();

                Logger.d("resp: " + response.getResponseCode() + " " + json);
                Result r = get(json);
                // A NULL status, from an empty response, matches neither case, so the results stay
                // stored and no event is posted.
                switch (r.getStatus()) {
                    case ERROR:
                        setPendingSessionIds(null);
                        GoogleAnalyticsHandler.trackApiCall(EventDefinitions.ActionSync.fail, gameResults.count());
                        break;
                    case SUCCESS:
                        // Stored rows are removed only once the server accepted them; StatsEvent
                        // is posted only when at least one row was deleted, while
                        // UserDetailsChangedEvent is posted on every success.
                        int cnt = gamesDbHelper.deleteGameResults(sessionId);
                        if (cnt > 0) {
                            GoogleAnalyticsHandler.trackApiCall(EventDefinitions.ActionSync.sync, gameResults.count());
                            GlobalEventBus.get().post(new StatsEvent(StatsHandler.this, numberOfOldSessionsToPost));
                        }
                        GlobalEventBus.get().post(new UserDetailsChangedEvent(StatsHandler.this, true));
                }
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                Logger.d("mobile-stats failed, saving game results in db code: " + status);
                // The results stay in the database for a later flush; only the pending list is
                // cleared.
                setPendingSessionIds(null);
            }
        }, force);
    }

    /**
     * Sends the finished game together with any results already stored for the session, so queued
     * games go out with each new one.
     */
    public void handleGameEvent(final GameResultEvent gameResult) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // With this flag on, only a game that ends a tourney is sent or stored; any other game
        // returns here and is neither sent nor stored.
        if (Config.enabled(FeatureDef.FT_STATS_SEND_RESULTS_ONLY_ON_TOURNEY_END)) {
            if (!gameResult.isTourneyEnd()) {
                Logger.d("Stats on tourney end is active but game is not tourney end");
                return;
            }
        }

        final GamesDbHelper gamesDbHelper = new GamesDbHelper(context);
        // Old records are pruned before the session's stored results are read.
        gamesDbHelper.cleanOldRecords();
        final User userId = new User(context);
        final String sessionId = userId.getSessionId();

        final GameResults gameResults = gamesDbHelper.getGameResults(sessionId);
        // Taken before addGame so it reflects only rows already in the database; the new game
        // itself is never written on the success path.
        final boolean oldResultsAvailable = gameResults.count() > 0;
        gameResults.addGame(gameResult);

        WebRequest.WebRequestListener requestListener = new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                final Object json = response.getJSON();

                Logger.d("resp: " + response.getResponseCode() + " " + json);
                Result r = get(json);
                // A NULL status matches no case, so the new game is not stored and nothing is
                // deleted.
                switch (r.getStatus()) {
                    case ERROR:
                        // Only the new game is stored, since the earlier ones are still in the
                        // database; the tracked count includes the new game.
                        storeResults(gamesDbHelper, gameResult, sessionId);
                        GoogleAnalyticsHandler.trackApiCall(EventDefinitions.ActionSync.fail, gameResults.count());
                        break;
                    case SUCCESS:
                        // The delete is skipped when nothing was stored, because the only game
                        // sent was the new, unstored one.
                        if (oldResultsAvailable) {
                            gamesDbHelper.deleteGameResults(sessionId);
                        }
                        // Read after the delete, so it reflects the database once this session's
                        // sent rows are gone.
                        setPendingSessionIds(gamesDbHelper.getSessionIds());

                        GlobalEventBus.get().post(new StatsEvent(StatsHandler.this, MAX_OLDER_SESSIONS_HANDLED));
                        GoogleAnalyticsHandler.trackApiCall(EventDefinitions.ActionSync.sync, gameResults.count());
                        GlobalEventBus.get().post(new UserDetailsChangedEvent(StatsHandler.this, true));
                        break;
                }
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                Logger.d("mobile-stats failed, saving game results in db code: " + status);
                // Also reached by refusals from handleGameResults, which arrive as TIMEOUT.
                storeResults(gamesDbHelper, gameResult, sessionId);
            }
        };
        handleGameResults(gameResults, gamesDbHelper, sessionId, context, requestListener);

        // Runs right after handleGameResults returns, whatever the outcome of the send; the
        // context is read again because the weak reference may have been cleared. A tourney win
        // stamps the stats time and caches one pending win, both using server time divided by
        // 1000.
        if (getContext() != null) {
            if (gameResult.isTourneyWin()) {
                LeaderboardApiHelper.setStatsTimestamp(getContext(), TimeUtil.getServerTime() / 1000);
                LeaderboardApiHelper.cachePendingWins(getContext(), TimeUtil.getServerTime() / 1000, 1);
            }
        }
    }

    private void storeResults(GamesDbHelper gamesDbHelper, GameResultEvent gameResult, String sessionId) {
        int cntStored = gamesDbHelper.countStoredGameResults(sessionId);
        Logger.d(cntStored + " games for session " + sessionId);
        // Example: with 49 stored games the new one is stored, making 50; from then on further
        // games for that session are only logged.
        if (cntStored < StatsHandler.MAX_STORED_GAMES) {
            gamesDbHelper.storeGameResults(gameResult);
        } else {
            Logger.d("max games reached for " + sessionId);
        }
    }

    /**
     * NULL marks an empty response, ERROR a non-JSON body, a failing status or a parse error, and
     * SUCCESS an accepted post.
     */
    enum Status {
        NULL,
        ERROR,
        SUCCESS
    }

    /**
     * Parsed stats API response built by get; statusCode stays 0 and timestamp 0 unless they are
     * set.
     */
    class Result {
        Status status;
        String errMessage;
        int statusCode;
        long timestamp;

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp(){
            return this.timestamp;
        }

        Result(Status status, String errMessage) {
            this.status = status;
            this.errMessage = errMessage;
        }

        Result(Status status) {
            this.status = status;
        }

        public String getErrMessage() {
            return errMessage;
        }

        public Status getStatus() {
            return status;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Result setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }
    }

    /**
     * Returns null when the results may be sent, otherwise the reason to log. Empty results always
     * get a reason; FT_STATS_SEND_ANY allows any batch; otherwise a won round needs
     * FT_STATS_SEND_WIN and a tourney win needs FT_STATS_SEND_TOURNEY_WIN, and either matching
     * flag allows the whole batch. Example: a batch with a won round and a tourney win, with only
     * the tourney flag on, returns null.
     */
    private String doNotSendReason(GameResults gameResults) {
        if (gameResults.count() == 0) {
            return "No results to send";
        }
        if (Config.enabled(FeatureDef.FT_STATS_SEND_ANY)) {
            return null;
        } else {
            String reason = "Sending Any results is disabled";
            if (gameResults.hasWonAnyRound()) {
                reason = "Sending Won rounds is not enabled";
                if (Config.enabled(FeatureDef.FT_STATS_SEND_WIN)) {
                    return null;
                } else {
                    reason = "Sending Won rounds is not enabled";
                }
            }
            if (gameResults.hasWonTourney()) {
                reason = "Sending Tourney Win is not enabled";
                if (Config.enabled(FeatureDef.FT_STATS_SEND_TOURNEY_WIN)) {
                    return null;
                } else {
                    reason = "Sending Tourney Win is not enabled";
                }
            }
            // Holds the message of the last check that applied, or the send-any message when
            // nothing was won.
            return reason;

        }

    }

    /**
     * A null body gives NULL and a body that is not a JSONObject gives ERROR; a status of 200 or
     * 1000 gives SUCCESS with code 200 and the timestamp or -1, and any other status gives ERROR
     * with that code and err_msg or an empty string. Example: {"status":1000} gives SUCCESS with
     * timestamp -1.
     */
    private Result get(Object json) {
        Result r = new Result(Status.ERROR, "not a Json response");
        if (json == null) {
            r = new Result(Status.NULL, "mobile-stats response is empty");
        } else if (json instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) json;
            try {
                int status = jsonObject.getInt("status");
                if (status == 200 || status == 1000) {
                    r = new Result(Status.SUCCESS, "Request successful").setStatusCode(200);
                    r.setTimestamp(jsonObject.has("timestamp") ? jsonObject.getLong("timestamp") : -1);
                } else {
                    String err_msg = "";
                    if (jsonObject.has("err_msg")) {
                        err_msg = jsonObject.getString("err_msg");
                    }
                    Logger.d("Stats err " + status + " " + err_msg);
                    r = new Result(Status.ERROR, err_msg).setStatusCode(status);
                }
            } catch (JSONException e) {
                AnalyticsHelper.logCrashlyticsException(e);
                // A missing or non-numeric status lands here and becomes ERROR with code 200,
                // after being logged to Crashlytics.
                r = new Result(Status.ERROR, e.getMessage()).setStatusCode(200);
            }
        }

        return r;
    }

    private void setPendingSessionIds(List<String> result) {
        pendingSessions = result;
    }


    private Context getContext() {
        return context.get();
    }

}
