/*
 * Fetches the player's statistics from the server and turns the JSON reply into a map from stat
 * name to integer count. make() reads the session id and fbId from the stored User, starts a GET
 * through ApiHelper, and parses the response in its callback. When that parse yields no entries,
 * it parses the cached copy of the same request instead. Only keys declared in StatsKey are kept,
 * so the enum acts as the list of stats the app reads.
 */
package com.solvavex.solitaire.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.solvavex.async.IOnFinish;
import com.solvavex.async.volley.VolleyHelper;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.models.User;

import java.util.HashMap;
import java.util.Map;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.Logger;

import org.json.JSONObject;

public class StatsApiHelper {


    /**
     * Names of the two nested objects the parser descends into: response.data.stats.
     */
    public static final String KEY_DATA = "data";
    public static final String KEY_STATS = "stats";


    static Map<String, Integer> sTitleMap = new HashMap<>();


    /**
     * Each constant name is the exact JSON key looked up under data.stats, and each carries the
     * string resource used as its display title.
     */
    public enum StatsKey{
        tourneys_played(R.string.stats_total_tourneys_played),
        tourneys_won(R.string.stats_total_tourneys_won),
        tourneys_played_week_0(R.string.stats_played_tourneys_this_week),
        tourneys_won_week_0(R.string.stats_won_tourneys_this_week),
        tourneys_played_week_1(R.string.stats_played_tourneys_last_week),
        tourneys_won_week_1(R.string.stats_won_tourneys_last_week),
        tourneys_played_month_0(R.string.stats_played_tourneys_this_month),
        tourneys_won_month_0(R.string.stats_won_tourneys_this_month),
        tourneys_played_month_1(R.string.stats_played_tourneys_last_month),
        tourneys_won_month_1(R.string.stats_won_tourneys_last_month),
        games_played(R.string.stats_total_games_played),
        games_won(R.string.stats_total_games_won),
        games_won_4k(R.string.stats_total_games_won_4k);

        private int resId;

        StatsKey(int id) {
            this.resId = id;
        }

        public int getResId() {
            return resId;
        }
    }

    /**
     * Returns whatever ApiHelper.makeStatsApiGET returns. If cb is given, it always receives a
     * non-null map, which is empty when the callback object is not a WebRequest.Response or
     * nothing parses.
     */
    public static boolean make(final Context context, final IOnFinish<Map<String, Integer>> cb) {

        User user = new User(context);
        final String sessionId = user.getSessionId();
        final String fbId = user.getFacebookId();

        return ApiHelper.makeStatsApiGET(context, sessionId, fbId, new IOnFinish() {
            @Override
            public void onFinish(Object obj) {

                Map<String, Integer> stats = null;

                if (obj instanceof WebRequest.Response){

                    WebRequest.Response response = (WebRequest.Response) obj;

                    stats = get(response);

                    // fall back to the cached statistics when the response holds none
                    if (stats.isEmpty()){
                        // The cache key is built from the same session id and fbId as the request.
                        String serverResponse = VolleyHelper.getCached(context, ApiHelper.getStatisticsKey(sessionId, fbId));
                        stats = get(serverResponse);
                    }

                    response.getStatus();

                }

                if (cb!=null) {
                    cb.onFinish(stats == null ? new HashMap<String, Integer>() : stats);
                }
            }
        });
    }


    private static Map<String, Integer> get(WebRequest.Response response) {

        // A missing response, missing JSON or empty JSON text yields an empty map, which make()
        // treats as the cue to try the cache.
        if (response!=null && response.getJSON()!=null && !TextUtils.isEmpty(response.getJSON().toString())) {
            return get(response.getJSON().toString());
        }
        else{
            return new HashMap<String, Integer>();
        }
    }

    /**
     * Example: {"data":{"stats":{"games_played":12,"foo":3}}} gives {games_played=12}, because
     * unknown keys are dropped. A reply without "data" gives an empty map, and any exception
     * during parsing is caught.
     */
    private static Map<String, Integer> get(String jsonStr) {

        Logger.d("response  = "+jsonStr);

        Map<String, Integer>  statsMap = new HashMap<>();

        try {
            JSONObject jObj = new JSONObject(jsonStr);

            if (jObj.has("data")) {

                jObj = jObj.getJSONObject("data");


                // Throws when "stats" is absent, which lands in the catch with the map still
                // empty.
                jObj = jObj.getJSONObject("stats");


                for (StatsKey key : StatsKey.values()){


                    if (jObj.has(key.name())) {

                        // getInt fails on a non-numeric value, and entries added before that
                        // failure stay in the returned map.
                        statsMap.put(key.name(), jObj.getInt(key.name()));

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return statsMap;

    }
}
