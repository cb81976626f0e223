/*
 * Sends the player's world-tour city progress and level to the game server and turns the reply
 * into a WorldTourPlayerInfo. makeProgressRequest builds the cities JSON array from the given
 * CityInfo collection, adds the ids read from User, and posts to the URL built by getUrl. The
 * asynchronous listener hands the parsed reply, or null, to the caller's callback. parse only runs
 * when the body is a JSON object, and a JSONException there is logged and also ends in null. No
 * state is kept between calls.
 */
package com.solvavex.solitaire.worldtour;

import android.content.Context;

import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.async.IOnFinish;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.UrlConfig;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.model.WorldTourPlayerInfo;

import java.util.Collection;
import java.util.Locale;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.Logger;
import net.zenvevik.android.utils.PlatformUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * World-tour progress sync with the game server:
 * POST {GAME_API}api-worldtour?type=POST&version=..&platform=.. with the form fields facebook_id,
 * user_id, level and cities (a JSON array of {id, stars, cleared}). The answer is
 * {"error":false, "userLevel":n, "maxLevel":n, "maxArchives":n, "cities":[{id, stars, cleared}],
 * "archives":[{id, version}]}.
 */
public class WorldTourApiHelper {
    /**
     * The value already opens the query string with "?type=POST", which is why getUrl appends
     * every further parameter with "&".
     */
    public static final String METHOD = "api-worldtour?type=POST";

    /**
     * Sends the progress and the user level. The callback gets the server's WorldTourPlayerInfo,
     * or null when the request fails; it runs on the calling thread, which needs a Looper.
     */
    public void makeProgressRequest(Collection<CityInfo> progress, int userLevel, Context context, final IOnFinish<WorldTourPlayerInfo> onFinish) {
        User user = new User(context);
        JSONArray cities = new JSONArray();
        // A JSONException in the loop is logged and the request still goes out, with only the
        // cities added before the failure.
        try {
            for (CityInfo city : progress) {
                JSONObject json = new JSONObject();
                json.put("id", city.getId());
                json.put("stars", city.getStars());
                json.put("cleared", city.isCleared());
                cities.put(json);
            }
        } catch (JSONException e) {
            Logger.e(e);
        }
        WebRequest request = new WebRequest(null, getUrl(context), WebRequest.Method.POST);
        // A missing id goes as "0" / empty, as the other game-server calls send it (not "null").
        request.addParam("facebook_id", user.getFacebookId() != null ? user.getFacebookId() : "0");
        request.addParam("user_id", user.getUserId() != null ? user.getUserId() : "");
        request.addParam("level", String.valueOf(userLevel));
        // The whole array travels as one form field holding its JSON text; an empty progress
        // collection sends "[]".
        request.addParam("cities", cities.toString());
        request.makeRequestAsync(new WebRequest.WebRequestListener() {
            @Override
            public void onRequestSuccessful(WebRequest.Response response) {
                WorldTourPlayerInfo info = null;
                Object json = response.getJSON();
                // A body that isn't a JSON object, such as an array or no parsable JSON, leaves
                // info null, so the callback sees the same null as on a network error.
                if (json instanceof JSONObject) {
                    try {
                        info = parse((JSONObject) json);
                    } catch (JSONException e) {
                        Logger.e(e);
                    }
                }
                // Reached on every success path, including a failed parse, so the caller learns
                // that the request is over.
                onFinish.onFinish(info);
            }

            @Override
            public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                Logger.e(status, response);
                onFinish.onFinish(null);
            }
        });
    }

    private static String getUrl(Context context) {
        // The QA flag is read twice, once for the host and once for the debug parameter. With base
        // B, version name 5.1 and platform P, the URL is B +
        // "api-worldtour?type=POST&version=5.1&platform=P". A null version name is written as
        // "null" by String.format.
        String base = Config.enabled(FeatureDef.FT_QA_SETTINGS) ? UrlConfig.GAME_API_QA.get() : UrlConfig.GAME_API.get();
        String url = String.format(Locale.US, "%s%s&version=%s&platform=%s", base, METHOD,
                PlatformUtils.getApplicationVersionString(context), ReleaseConfig.getPlatform());
        if (Config.enabled(FeatureDef.FT_QA_SETTINGS)) {
            url = String.format(Locale.US, "%s&debug=true", url);
        }
        return url;
    }

    /**
     * Null when the server answers an error.
     */
    private static WorldTourPlayerInfo parse(JSONObject json) throws JSONException {
        // The default of true means a reply without an "error" field counts as an error; only an
        // explicit false goes on to be parsed.
        if (json.optBoolean("error", true)) {
            Logger.d("wt sync error " + json.optString("message"));
            return null;
        }
        WorldTourPlayerInfo info = new WorldTourPlayerInfo();
        // getInt throws when userLevel, maxLevel or maxArchives is missing, which ends the whole
        // parse, so makeProgressRequest passes null.
        info.setUserLevel(json.getInt("userLevel"));
        info.setMaxLevel(json.getInt("maxLevel"));
        info.setMaxArchives(json.getInt("maxArchives"));
        JSONArray cities = json.optJSONArray("cities");
        // A missing cities or archives array just leaves that part empty. Within a city a missing
        // stars field reads as 0 and cleared as false, but a missing id throws.
        for (int i = 0; cities != null && i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            CityInfo cityInfo = new CityInfo(city.getInt("id"), city.optInt("stars", 0));
            cityInfo.setCleared(city.optBoolean("cleared", false));
            info.addCityInfo(cityInfo.getId(), cityInfo);
        }
        JSONArray archives = json.optJSONArray("archives");
        for (int i = 0; archives != null && i < archives.length(); i++) {
            JSONObject archive = archives.getJSONObject(i);
            info.addArchiveVersion(archive.getInt("id"), archive.getInt("version"));
        }
        return info;
    }
}
