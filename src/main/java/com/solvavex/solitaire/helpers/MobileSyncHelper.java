/*
 * Keeps a player's progress in step with a game server through two POST calls to the same
 * MobileSync endpoint. A query-only validation call asks whether data already exists and saves the
 * answer as a mode in shared prefs; the upload call then sends either pending changes or the full
 * device data, depending on that mode. A successful upload fills MobileSyncHistory and, when the
 * download feature is on, writes level, magic, tourney and install-time values back to the device.
 * Uploads are triggered by event-bus events and throttled by the canMakeRequest flag and a
 * 3-second timer. Each instance must end with onDestroy, which unregisters it and resets the saved
 * mode.
 */
package com.solvavex.solitaire.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.IDManager;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.android.util.Utils;
import com.solvavex.build.ApiKeys;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.UrlConfig;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.StringDimension;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.events.MagicAmountChangedEvent;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.sync.MobileSyncHistory;
import com.solvavex.solitaire.sync.model.MobileSyncData;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.tourney.stats.StatsHandler;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.DeviceIDUtils;
import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.PlatformUtils;

import org.json.JSONObject;

public class MobileSyncHelper {
    /**
     * Sub-path appended to the base URL; both the validation and the upload request use it.
     */
    public final static String MobileSync = "MobileSync";
    private final static String PREF_FILE_SYNC = "sync_pref";
    /**
     * Prefix for per-user registration flags; the stored key is this prefix, "_" and the given id,
     * so id "123" gives "stats_registered_123".
     */
    private final static String PREF_SYNC_VALID_FACEBOOK_ID = "stats_registered";

    /**
     * Milliseconds; used as both the timer's total length and its tick interval, and since onTick
     * is empty only onFinish has an effect.
     */
    public final static int REQUESTS_INTERVAL_DELAY = 3000;
    /**
     * Mode values stored under PREF_SYNC_HAS_DATA; 0 is also the default when nothing is stored,
     * and means validation has not yet succeeded.
     */
    public final static int QUERY_ONLY = 0;
    public final static int HAS_NO_DATA = 1;
    public final static int HAS_ANY_DATA = 2;
    private final static String PREF_SYNC_HAS_DATA = "user_has_data_on_server";
    public final static StringDimension PARAM_SEGMENT = new StringDimension(DimensionDef.DimensionId.sync_segment, DimensionDef.StringKey.syncSegment);

    private final static String BASE_URL = UrlConfig.GAME_API.get() + "api/v2/";
    private final static String BASE_URL_QA = UrlConfig.GAME_API_QA.get() + "api/v2/";

    /**
     * Returns BASE_URL plus subUrl, so "MobileSync" gives the game API root followed by
     * "api/v2/MobileSync"; with the QA feature on, the QA root is used instead and a debug query
     * parameter is appended. The context argument is not read.
     */
    private static String createBaseUrl(Context context, String subUrl) {
        String url = String.format(Locale.US, "%s%s", BASE_URL, subUrl);
        if (Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            url = String.format(Locale.US, "%s%s", BASE_URL_QA, subUrl);
            url = String.format(Locale.US, "%s?debug=DEBUG_TOKEN_PLACEHOLDER", url);
        }
        return url;
    }

    /**
     * Builds a bare POST to the given sub-path with no params; callers must call setParams before
     * sending.
     */
    private WebRequest createBaseRequest(Context context, String subUrl) {
        WebRequest request = new WebRequest(
                null,
                createBaseUrl(context, subUrl),
                WebRequest.Method.POST);
        return request;
    }

    // shared prefs methods
    public static void setUserRegistered(Context context, boolean mode, String key) {
        key = PREF_SYNC_VALID_FACEBOOK_ID.concat("_" + key);
        Logger.d("shared prefs for user " + key);
        // apply() writes to disk in the background, but the in-memory value is readable at once,
        // so isUserRegistered sees it immediately.
        context.getSharedPreferences(PREF_FILE_SYNC, Context.MODE_PRIVATE).edit().putBoolean(key, mode).apply();
    }

