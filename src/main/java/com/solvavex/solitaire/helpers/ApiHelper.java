package com.solvavex.solitaire.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.IDManager;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.Utils;
import com.solvavex.async.IOnFinish;
import com.solvavex.async.volley.VolleyHelper;
import com.solvavex.build.ApiKeys;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.UrlConfig;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.StringDimension;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.churning_offers.PurchaseData;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.DeckCollectionItem;
import com.solvavex.solitaire.models.DeckPurchaseResult;
import com.solvavex.solitaire.models.GameResult;
import com.solvavex.solitaire.models.GameStats;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.tourney.Tourney;
import com.solvavex.solitaire.tourney.stats.GameResults;
import com.solvavex.solitaire.worldtour.event.UserIdAvailable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.PlatformUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
    public static final boolean LEADERBOARD_RESPONSE_DEBUG = false;
    public static final String API_KEY = "YOUR_API_KEY";
    /**
     * Both base URLs are static finals, read once when the class loads, so later changes in
     * UrlConfig do not reach the URL builders below.
     */
    private static final String BASE_URL = UrlConfig.GAME_API.get();
    private static final String BASE_URL_QA = UrlConfig.GAME_API_QA.get();
    private static final String DEV_BASE_URL_2 = "http://dev-server.example/";

    /**
     * Some constant names go straight into request routes (sync becomes "api-sync", leaderboard
     * becomes "api-leaderboard", MobileStats is passed by name to MobileApiHelper), so renaming
     * one changes the URL requested. Every constant is also a tracking key in methodQueue.
     */
    public enum ApiMethod {sync, result, googleplaypurchase, MobileStats, leaderboard, mobileDeck, mobileEvent, mobileUpdate}
    /**
     * Holds one TimedApiCall per started call, duplicates included. finishMethod clears every
     * entry of a method at once, so with two sync calls running, the first to finish makes
     * isMethodPending(sync) false.
     */
    private static List<TimedApiCall> methodQueue = new ArrayList<>();

    /**
     * Its value is sent as "segment" in purchase validation, in the stats payload and in the
     * leaderboard query.
     */
    public static final StringDimension PARAM_SEGMENT =
            new StringDimension(DimensionDef.DimensionId.stats_segment, DimensionDef.StringKey.statsSegment);


    /**
     * Records which method was started and when, on the elapsedRealtime clock, which keeps running
     * in deep sleep and is unaffected by wall-clock changes, so expiry cannot be shifted by the
     * user changing the time.
     */
    private static class TimedApiCall {
        /**
         * Ten seconds, i.e. 10000 ms. After this an entry no longer counts as pending, even if its
         * callback has not fired.
         */
        public static final long EXPIRE_MS = TimeUnit.SECONDS.toMillis(10);
		long timestamp = SystemClock.elapsedRealtime();
        ApiMethod method;

        private TimedApiCall(ApiMethod method) {
            this.method = method;
	    }

        public ApiMethod getMethod() {
            return method;
	    }

        public boolean isExpired() {
            // The comparison is strict: 10000 ms after the start the call is still live, and at
            // 10001 ms it is expired.
            return SystemClock.elapsedRealtime() - timestamp > EXPIRE_MS;
	    }
	}


    /**
     * Yields BASE_URL + method + "&version=<v>&platform=<p>", plus "&debug=true" under QA
     * settings. Because parameters are joined with '&', the method string must already open the
     * query. For example, "api-sync?type=POST" gives BASE_URL +
     * "api-sync?type=POST&version=...&platform=...".
     */
    private static String createBaseUrl(Context ctx, String method) {
        String version = PlatformUtils.getApplicationVersionString(ctx);
        String platform = ReleaseConfig.getPlatform();
        String url = String.format(Locale.US, "%s%s&version=%s&platform=%s",
                BASE_URL,
                method,
                version,
                platform);
        if(Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            url = String.format(Locale.US, "%s&debug=true", url);
        }
        return url;
	}

    private static WebRequest createBaseRequest(Context ctx, String method) {
        // Built as POST with only the URL set. Callers add the body afterwards through addParam or
        // setParams.
        WebRequest request = new WebRequest(null,
                createBaseUrl(ctx, method), WebRequest.Method.POST);
        return request;
    }

    /**
     * Same layout as createBaseUrl but on the QA host. Callers pick it only when FT_QA_SETTINGS is
     * enabled, so the "&debug=true" check here is then always true as well.
     */
    private static String createBaseUrlQA(Context ctx, String method) {
        String version = PlatformUtils.getApplicationVersionString(ctx);
        String url = String.format(Locale.US, "%s%s&version=%s&platform=%s",
                BASE_URL_QA, method, version, ReleaseConfig.getPlatform());
        if(Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            url = String.format(Locale.US, "%s&debug=true", url);
        }
        return url;
    }

    private static WebRequest createBaseRequestQA(Context ctx, String method) {
        WebRequest request = new WebRequest(null,
                createBaseUrlQA(ctx, method), WebRequest.Method.POST);
        return request;
    }

    /**
     * A GET variant on the production host whose query carries version but not platform. The debug
     * flag is appended under the same condition as in the POST builders.
     */
    private static WebRequest createBaseRequestGET(Context ctx, String method) {
        String version = PlatformUtils.getApplicationVersionString(ctx);
        String url = String.format(Locale.US, "%s%s&version=%s",
                BASE_URL, method, version);
        if(Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            url = String.format(Locale.US, "%s&debug=true", url);
        }
        WebRequest request = new WebRequest(null, url, WebRequest.Method.GET);
        return request;
    }

    /**
     * Validates a store purchase for a MagicStoreItem. With test set, the route becomes
     * "api-googleplaypurchasetest". The Play Billing Purchase's original JSON and signature are
     * passed unchanged as "data" and "signature". The price goes out as the double's
     * String.valueOf text, e.g. 4.99 becomes "4.99".
     */
    public static WebRequest getValidationRequest(Context ctx, MagicStoreItem magicStoreItem,
                                                  Purchase purchase, String facebookId, String deviceId, boolean test) {
        WebRequest request;
        if (Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            request = createBaseRequestQA(ctx, "api-" + ApiMethod.googleplaypurchase + (test ? "test" : "") + "?type=POST");
        } else {
            request = createBaseRequest(ctx, "api-" + ApiMethod.googleplaypurchase + (test ? "test" : "") + "?type=POST");
        }
        String currency = magicStoreItem.getCurrency();
        double price = magicStoreItem.getPriceValue();

        request.addParam("facebookId", facebookId);
        request.addParam("currency", currency);
        request.addParam("price", String.valueOf(price));
        request.addParam("data", purchase.getOriginalJson());
        request.addParam("signature", purchase.getSignature());
        request.addParam("deviceId", deviceId);
        request.addParam("segment", PARAM_SEGMENT.get());
        return request;
    }

    /**
     * Same request as the MagicStoreItem overload, but the amount comes from
     * PurchaseData.priceUSD, so currency is fixed to "USD". Data and signature come from the
     * stored purchase fields instead of a live Purchase.
     */
    public static WebRequest getValidationRequest(Context ctx, PurchaseData purchaseData, String facebookId, String deviceId, boolean test) {
        WebRequest request;
        if (Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            request = createBaseRequestQA(ctx, "api-" + ApiMethod.googleplaypurchase + (test ? "test" : "") + "?type=POST");
        } else {
            request = createBaseRequest(ctx, "api-" + ApiMethod.googleplaypurchase + (test ? "test" : "") + "?type=POST");
        }
        String currency = "USD";
        double price = purchaseData.priceUSD;

        request.addParam("facebookId", facebookId);
        request.addParam("currency", currency);
        request.addParam("price", String.valueOf(price));
        request.addParam("data", purchaseData.purchaseJSON);
        request.addParam("signature", purchaseData.purchaseSignature);
        request.addParam("deviceId", deviceId);
        request.addParam("segment", PARAM_SEGMENT.get());
        return request;
    }

    /**
     * Identity sync body: platform_id is fixed to "android", and facebook_id and access_token come
     * from the stored user.
     */
    public static WebRequest getSyncRequest(Context ctx, User user) {
        WebRequest request;
        if (Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            request = createBaseRequestQA(ctx, "api-" + ApiMethod.sync + "?type=POST");
        } else {
            request = createBaseRequest(ctx, "api-" + ApiMethod.sync + "?type=POST");
        }
        request.addParam("platform_id", "android");
        request.addParam("facebook_id", user.getFacebookId());
        request.addParam("access_token", user.getFacebookToken());
        Logger.d(" fb " + user.getFacebookId());
        return request;
    }

    public static void makeSyncRequest(final Context ctx, final User user) {
        // Registered before sending, so isMethodPending(sync) turns true at once. Each handled
        // path below then clears it through finishMethod.
        startMethod(ApiMethod.sync);

        WebRequest syncRequest = getSyncRequest(ctx, user);
        syncRequest.makeRequestAsync(new WebRequest.WebRequestListener() {

            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if (response == null) {
                    return;
                }
                Object json = response.getJSON();
                boolean error = false;

                // Only a JSON object body is read. An array or non-JSON body skips straight to
                // finishMethod without touching the user.
                if (json instanceof JSONObject) {
                    JSONObject objJson = (JSONObject) json;
                    if (objJson != null) {
                        try {
                            // getBoolean throws if "error" is missing or not a boolean. The catch
                            // below then logs it and nothing is applied. A true value also leaves
                            // the user unchanged.
                            error = objJson.getBoolean("error");
                            if (!error) {
                                // "user_id" is required on a non-error reply. If it is missing,
                                // the exception skips the id, the event, Crashlytics and the
                                // country and invite handling together. "new_user" is optional.
                                String userId = objJson.getString("user_id");
                                user.setUserId(userId);
                                if(objJson.has("new_user")){
                                    boolean isNewUser = objJson.getBoolean("new_user");
                                    user.setNewUser(isNewUser);
                                }
                                // new Handler() binds to the calling thread's Looper, and that
                                // thread must have one or the constructor throws. Posting delivers
                                // UserIdAvailable on a later loop turn, after the user fields
                                // above are already set.
                                new Handler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        GlobalEventBus.get().post(new UserIdAvailable(this));
                                    }
                                });

                                // Crash reports are tagged with the server-assigned id just
                                // stored, not the social id.
                                FirebaseCrashlytics.getInstance().setUserId(user.getUserId());

                                if (Config.enabled(FeatureDef.FT_SYNC_COUNTRY_ID) && objJson.has("country_id")) {
                                    int country = objJson.getInt("country_id");
                                    user.setCountry(country);
                                }

                                // consume invite rewards returned by the API
                                if (Config.enabled(FeatureDef.FT_INVITE_FRIENDS_REWARD) && objJson.has("invitation_accepted")) {
                                    JSONArray jsonArray = objJson.getJSONArray("invitation_accepted");
                                    if (jsonArray != null) {
                                        Logger.d(jsonArray.toString());
                                        int inviteReward = jsonArray.length();
                                        Logger.d("received " + inviteReward + " invite reward");
                                        int pendingRewardInvites = MagicHelper.getPendingRewardInvite(ctx);
                                        pendingRewardInvites += inviteReward;
                                        MagicHelper.setPendingRewardInvite(ctx, pendingRewardInvites);
                                    }
                                } else {
                                    // Also logged when the feature is on but the key is absent
                                    // from the reply.
                                    Logger.d("invitation_accepted not present or feature disabled");
                                }

                            }
                        } catch (JSONException e) {
                            Logger.e(e);
                        }
                    }
                }

                // Runs after both successful parsing and a caught JSONException, so a malformed
                // body still clears the pending sync.
                finishMethod(ApiMethod.sync);
			}

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                Logger.e(status, response);
                finishMethod(ApiMethod.sync);
			}
		});
	}

    /**
     * Posts one finished match. draw is true whenever both totals are equal, computed apart from
     * win. points_* come from the player's result, and opp_bonus from the opponent's.
     */
    public static WebRequest getResultsRequest(Context ctx, User user, GameResult result, GameResult resultOpp, boolean win, Tourney tourney, long timeMS, int mode) {
        WebRequest request;
        if (Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            request = createBaseRequestQA(ctx, "api-" + ApiMethod.sync + "?type=POST");
        } else {
            request = createBaseRequest(ctx, "api-" + ApiMethod.sync + "?type=POST");
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("my_user_id", user.getUserId());
        params.put("facebook_id", user.getFacebookId());
        params.put("access_token", user.getFacebookToken());
        params.put("magic", String.valueOf(mode));
        params.put("type", "2");
        boolean draw = result.getTotalPoints() == resultOpp.getTotalPoints();
        params.put("is_win", win ? "1" : "0");
        params.put("is_draw", draw ? "1" : "0");
        params.put("duration", String.valueOf(timeMS));
        params.put("points_total", String.valueOf(result.getTotalPoints()));
        params.put("points_king", String.valueOf(result.getWinBonus()));
        params.put("points_bonus", String.valueOf(result.getFirstBonus()));
        params.put("points_points", String.valueOf(result.getPoints()));
        params.put("opp_bonus", resultOpp.getFirstBonus());
        int stage = tourney.getCurrentRound();
        // The tournament counts as won only on a win in round 3: a win in round 3 sends
        // tournament_won "1", and a win in round 2 sends "0".
        boolean tournamentFinal = win && (stage == 3);
        params.put("tournament_on", "1");
        params.put("tournament_stage", String.valueOf(stage));
        params.put("tournament_won", tournamentFinal ? "1" : "0");
        // Unix time in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        long timestamp = System.currentTimeMillis() / 1000L;//seconds
        params.put("timestamp", String.valueOf(timestamp));
        request.setParams(params);

        return request;

    }

    public static void makeResultsRequest(Context ctx, User user, GameResult result, GameResult resultOpp, boolean win, Tourney tourney, long timeMS, int mode) {
        // Tracked under result. The reply is only logged, and no caller listener is involved.
        startMethod(ApiMethod.result);

        WebRequest resultsRequest = getResultsRequest(ctx, user, result, resultOpp, win, tourney, timeMS, mode);
        resultsRequest.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                Logger.i(response);
                finishMethod(ApiMethod.result);
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                Logger.e(status, response);
                finishMethod(ApiMethod.result);
            }
        });
    }

    /**
     * Posts the MobileStats payload built by getStatsRequest. A success also marks the current
     * social id as registered before the caller's listener runs, so the listener already sees the
     * flag. An error leaves registration unchanged.
     */
    public static void makeStatsApiPost(final Context context, final String session, GameResults results,
                                        EventDefinitions.PayingStatus payingStatus, final WebRequest.WebRequestListener onFinish) {
        startMethod(ApiMethod.MobileStats);
        WebRequest request = getStatsRequest(context, session, results, payingStatus);
        Logger.d("make stats API " + results.toString());
        request.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                // A fresh User is read from the context at callback time, so the registration flag
                // follows whichever social id is stored when the reply arrives.
                User user = new User(context);
                String fbId = user.getFacebookId();
                //a successful response means the user is registered on MobileStats
                if(!TextUtils.isEmpty(fbId)) {
                    boolean isRegistered = MobileSyncHelper.isUserRegistered(fbId, context);
                    if(!isRegistered) {
                        MobileSyncHelper.setUserRegistered(context, true, fbId);
                    }
                }

                // The caller is notified before finishMethod, so inside the listener
                // isMethodPending(MobileStats) can still report true.
                if (onFinish != null) {
                    onFinish.onRequestSuccessful(response);
                }
                finishMethod(ApiMethod.MobileStats);
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                if (onFinish != null) {
                    onFinish.onError(status, response);
                }
                finishMethod(ApiMethod.MobileStats);
            }
        });
    }

    /**
     * Takes the URL of the production MobileStats POST request, whatever FT_QA_SETTINGS says, and
     * appends the session, id, platform, version name, web API key, Unix-second timestamp and
     * version code as query parameters. A null fbID becomes "0", but an empty one is kept as is.
     */
    public static String getStatisticsUrl(Context context, String sessionId, String fbID) {
        if (fbID == null) {
            fbID = "0";
        }
        User user = new User(context);
        String clientID = ReleaseConfig.getPlatform();//platform
        String version = Utils.getAppVersionName(context);
        Long timestamp = System.currentTimeMillis() / 1000L;
        user.getSessionId();
        String versionCode = Integer.toString(PlatformUtils.getApplicationVersionCode(context));

        WebRequest request = MobileApiHelper.createBaseRequestPost(context, ApiMethod.MobileStats.toString());

        String url = request.getUrl();
        url = String.format(Locale.US,
                "%s&client_session=%s&fbID=%s&client_identifier=%s&client_version=%s&apikey=%s&client_timestamp=%s&client_version_code=%s",
                url, sessionId, fbID, clientID, version, ApiKeys.getWebKey(), timestamp, versionCode);
        Logger.d("get statistics url " + url);
        return url;
    }

    public static boolean makeStatsApiGET(final Context context, final String sessionId,
                                    final String fbId, final IOnFinish onFinish) {

        // With neither a session nor an id there is nothing to query. False is returned and
        // onFinish is not called, so callers must handle that return value themselves.
        if(TextUtils.isEmpty(sessionId) && TextUtils.isEmpty(fbId)) {
            Logger.d("both sessionId and fbID empty");
            return false;
        }

        String url = getStatisticsUrl(context, sessionId, fbId);
        // Not tracked in methodQueue. The third argument asks VolleyHelper to cache.
        VolleyHelper.getString(context, url, true, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.i("Mobile-stats GET response" + response);

                // An empty body is neither cached nor passed on as OK. The caller gets a bare
                // Response instead.
                if (TextUtils.isEmpty(response)) {
                    if (onFinish != null) {
                        onFinish.onFinish(new WebRequest.Response());
                    }
                    return;
                }

                // Stored under getStatisticsKey, which maps an empty id to "0", the same key
                // getStatisticsCache reads. For example, session "abc" with a null id uses
                // "stats_abc_0".
                VolleyHelper.cache(context, getStatisticsKey(sessionId, fbId), response);
                if (onFinish != null) {
                    onFinish.onFinish(new WebRequest.Response().setStatus(WebRequest.Response.Status.OK, response));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    Logger.d("Mobile-stats GET response error " + error.getMessage());
                }

                // On failure the caller receives the last cached body, or null if none exists,
                // marked CONNECTION_ERROR, so it can show stale stats.
                String cached = getStatisticsCache(context, sessionId, fbId);
                if (onFinish != null) {
                    onFinish.onFinish(new WebRequest.Response().setStatus(WebRequest.Response.Status.CONNECTION_ERROR, cached));
                }
            }
        });

        return true;
    }

    /**
     * Merges MobileApiHelper's base POST params with a GameStats object serialized by Gson into
     * one "data" parameter. Missing values get defaults: ids become "0", the name becomes
     * "anonymous" and the paying status becomes non_payer.
     */
    private static WebRequest getStatsRequest(Context context, String sessionId, GameResults results,
                                              EventDefinitions.PayingStatus payingStatus) {
        final User user = new User(context);
        WebRequest request;
        if (Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            request = MobileApiHelper.createBaseRequestPostQA(context, ApiMethod.MobileStats.toString());
        } else {
            request = MobileApiHelper.createBaseRequestPost(context, ApiMethod.MobileStats.toString());
        }
        HashMap<String, Object> params = new HashMap<>();
        MobileApiHelper.putBasePostParams(context, params, user);
        String appVersion = Utils.getAppVersionName(context);

        if (appVersion == null) {
            appVersion = "";
        }

        GameStats gameStats = new GameStats();

        gameStats.app_version = appVersion;
        gameStats.platform_id = ReleaseConfig.getPlatform();
        gameStats.game_results = new GameResults.Results(results);
        Logger.d("API Get Stats Request: " + results.toString());
        String fbId = user.getFacebookId();
        gameStats.facebook_id = fbId == null ? "0" : fbId;
        String playgamesId = user.getPlayGamesId();
        gameStats.playgames_id = playgamesId == null ? "0" : playgamesId;
        String displayName = user.getName();
        gameStats.display_name = displayName == null ? "anonymous" : displayName;
        gameStats.session_id = sessionId;
        // The enum's name() is sent, e.g. "non_payer", so renaming constants changes the values
        // the server receives.
        gameStats.payingStatus = payingStatus == null ? EventDefinitions.PayingStatus.non_payer.name() : payingStatus.name();
        gameStats.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        gameStats.segment = PARAM_SEGMENT.get();
        gameStats.push_token = "";
        // push_token stays empty unless FT_GCM is enabled.
        if(Config.enabled(FeatureDef.FT_GCM)) {
            gameStats.push_token = new GCMHelper().getRegistrationId(context);
        }
        // Uses the same FALLBACK device-id strategy as the update request's deviceid.
        gameStats.udid = new IDManager(context).getUniqueDeviceID(IDManager.Strategy.FALLBACK);

        // device timezone offset in hours
        long tz = TimeZone.getDefault().getRawOffset();
        // getRawOffset leaves out daylight saving time, and toHours truncates toward zero. For
        // example, +5:30 (19800000 ms) gives 5, and -3:30 gives -3.
        gameStats.timezone = TimeUnit.MILLISECONDS.toHours(tz);

        Gson gson = new GsonBuilder().create();
        // Serialized with a plain GsonBuilder, so field names and values follow Gson's defaults
        // for GameStats.
        String json = gson.toJson(gameStats, GameStats.class);
        Logger.d("API Get Stats Request " + json);
        params.put("data", json);

        Logger.d("post MobileStats v2 request params" + params);
        request.setParams(params);
        return request;
    }

    /* extra request above, used in building leaderboard info*/
    public static boolean makeLeaderboardRequest(Context context, final String session,
            final String fbId, int distAbove, int distBelow, boolean oldRank, final IOnFinish onFinish) {
        // Convenience overload that always allows caching.
        return makeLeaderboardRequest(context, session, fbId, true, distAbove, distBelow, oldRank, onFinish);
    }

    public static boolean makeLeaderboardRequest(final Context context, final String session,
            final String fbId, boolean cache, int distAbove, int distBelow, boolean oldRank, final IOnFinish onFinish) {
        // Registered before the null check below, so the leaderboard entry exists even when no
        // request is built.
        startMethod(ApiMethod.leaderboard);

        final WebRequest wr = getLeaderboardRequest(context, session, fbId, distAbove, distBelow, oldRank);
        // A null request means the session was empty. A given onFinish then gets an empty
        // Response, the entry is cleared and false is returned.
        if (wr == null) {
            if (onFinish != null) {
                onFinish.onFinish(new WebRequest.Response());
                finishMethod(ApiMethod.leaderboard);
			}
            return false;
		}

        // Only the URL of the built WebRequest is used. The fetch itself is a Volley GET, with
        // caching as the caller chooses.
        VolleyHelper.getString(context, wr.getUrl(), cache, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Empty bodies are neither cached nor reported as OK.
                if (TextUtils.isEmpty(response)) {
                    if (onFinish != null) {
                        onFinish.onFinish(new WebRequest.Response());
                    }
                    finishMethod(ApiMethod.leaderboard);
                    return;
                }

                // Cached under getLeaderboardKey, which getLeaderboardCache reads too. Session
                // "s1" with a null id gives "ldb_s1_0".
                VolleyHelper.cache(context, getLeaderboardKey(session, fbId), response);
                if (onFinish != null) {
                    onFinish.onFinish(new WebRequest.Response().setStatus(WebRequest.Response.Status.OK, response));
                }
                finishMethod(ApiMethod.leaderboard);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the stats GET, no cached body is passed here. The body is null, so
                // callers wanting stale data read getLeaderboardCache themselves.
                if (onFinish != null) {
                    onFinish.onFinish(new WebRequest.Response().setStatus(WebRequest.Response.Status.CONNECTION_ERROR, null));
                }
                finishMethod(ApiMethod.leaderboard);


                //monitor leaderboard fetch failure
                if(error != null && error.networkResponse != null) {
                    if(wr != null && wr.getUrl() != null) {
                        Uri uri = Uri.parse(wr.getUrl());
                        if (uri != null && uri.getPath() != null) {
                            // Only failures that carry an HTTP response are reported, with status
                            // code and URL. Timeouts and missing connectivity have no
                            // networkResponse and are not recorded.
                            FirebaseCrashlytics.getInstance().recordException(
                                    new RuntimeException("statusCode " + error.networkResponse.statusCode + " " + wr.getUrl()));
                        }
                    }
                }
            }
        });

        return true;
    }

    /* extra request above, used in building leaderboard info*/
    private static WebRequest getLeaderboardRequest(Context context, String session,
                                             String fbId, int distAbove, int distBelow, boolean oldRank) {
        // An empty session yields null, which makeLeaderboardRequest treats as "nothing to send".
        if (TextUtils.isEmpty(session)) {
            return null;
        }

        if (TextUtils.isEmpty(fbId)) {
            fbId = "0";
        }
        // The route already holds "/?", so createBaseRequest can append "&version" and
        // "&platform". Session "s1", a null id, extra above 2 and old rank give
        // "api-leaderboard/?sessionID=s1&fbID=0&segment=<seg>&extra_above=2&old_rank=true".
        String url = String.format(Locale.US, "api-" + ApiMethod.leaderboard + "/?sessionID=%s&fbID=%s&segment=%s",
                session, fbId, PARAM_SEGMENT.get());

        // Zero or negative distances leave the extra_above or extra_below parameter out entirely.
        if (distAbove > 0) {
            url = String.format(Locale.US, "%s&extra_above=%s", url, String.valueOf(distAbove));
		}

        if (distBelow > 0) {
            url = String.format(Locale.US, "%s&extra_below=%s", url, String.valueOf(distBelow));
		}

        if (oldRank) {
            url = String.format(Locale.US, "%s&old_rank=true", url);
        }
        // Always built on the production base URL, whatever FT_QA_SETTINGS says.
        WebRequest request = createBaseRequest(context, url);

        return request;
	}

    public static String getLeaderboardCache(Context context, String session, String fbId) {
        // A null context returns null instead of throwing.
        if (context == null) {
            return null;
        }

        if (fbId == null) {
            fbId = "0";
		}

        return VolleyHelper.getCached(context, getLeaderboardKey(session, fbId));
	}

    public static String getLeaderboardKey(String session, String fbId) {
        if (TextUtils.isEmpty(fbId)) {
            fbId = "0";
		}

        // The session is not normalized: a null session formats as "null", giving keys like
        // "ldb_null_0".
        return String.format(Locale.US, "ldb_%s_%s", session, fbId);
	}

    public static String getStatisticsCache(Context context, String session, String fbId) {
        if (context == null) {
            return null;
        }

        if (fbId == null) {
            fbId = "0";
        }

        // Returns whatever VolleyHelper holds under the key, which can be null when nothing was
        // cached.
        return VolleyHelper.getCached(context, getStatisticsKey(session, fbId));
    }

    public static String getStatisticsKey(String session, String fbId) {
        if (TextUtils.isEmpty(fbId)) {
            fbId = "0";
        }

        // Built the same way as the leaderboard key, with the prefix "stats_", so the two caches
        // never collide.
        return String.format(Locale.US, "stats_%s_%s", session, fbId);
    }

    private static void startMethod(ApiMethod method) {
        // Recreates the list if it is ever null, so callers never need to initialize it.
        if (methodQueue == null) {
            methodQueue = new ArrayList<>();
        }

        methodQueue.add(new TimedApiCall(method));
    }

    private static void finishMethod(ApiMethod method) {
        // Removes every entry of the method, expired or not.
        finishMethod(method, false);
    }

    //when expired is set, only the expired calls of that method are removed
    private static void finishMethod(ApiMethod method, boolean expired) {
        if (methodQueue == null) {
            return;
		}

        // Matches are collected first and removed afterwards, because removing from the list
        // inside the for-each loop would throw ConcurrentModificationException. removeAll compares
        // by equals, which TimedApiCall does not override, so only these exact objects go.
        List<TimedApiCall> finished = new ArrayList<TimedApiCall>();
        for (TimedApiCall apiCall : methodQueue) {
            if (apiCall.getMethod() == method) {
                if (!expired || apiCall.isExpired()) {
                    finished.add(apiCall);
                }
            }
        }
        methodQueue.removeAll(finished);
    }

    /**
     * @param method what method to check for
     * @return if there are any running calls of that method.
     */
    public static boolean isMethodPending(ApiMethod method) {
        if (methodQueue == null) {
            return false;
        }

        for (TimedApiCall apiCall : methodQueue) {
            if (apiCall.getMethod() == method) {
                // Expired entries are skipped but not removed, so they stay in methodQueue until a
                // finishMethod for that method clears them.
                if (!apiCall.isExpired()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * START DECK
     */
    public static boolean makeDeckCollectionRequest(final Context context, final WebRequest.WebRequestListener listener) {
        // Collection, purchase and activate requests share the mobileDeck key, so finishing any
        // one of them clears all pending deck entries.
        startMethod(ApiMethod.mobileDeck);
        WebRequest wr = getDeckCollectionRequestGET(context);
        // Logs the URL before sending. The method returns true on every path, since nothing is
        // checked ahead of sending.
        Logger.d(wr.getUrl());
        wr.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if(listener != null) {
                    listener.onRequestSuccessful(response);
                }
                finishMethod(ApiMethod.mobileDeck);
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                if (listener != null) {
                    listener.onError(status, response);
                }
                finishMethod(ApiMethod.mobileDeck);
            }
        });
        return true;
    }

    private static WebRequest getDeckCollectionRequestGET(Context context) {
        // The deck endpoint is used exactly as configured, with the QA or production URL chosen by
        // FT_QA_SETTINGS. The "%s" format leaves it unchanged.
        String urlTemp = (Config.enabled(FeatureDef.FT_QA_SETTINGS) ? UrlConfig.DECK_QA : UrlConfig.DECK).get();
        String url = String.format(Locale.US, "%s", urlTemp);

        User user = new User(context);
        WebRequest request = new WebRequest(null, String.format(Locale.US, "%s",
                url), WebRequest.Method.GET);
        request.addParam("client_session", user.getSessionId());
        // A null social id is sent as "0", the same fallback the other deck, event and update
        // requests use.
        request.addParam("fbID", user.getFacebookId() != null ? user.getFacebookId() : "0");
        request.addParam("client_version", PlatformUtils.getApplicationVersionString(context));
        request.addParam("client_identifier", "android");
        request.addParam("client_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        return request;
    }

    /**
     * The validationCode is what getDeckCollectionPurchasePost puts in the body's order_id.
     */
    public static boolean makeDeckCollectionPurchasePost(final Context context, final String validationCode, final DeckCollectionItem deckItem, final WebRequest.WebRequestListener listener) {
        startMethod(ApiMethod.mobileDeck);
        WebRequest wr = getDeckCollectionPurchasePost(context, validationCode, deckItem);
        Logger.d(wr.getUrl());
        wr.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if(listener != null) {
                    listener.onRequestSuccessful(response);

                }
                finishMethod(ApiMethod.mobileDeck);
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                if (listener != null) {
                    listener.onError(status, response);
                }
                finishMethod(ApiMethod.mobileDeck);
            }
        });
        return true;
    }

    private static WebRequest getDeckCollectionPurchasePost(Context context, String orderId, DeckCollectionItem deck) {
        User user = new User(context);
        String urlTemp = (Config.enabled(FeatureDef.FT_QA_SETTINGS) ? UrlConfig.DECK_QA : UrlConfig.DECK).get();
        // The client parameters are written into the URL by hand here, while the body carries the
        // purchase JSON as "data".
        String url = String.format(Locale.US, "%s?client_session=%s", urlTemp, user.getSessionId());
        url = String.format(Locale.US, "%s&fbID=%s", url, user.getFacebookId() != null ? user.getFacebookId() : "0");

        url = String.format(Locale.US, "%s&client_version=%s", url, PlatformUtils.getApplicationVersionString(context));
        url = String.format(Locale.US, "%s&client_identifier=%s", url, "android");
        url = String.format(Locale.US, "%s&client_timestamp=%s", url, System.currentTimeMillis() / 1000L);
        WebRequest request = new WebRequest(null, String.format(Locale.US, "%s", url), WebRequest.Method.POST);

        HashMap<String, Object> params = new HashMap<>();
        DeckPurchaseResult dpr = new DeckPurchaseResult();
        // A null or empty order id is sent as "0".
        dpr.order_id = orderId != null && !orderId.isEmpty() ? orderId : "0";
        dpr.facebook_id = user.getFacebookId() != null ? user.getFacebookId() : "0";
        dpr.package_id = Integer.toString(deck.getDeckId());
        dpr.action = "purchase";
        dpr.platform = "android";
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(dpr, DeckPurchaseResult.class);
        Logger.d(json);
        params.put("data", json);
        request.setParams(params);
        return request;
    }

    public static boolean makeDeckCollectionActivatePost(final Context context, final DeckCollectionItem deckItem, final WebRequest.WebRequestListener listener) {
        startMethod(ApiMethod.mobileDeck);
        WebRequest wr = getDeckCollectionActivatePost(context, deckItem);
        Logger.d(wr.getUrl());
        wr.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if(listener != null) {
                    listener.onRequestSuccessful(response);

                }
                finishMethod(ApiMethod.mobileDeck);
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                if (listener != null) {
                    listener.onError(status, response);
                }
                finishMethod(ApiMethod.mobileDeck);
            }
        });
        return true;
    }

    private static WebRequest getDeckCollectionActivatePost(Context context, DeckCollectionItem deck) {
        User user = new User(context);
        String urlTemp = (Config.enabled(FeatureDef.FT_QA_SETTINGS) ? UrlConfig.DECK_QA : UrlConfig.DECK).get();
        String url = String.format(Locale.US, "%s?client_session=%s", urlTemp, user.getSessionId());
        url = String.format(Locale.US, "%s&fbID=%s", url, user.getFacebookId() != null ? user.getFacebookId() : "0");

        url = String.format(Locale.US, "%s&client_version=%s", url, PlatformUtils.getApplicationVersionString(context));
        url = String.format(Locale.US, "%s&client_identifier=%s", url, "android");
        url = String.format(Locale.US, "%s&client_timestamp=%s", url, System.currentTimeMillis() / 1000L);
        WebRequest request = new WebRequest(null, String.format(Locale.US, "%s", url), WebRequest.Method.POST);

        HashMap<String, Object> params = new HashMap<>();
        DeckPurchaseResult dpr = new DeckPurchaseResult();
        dpr.facebook_id = user.getFacebookId() != null ? user.getFacebookId() : "0";
        dpr.package_id = Integer.toString(deck.getDeckId());
        // Same URL and body layout as the purchase post, but with action "activate" and no
        // order_id assigned, so that field keeps DeckPurchaseResult's default.
        dpr.action = "activate";
        dpr.platform = "android";
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(dpr, DeckPurchaseResult.class);
        Logger.d(json);
        params.put("data", json);
        request.setParams(params);
        return request;
    }

    /**
     * END DECK
     */

    /**
     * START EVENT
     */
    public static boolean makeEventRequest(final Context context, final WebRequest.WebRequestListener listener) {
        // Tracked under mobileEvent. The caller's listener runs before the entry is cleared.
        startMethod(ApiMethod.mobileEvent);
        WebRequest wr = getEventRequestGET(context);
        Logger.d(wr.getUrl());
        wr.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if(listener != null) {
                    listener.onRequestSuccessful(response);
                }
                finishMethod(ApiMethod.mobileEvent);
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                if (listener != null) {
                    listener.onError(status, response);
                }
                finishMethod(ApiMethod.mobileEvent);
            }
        });
        return true;
    }

    private static WebRequest getEventRequestGET(Context context) {
        // The QA or production event endpoint is chosen by FT_QA_SETTINGS. The parameters match
        // the deck collection GET.
        String urlTemp = (Config.enabled(FeatureDef.FT_QA_SETTINGS) ? UrlConfig.EVENT_QA : UrlConfig.EVENT).get();
        String url = String.format(Locale.US, "%s", urlTemp);

        User user = new User(context);
        WebRequest request = new WebRequest(null, String.format(Locale.US, "%s",
                url), WebRequest.Method.GET);
        request.addParam("client_session", user.getSessionId());
        request.addParam("fbID", user.getFacebookId() != null ? user.getFacebookId() : "0");
        request.addParam("client_version", PlatformUtils.getApplicationVersionString(context));
        request.addParam("client_identifier", "android");
        request.addParam("client_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        return request;
    }

    public static boolean makeUpdateRequest(final Context context, final WebRequest.WebRequestListener listener) {
        // Tracked under mobileUpdate, with the same listener-then-finish order as the other
        // senders.
        startMethod(ApiMethod.mobileUpdate);
        WebRequest wr = getUpdateRequestGET(context);
        Logger.d(wr.getUrl());
        wr.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if(listener != null) {
                    listener.onRequestSuccessful(response);
                }
                finishMethod(ApiMethod.mobileUpdate);
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                if (listener != null) {
                    listener.onError(status, response);
                }
                finishMethod(ApiMethod.mobileUpdate);
            }
        });
        return true;
    }

    private static WebRequest getUpdateRequestGET(Context context) {
        String urlTemp = (Config.enabled(FeatureDef.FT_QA_SETTINGS) ? UrlConfig.UPDATE_QA : UrlConfig.UPDATE).get();
        String url = String.format(Locale.US, "%s", urlTemp);

        User user = new User(context);
        WebRequest request = new WebRequest(null, String.format(Locale.US, "%s",
                url), WebRequest.Method.GET);
        request.addParam("client_session", user.getSessionId());
        request.addParam("fbID", user.getFacebookId() != null ? user.getFacebookId() : "0");
        request.addParam("client_version", PlatformUtils.getApplicationVersionString(context));
        request.addParam("client_identifier", "android");
        request.addParam("client_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        // The only GET here that also sends a device id, taken with the FALLBACK strategy.
        request.addParam("deviceid", new IDManager(context).getUniqueDeviceID(IDManager.Strategy.FALLBACK));
        return request;
    }

    /**
     * END EVENT
     */

    /**
     * START PREFS UPLOAD
     */
    public static boolean makePrefsUploadRequest(Context context, String prefs_data, final WebRequest.WebRequestListener listener) {
        WebRequest wr = getPrefsUploadRequestPOST(context, prefs_data);
        Logger.d(wr.getUrl());
        wr.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if(listener != null) {
                    listener.onRequestSuccessful(response);
                }
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                if (listener != null) {
                    listener.onError(status, response);
                }
            }
        });
        return true;
    }

    private static WebRequest getPrefsUploadRequestPOST(Context context, String prefData) {
        User user = new User(context);
        String urlTemp = UrlConfig.UPLOAD_PREFS.get();
        // Always uses the UPLOAD_PREFS endpoint, with no QA switch. Unlike the deck and event
        // requests, it also sends playGamesID, with "0" for a missing id.
        String url = String.format(Locale.US, "%s?client_session=%s", urlTemp, user.getSessionId());
        url = String.format(Locale.US, "%s&fbID=%s", url, user.getFacebookId() != null ? user.getFacebookId() : "0");
        url = String.format(Locale.US, "%s&playGamesID=%s", url, user.getPlayGamesId() != null ? user.getPlayGamesId() : "0");
        url = String.format(Locale.US, "%s&client_version=%s", url, PlatformUtils.getApplicationVersionString(context));
        url = String.format(Locale.US, "%s&client_identifier=%s", url, "android");
        url = String.format(Locale.US, "%s&client_timestamp=%s", url, System.currentTimeMillis() / 1000L);
        WebRequest request = new WebRequest(null, String.format(Locale.US, "%s", url), WebRequest.Method.POST);
        HashMap<String, Object> params = new HashMap<>();
        // The prefs string is sent unchanged as the single "data" body parameter.
        params.put("data", prefData);
        request.setParams(params);
        return request;
    }

    /**
     * END PREFS UPLOAD
     */
}
