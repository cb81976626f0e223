/*
 * Drives the update prompt from server data. readUpdateData fetches the announced version, its
 * active time window, force flag, show limit and cooldown into the inherited fields.
 * getNaggingStage combines those fields with show counters kept in shared preferences, and
 * applyNagging advances the counters and refreshes the data in the background. The
 * readingUpdateData flag blocks overlapping requests and is cleared on each path through the
 * callbacks. Session stats are restored from preferences at construction, then reported and wiped
 * once the announced version is installed.
 */
package com.solvavex.solitaire.behaviour.update;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvavex.android.util.TimeUtil;
import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.ui.MainActivity;

import java.util.concurrent.TimeUnit;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.ConnectivityUtils;
import net.zenvevik.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NaggingCDN extends Nagging {
    MainActivity mainActivity;
    boolean readingUpdateData;

    protected NaggingCDN(MainActivity mainActivity) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.mStats = getSavedStats();
    }

    private void readUpdateData(final WebRequest.WebRequestListener listener) {
        // While a request is pending the call returns at once, so a second caller's listener is
        // dropped rather than queued.
        if (readingUpdateData) {
            return;
        }
        readingUpdateData = true;
        ApiHelper.makeUpdateRequest(getActivity(), new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                if (getActivity() == null) {
                    readingUpdateData = false;
                    return;
                }
                if (response != null && response.isResponseCodeSuccessful()) {
                    if (response.getJSON() instanceof JSONObject) {
                        JSONObject asObject = (JSONObject) response.getJSON();
                        try {
                            JSONObject data = asObject.getJSONObject("data");
                            active = data.getBoolean("active");
                            JSONObject date = data.getJSONObject("date");
                            // Server timestamps are in seconds; multiplying by 1000 puts them on
                            // the same millisecond scale as TimeUtil.getServerTime, e.g. 1500
                            // becomes 1500000.
                            startTime = date.getLong("fromTs") * 1000;
                            endTime = date.getLong("toTs") * 1000;
                            forceUpdate = data.getBoolean("force");
                            version = data.getString("version");
                            int days = data.getInt("frequency");
                            // QA builds treat each day of frequency as two minutes so the cooldown
                            // can be tested quickly: frequency 3 gives 3*2*60*1000 = 360000 ms
                            // instead of 259200000 ms (three days).
                            naggingCooldown = Config.enabled(FeatureDef.FT_QA_SETTINGS) ? days * 2 * 60 * 1000 : TimeUnit.DAYS.toMillis(days);
                            limit = data.getInt("limit");
                            imageUrl = data.getString("image");
                            getActivity().preloadImage(imageUrl);

                            if (version != null) {
                                String installedVersion = Utils.getAppVersionName(getContext());
                                // Counters reset only when the announced version is ahead of the
                                // installed one and differs from the last tracked version, so
                                // repeated responses for one version keep the show count and
                                // cooldown.
                                if (Utils.isVersionNewer(installedVersion, version)) {
                                    // reset the counters once per newly announced version
                                    String trackedForTheVersion = getSharedPrefs().getString(PREF_NEW_VERSION, "");
                                    if (!Utils.isVersionEqual(trackedForTheVersion, version)) {
                                        getSharedPrefs().edit().putLong(PREF_LAST_TIME_SHOWN,0).apply();
                                        getSharedPrefs().edit().putInt(PREF_TIMES_SHOWN,0).apply();
                                        getSharedPrefs().edit().putString(PREF_NEW_VERSION,version).apply();
                                    }

                                }

                            }
                            readingUpdateData = false;
                        } catch (JSONException e) {
                            // A malformed payload is logged and the listener is not told, so no
                            // nagging event is posted.
                            readingUpdateData = false;
                            Logger.e(e);
                            return;
                        }
                    } else {
                        // A successful response without a JSON object keeps the previous fields
                        // but still notifies the listener.
                        readingUpdateData = false;
                    }

                    if (listener != null) {
                        listener.onRequestSuccessful(response);
                    }
                    return;
                }
                // An unsuccessful response code clears the flag and the listener gets neither
                // callback.
                readingUpdateData = false;
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                readingUpdateData = false;
                Logger.e(status, response);
                if (listener != null) {
                    listener.onError(status, response);
                }
            }
        });
    }

    @Override
    public boolean canShowNagging(boolean endGame) {
        if (getActivity() == null) {
            return false;
        }
        // endGame only feeds getNaggingStage, which ignores it; hasRestriction is not consulted in
        // this subclass.
        if (getNaggingStage(endGame) == Nagging.UpdateStage.NO_UPDATE) {
            Logger.d(" Stage not defined, don't show");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void checkNaggingData(final boolean showNagging) {
        // With showNagging the nagging event is posted once fresh data arrives; without it the
        // data is refreshed silently.
        if (showNagging) {
            readUpdateData(new WebRequest.WebRequestListener() {
                @Override
                public void onRequestSuccessful(WebRequest.Response response) {
                    mainActivity.postEvent(NavDef.Event.nagging);
                }

                @Override
                public void onError(WebRequest.Response.Status status, WebRequest.Response response) {

                }
            });
        } else {
            readUpdateData(null);
        }
    }

    @Override
    public UpdateStage getNaggingStage(boolean endGame) {
        // All three must hold, a network connection, an active campaign and an announced version
        // newer than the installed one, or no prompt is offered.
        if (ConnectivityUtils.hasNetworkConnection(mainActivity) && active && Utils.isVersionNewer(Utils.getAppVersionName(getContext()), version)) {
            long currentTime = TimeUtil.getServerTime();
            // A forced update inside the inclusive start and end window goes straight to Stage3,
            // bypassing the limit and cooldown.
            if (forceUpdate && currentTime >= startTime && currentTime <= endTime) {
                return UpdateStage.Stage3;
            }

            int timesShown = getSharedPrefs().getInt(PREF_TIMES_SHOWN, 0);
            long lastTimeShown = getSharedPrefs().getLong(PREF_LAST_TIME_SHOWN, 0);

            // While the prompt is open the stage stays Stage1, even though applyNagging has just
            // raised the count and restarted the cooldown.
            if (showingNagging) {
                return UpdateStage.Stage1;
            }
            // Example: limit 3, cooldown one day, shown twice, last at time T; at T plus 23 hours
            // the cooldown test fails and NO_UPDATE results, at T plus 24 hours Stage1 if still
            // inside the window.
            if (timesShown < limit && lastTimeShown + naggingCooldown <= currentTime && currentTime >= startTime && currentTime <= endTime) {
                return UpdateStage.Stage1;
            }
        } else {
            Logger.d("App is up to date");
        }
        return UpdateStage.NO_UPDATE;
    }

    @Override
    public void applyNagging() {
        long currentTime = TimeUtil.getServerTime();
        long lastTimeShown = getSharedPrefs().getLong(PREF_LAST_TIME_SHOWN, 0);
        // A showing is counted only when the prompt is not already open and the cooldown has
        // elapsed, so repeated calls while it stays open do not inflate timesShown.
        if (!isShowingNagging() && lastTimeShown + naggingCooldown <= currentTime) {
            int timesShown = getSharedPrefs().getInt(PREF_TIMES_SHOWN, 0);
            getSharedPrefs().edit().putInt(PREF_TIMES_SHOWN,timesShown + 1).apply();
            getSharedPrefs().edit().putLong(PREF_LAST_TIME_SHOWN, currentTime).apply();
            checkNaggingData(false); // read data in background
        }
        super.applyNagging();
    }

    private int getViews(long fromTime, boolean totalViews) {
        return mStats.getViews(fromTime, totalViews);
    }

    private Stats getSavedStats() {
        String json = getSharedPrefs().getString(PREF_STATS, "");
        Stats stats;
        // Missing stats start fresh; unparsable JSON is reported to Crashlytics and also replaced
        // by fresh stats instead of failing construction.
        if (TextUtils.isEmpty(json)) {
            stats =  new Stats();
        } else {
            try {
                Gson gson = new GsonBuilder().create();
                stats = gson.fromJson(json, Stats.class);
            } catch (Exception e) {
                AnalyticsHelper.logCrashlyticsException(e);
                stats = new Stats();
            }
        }
        return stats;
    }

    private void saveStats(Stats stats) {
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(stats);
        getSharedPrefs().edit().putString(PREF_STATS, json).apply();
    }


    @Override
    public boolean checkUpdateWasPerformed() {
        // This reads the announced version recorded by readUpdateData, not the installed one.
        String installedVersion = getSharedPrefs().getString(PREF_NEW_VERSION,"");
        String currentVersion = Utils.getAppVersionName(getContext());
        // When the check holds, sessions counted since the announcement go to analytics and the
        // preferences are wiped, so the next announcement starts from zero counters.
        if (Utils.isNewerOrEqual(installedVersion, currentVersion)) {
            GoogleAnalyticsHandler.trackAppUpdateSessions(getSharedPrefs().getString(PREF_NEW_VERSION,""), mStats.getSessions());
            clearStats();
            return true;
        }
        return false;
    }

    @Override
    public boolean isReadingUpdateData() {
        return readingUpdateData;
    }

    private void clearStats() {
        // Clears every key in the nagging preferences file, including times shown, last shown time
        // and the tracked version, not only the stats.
        getSharedPrefs().edit().clear().apply();
    }

    @Override
    public void onScreenView(boolean replace) {
    }
}