    public static boolean isUserRegistered(String key, Context context) {
        key = PREF_SYNC_VALID_FACEBOOK_ID.concat("_" + key);
        // Returns false when no flag was ever stored for this id.
        boolean isUserRegistered = context.getSharedPreferences(PREF_FILE_SYNC, Context.MODE_PRIVATE).getBoolean(key, false);
        Logger.d("is user " + key + " registered already " + isUserRegistered);
        return isUserRegistered;
    }

    public static void setUserHasData(Context context, int mode) {
        Logger.d("facebookSync request mode is set " + mode);
        context.getSharedPreferences(PREF_FILE_SYNC, Context.MODE_PRIVATE).edit().putInt(PREF_SYNC_HAS_DATA, mode).apply();
    }

    public static int getUserHasData(Context context) {
        // Defaults to 0 (QUERY_ONLY), which callers read as "validate before uploading".
        int mode = context.getSharedPreferences(PREF_FILE_SYNC, Context.MODE_PRIVATE).getInt(PREF_SYNC_HAS_DATA, 0);
        Logger.d("facebookSync request mode is " + mode);
        return mode;
    }

    /**
     * Activity taken from magicHelper and used by every request and prefs call; onDestroy sets it
     * to null.
     */
    private Context context;
    private CountDownTimer countDownTimer;
    /**
     * False from the start of an upload until the timer finishes or the upload fails; the event
     * handlers skip new uploads while it is false.
     */
    public boolean canMakeRequest = true;
    private MagicHelper magicHelper;

    /**
     * Used by the event handlers and updateDeviceValues; the request builders create their own
     * User from the context they are passed.
     */
    User user;

    public MobileSyncHelper(MagicHelper magicHelper) {
        this.magicHelper = magicHelper;
        context = magicHelper.getActivity();
        // Registration lets the bus deliver events to the two @Subscribe methods; onDestroy undoes
        // it.
        GlobalEventBus.get().register(this);
        user = new User(context);
    }

    // Asks the server whether the user already has sync data
    public WebRequest getMobileSyncRequestValidation(Context context) {

        WebRequest request = createBaseRequest(context, MobileSyncHelper.MobileSync);

        // convert java object to JSON format,
        HashMap<String, Object> params = new HashMap<>();
        MobileSyncData data = new MobileSyncData();
        // The device id, taken with the FALLBACK strategy, is the only field set on the payload
        // sent for validation.
        data.device_id = new IDManager(context).getUniqueDeviceID(IDManager.Strategy.FALLBACK);
        // The payload is serialized to a JSON string and nested in the params as a string value,
        // not as an object.
        params.put("data", new GsonBuilder().create().toJson(data, MobileSyncData.class));

        User user = new User(context);
        // A numeric Facebook id is sent as a long; if it cannot be parsed, the exception is
        // swallowed and fbID is left out entirely, while a user who is not connected sends 0.
        if (user.isFacebookConnected()) {
            try {
                params.put("fbID", Long.parseLong(user.getFacebookId()));
            } catch (NumberFormatException e) {
            }
        } else {
            params.put("fbID", 0);
        }


        params.put("client_identifier", ReleaseConfig.getPlatform());
        params.put("client_version", Utils.getAppVersionName(context));
        // Unix time in whole seconds.
        params.put("client_timestamp", System.currentTimeMillis() / 1000);
        params.put("client_session", user.getSessionId());
        // Marks this as the query-only validation call; the upload request leaves this key out.
        params.put("queryOnly", true);
        params.put("segment", ApiHelper.PARAM_SEGMENT.get());
        params.put("client_version_code", PlatformUtils.getApplicationVersionCode(context));

        request.setParams(params);
        Logger.d(" sync request is " + request);
        Logger.d("sync request params are " + params.toString());
        return request;
    }

    public void makeMobileSyncRequestValidation() {
        WebRequest request = getMobileSyncRequestValidation(context);
        request.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                // get json response
                Logger.d("ValidateMobileSync response" + response.getJSON().toString());

                // A response whose JSON is not an object is ignored, so no mode is stored and no
                // upload follows.
                if (response.getJSON() instanceof JSONObject) {
                    JSONObject serverObject = (JSONObject) response.getJSON();
                    try {
                        int mode;
                        // Reads data.has_data; a missing key throws, the catch only logs, and the
                        // mode stays 0, so the next trigger validates again.
                        if (serverObject.getJSONObject("data").getBoolean("has_data"))
                            mode = HAS_ANY_DATA;
                        else mode = HAS_NO_DATA;
                        setUserHasData(context, mode);
                        // The upload is chained straight after saving the mode, and
                        // makeMobileSyncRequest reads that mode back from prefs to pick its
                        // payload.
                        makeMobileSyncRequest();
                    } catch (Exception e) {
                        Logger.d(e.getMessage());
                        AnalyticsHelper.logCrashlyticsException(e);
                    }
                }
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                // Errors are only logged: the mode stays 0 and canMakeRequest is not touched,
                // because validation never sets it. The catch covers a null response or a null
                // JSON body.
                try {
                    Logger.d("dataSync resp: " + response.getResponseCode() + " " + status + "  " + response.getStatus());
                    Logger.d("dataSync response" + response.getJSON().toString());
                } catch (NullPointerException e) {
                    Logger.d(e.getMessage());
                }
            }
        });
    }


    // UPLOADS DATA
    public WebRequest getMobileSyncRequest(Context context, MobileSyncData data) {
        User user = new User(context);

        WebRequest request = createBaseRequest(context, MobileSyncHelper.MobileSync);

        // convert java object to JSON format,
        HashMap<String, Object> params = new HashMap<>();
        // The payload is again a JSON string inside the params.
        params.put("data", new GsonBuilder().create().toJson(data, MobileSyncData.class));
        if (user.isFacebookConnected()) {
            try {
                params.put("fbID", Long.parseLong(user.getFacebookId()));
            } catch (NumberFormatException e) {
            }
        } else {
            params.put("fbID", 0);
        }
        params.put("segment", PARAM_SEGMENT.get());
        params.put("client_identifier", ReleaseConfig.getPlatform());
        params.put("client_version", Utils.getAppVersionName(context));
        params.put("client_timestamp", System.currentTimeMillis() / 1000);
        params.put("client_session", user.getSessionId());
        // Only the upload request carries the API key.
        params.put("apikey", ApiKeys.getWebKey());

        request.setParams(params);
        Logger.d(" sync request is " + request);
        // keep the api key out of the log
        HashMap<String, Object> loggedParams = new HashMap<>(params);
        loggedParams.remove("apikey");
        Logger.d("sync request params are " + loggedParams.toString());
        return request;
    }

    public void makeMobileSyncRequest() {

        MobileSyncHistory syncHistory = MobileSyncHistory.getInstance(context);
        // Both payloads are built before the mode check, even though only one is sent.
        MobileSyncData dataToSync = syncHistory.getDataToSync(context);
        MobileSyncData deviceData = syncHistory.getAllDeviceData(context);
        int userDataMode = getUserHasData(context);
        // Without a stored mode, nothing is uploaded; the validation step has to run first.
        if (userDataMode == 0) {
            return;
        } else {
            // Opens the 3-second throttle window before sending, so triggers that arrive while
            // this request is in flight are skipped.
            canMakeRequest = false;
            startRequestsIntervalTimer();
            // HAS_ANY_DATA sends dataToSync; HAS_NO_DATA (1) sends deviceData, so a server with
            // nothing for this user receives the full device set.
            WebRequest request = getMobileSyncRequest(context, userDataMode == HAS_ANY_DATA ? dataToSync : deviceData);

            request.makeRequestAsync(new WebRequest.WebRequestListener() {
                @Override
                public void onRequestSuccessful(WebRequest.Response response) {
                    // get json response
                    if (response.getJSON() instanceof JSONObject) {
                        Logger.d("dataSync response" + response.getJSON().toString());

                        JSONObject serverObject = (JSONObject) response.getJSON();

                        MobileSyncHistory history = MobileSyncHistory.getInstance(context);
                        try {
                            JSONObject data = serverObject.getJSONObject("data");

                            // The response must hold data.device, data.global and
                            // data.magic_down_enabled; any missing key throws and lands in the
                            // catch below.
                            JSONObject deviceData = data.getJSONObject("device");
                            JSONObject globalData = data.getJSONObject("global");

                            // update device data
                            history.freeMagic = deviceData.getInt("magic_free");
                            history.purchasedMagic = deviceData.getInt("magic_purchased");
                            history.payingStatus = globalData.getInt("paying_status");
                            history.firstInstallVersion = globalData.getInt("first_install_version");
                            history.gamesPlayed = globalData.getInt("games_played");
                            history.tourneyWins = globalData.getInt("tourney_wins");
                            history.aiLevel = globalData.getInt("ai_level");
                            history.magic_down_enabled = data.getBoolean("magic_down_enabled");
                            history.timeSinceInstall = deviceData.getLong("time_since_install");
                            // The history fields are set whatever the flag says; the values are
                            // applied to the device only when the download feature is on.
                            if (Config.enabled(FeatureDef.FT_FACEBOOK_DATA_SYNC_DOWNLOAD)) {
                                updateDeviceValues(history);
                            }

                            // After the first successful upload, the mode becomes HAS_ANY_DATA, so
                            // later uploads send only dataToSync.
                            if (userDataMode != HAS_ANY_DATA)
                                MobileSyncHelper.setUserHasData(context, HAS_ANY_DATA);
                            // On success the last-sent record of the event source is cleared; a
                            // parse failure calls resetLastSentEvent instead.
                            history.eventDataSource.clearLastSentEvents();
                        } catch (Exception e) {
                            Logger.d(e.getMessage());
                            AnalyticsHelper.logCrashlyticsException(e);
                            history.eventDataSource.resetLastSentEvent();
                        }
                    }
                }

                @Override
                public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                    try {
                        // Cancels the timer and reopens the gate at once, so the next trigger can
                        // retry without waiting out the 3 seconds.
                        cancelRequestsIntervalTimer();
                        canMakeRequest = true;
                        Logger.d("dataSync resp: " + response.getResponseCode() + " " + status + "  " + response.getStatus());
                        Logger.d("dataSync response" + response.getJSON().toString());
                    } catch (NullPointerException e) {
                        Logger.d(e.getMessage());
                    }
                    // do not reset last sent event here
                }
            });
        }
    }

    /**
     * Copies server values onto local state; a null history is a no-op.
     */
    private void updateDeviceValues(MobileSyncHistory history) {
        if (history != null) {
            user.setLevel(history.aiLevel);
            // Magic balances are overwritten only when the server sets magic_down_enabled.
            if (history.magic_down_enabled) {
                magicHelper.setMagicFreeFromServer(history.freeMagic);
                magicHelper.setMagicPurchasedFromServer(history.purchasedMagic);
            }
            TourneyHelper th = new TourneyHelper(context);
            th.setGamesPlayed(history.gamesPlayed);
            th.setTotalTourneyWins(history.tourneyWins);
            // Local install age in seconds: the current time minus the stored install time.
            long seconds_since_install = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - StatsHelper.getAppInstallUtcTimeSeconds(context);
            // Install time only ever moves earlier: if the local age is 100 s and the server
            // reports 5000 s, first launch is set to now minus 5,000,000 ms, but a smaller server
            // value changes nothing.
            if (seconds_since_install < history.timeSinceInstall) {
                StatsHelper.setPrefMiliFirstAppLaunch(System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(history.timeSinceInstall), context);
            }
        }
    }

    @Subscribe
    public void onUserDetailsChanged(UserDetailsChangedEvent event) {
        user.getFacebookId();
        // Only events sent by FacebookHelper or StatsHandler trigger a sync.
        if (event.sender instanceof FacebookHelper || event.sender instanceof StatsHandler) {
            // Sync needs the upload feature, a non-empty Facebook id registered in prefs, and a
            // network connection.
            if (Config.enabled(FeatureDef.FT_FACEBOOK_DATA_SYNC_UPLOAD) && !TextUtils.isEmpty(user.getFacebookId()) && isUserRegistered(user.getFacebookId(), context) && ConnectivityUtils.hasNetworkConnection(context)) {
                // With mode 0 the validation call runs, which then chains the upload; otherwise
                // the upload runs directly, and both paths wait for canMakeRequest.
                if (getUserHasData(context) == 0 && canMakeRequest) {
                    makeMobileSyncRequestValidation();
                } else if (canMakeRequest) {
                    makeMobileSyncRequest();
                }
            }

            // The prefs upload runs for every event from these senders, even when the sync
            // conditions above fail.
            ApiHelper.makePrefsUploadRequest(context, getSharedPrefsSyncDataAsJSON(context), new WebRequest.WebRequestListener() {
                @Override
                public void onRequestSuccessful(WebRequest.Response response) {
                    if (response != null && response.isResponseCodeSuccessful()) {
                        Logger.d("prefs upload successful", response);
                    }
                }

                @Override
                public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                    Logger.e(status, response.getContent());
                }
            });
        }
    }

    @Subscribe
    public void onMagicPurchased(MagicAmountChangedEvent event) {
        // Each guard returns early, so only purchases by a registered, connected Facebook user
        // with the feature on and a network connection go further.
        if (!event.isPurchased()) {
            return;
        }

        String facebookId = user.getFacebookId();
        if (TextUtils.isEmpty(facebookId)) {
            return;
        }

        if (!isUserRegistered(facebookId, context)) {
            return;
        }

        if (!Config.enabled(FeatureDef.FT_FACEBOOK_DATA_SYNC_UPLOAD)) {
            return;
        }

        if (!ConnectivityUtils.hasNetworkConnection(context)) {
            return;
        }

        if (!user.isFacebookConnected()) {
            return;
        }

        // Unlike onUserDetailsChanged, the validation call here is not gated by canMakeRequest;
        // only the direct upload is.
        if (getUserHasData(context) == 0) {
            makeMobileSyncRequestValidation();
        } else if (canMakeRequest) {
            makeMobileSyncRequest();
        }
    }

    public void cancelRequestsIntervalTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }


    public void startRequestsIntervalTimer() {
        // Cancelling first keeps a single timer alive, and each new upload restarts the full
        // 3-second window.
        cancelRequestsIntervalTimer();
        countDownTimer = new CountDownTimer(REQUESTS_INTERVAL_DELAY, REQUESTS_INTERVAL_DELAY) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                canMakeRequest = true;
            }
        };
        countDownTimer.start();
    }

    // Serializes shared prefs in preparation for server upload

    public static String getSharedPrefsAsJSON(SharedPreferences preferences) {
        // Each value is turned into a string with toString and quoted, so numbers and booleans
        // arrive as strings: {"a":"1","b":"true"}. The count check puts commas only between
        // entries, and empty prefs give "{}".
        Map<String, ?> deviceValues = preferences.getAll();
        String jsonVals = "{";
        int count = 0;
        for (Map.Entry<String, ?> entry : deviceValues.entrySet()) {
            count++;
            jsonVals += JSONObject.quote(entry.getKey()) + ":" + JSONObject.quote(entry.getValue().toString());
            if (count < deviceValues.size())
                jsonVals += ",";
        }
        jsonVals += "}";

        return jsonVals;
    }

    public static String getSharedPrefsSyncDataAsJSON(Context ctx) {
        // Opens the app's default prefs file, which is named after the package followed by
        // "_preferences".
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        User user = new User(ctx);
        // Builds {"device_serial_no":…,"device_id":…,"fb_id":…,"prefs_data":{…}} by hand; a null
        // Facebook id is sent as the string "0".
        String jsonVals = "{\"device_serial_no\":\""+ DeviceIDUtils.getDefaultSalt(ctx)+"\",";
        jsonVals += "\"device_id\":\""+IDManager.getDeviceId(ctx)+"\",";
        jsonVals += "\"fb_id\":\""+ (user.getFacebookId()!=null ? user.getFacebookId() : 0) +"\"";
        jsonVals += ",\"prefs_data\":" + getSharedPrefsAsJSON(sharedPrefs);

        jsonVals += "}";

        Logger.d("prefs data", jsonVals);
        return jsonVals;
    }

    /**
     * Each cleanup step has its own try, so a failure in one does not skip the rest. The mode is
     * reset to 0 so the next instance validates again, and the timer is cancelled last.
     */
    public void onDestroy() {
        try {
            GlobalEventBus.get().unregister(this);
        } catch (Exception ignore) {
        }
        try {
            setUserHasData(context, 0);
        } catch (Exception ignore) {
        }
        context = null;
        try {
            cancelRequestsIntervalTimer();
        } catch (Exception ignore) {
        }
    }
}
