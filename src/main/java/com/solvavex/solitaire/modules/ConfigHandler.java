/*
 * Keeps the remote configuration for this store build. It downloads JSON from the CDN, caches the
 * raw text and its arrival time in shared preferences, parses it with Gson into a Config and
 * pushes feature flags into the build-wide com.solvavex.build.Config. The constructor restores the
 * cached copy, so getConfigObject has a value before any network call. refreshControlObject
 * fetches new text, and only a changed, parseable payload replaces the cache and is applied. A
 * one-day persisted cooldown is restarted after every response or error.
 */
package com.solvavex.solitaire.modules;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvavex.android.util.ReleaseConfig;
import com.solvavex.async.volley.VolleyHelper;
import com.solvavex.build.Feature;
import com.solvavex.build.UrlConfig;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.cdn.pojo.Config;
import com.solvavex.solitaire.helpers.persistence.CooldownHelper;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zenvevik.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigHandler extends SharedPreferencesHelper
{
    private static final String PLATFORM_AMAZON = "amazon/";
    private static final String PLATFORM_GOOGLEPLAY = "google/";
    private static final String SUFFIX_JSON = "update.json";
    private static final String BASE_URL = UrlConfig.CDN_CONFIG.get();

    private static final String PREF_CONTROL_TIME = "control_time";
    private static final String PREF_CONTROL = "control";

    private static final String FILE_NAME = "control";

    @Override
    public String getFile() {
        return FILE_NAME;
    }

    @Override
    public boolean isGlobal() 
    {
        return true;
    }

    /**
     * For a Play build this is BASE_URL + "google/update.json", and otherwise BASE_URL +
     * "amazon/update.json".
     */
    private String getUrl()
    {
        return BASE_URL + getPlatform() + SUFFIX_JSON;
    }

    private String getPlatform()
    {
        return ReleaseConfig.isPlay() ? PLATFORM_GOOGLEPLAY : PLATFORM_AMAZON;
    }

    /**
     * localData is the raw JSON last saved and configObject its parsed form; after construction
     * configObject is never null.
     */
    private String localData;
    private Config configObject;
    private CooldownHelper jsonCooldown;

    public ConfigHandler(Context context)
    {
        super(context);

        jsonCooldown = new CooldownHelper(FILE_NAME,"json_cooldown");
        // A stored payload that fails to parse leaves configObject null here, and the code falls
        // through to an empty Config.
        localData = getLocalData();
        if(!TextUtils.isEmpty(localData))
        {
            configObject = get(localData);
            if(configObject != null)
            {
                configObject.setLocalTime(getTimeStamp());
            }
        }
        if(configObject == null)
        {
            configObject = new Config();
        }
    }

    public void refreshControlObject()
    {
        Logger.d("refreshing control obj " + getUrl());
        // The third argument tells VolleyHelper whether the daily cooldown has expired.
        VolleyHelper.getString(getContext(), getUrl(), jsonCooldown.isExpired(getContext()), new Response.Listener<String>()
        {

            @Override
            public void onResponse(String response)
            {
                // Responses that arrive after this helper was destroyed are ignored.
                if(isDestroyed())
                {
                    return;
                }
                // The text is compared with the stored payload, so an identical payload is neither
                // reparsed nor reapplied.
                if(response.compareTo(getLocalData()) != 0)
                {
                    Logger.d("received new data " + response);
                    onRemoteData(response);
                }
                else
                {
                    Logger.d("data has not changed");
                }
                // The cooldown is restarted on both success and error, so attempts happen at most
                // once a day while callers honor it.
                jsonCooldown.start(getContext(),TimeUnit.DAYS.toMillis(1));
            }
            
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                if(getContext() == null)
                {
                    return;
                }
                Logger.d(error.toString());
                jsonCooldown.start(getContext(),TimeUnit.DAYS.toMillis(1));
            }
            
        });
    }

    public Config getConfigObject()
    {
        return configObject;
    }

    private void saveLocalData(String data)
    {
        localData = data;
        // commit writes synchronously, so the payload is stored before applyConfiguration runs.
        getSharedPrefs().edit().putString(PREF_CONTROL,data).commit();
    }

    private void saveTimeStamp(long time)
    {
        getSharedPrefs().edit().putLong(PREF_CONTROL_TIME,time).commit();
    }

    private String getLocalData()
    {
        return getSharedPrefs().getString(PREF_CONTROL,"");
    }

    private long getTimeStamp()
    {
        return getSharedPrefs().getLong(PREF_CONTROL_TIME,0);
    }

    private void onRemoteData(String data)
    {
        if(data == null)
        {
            return;
        }
        // An unparseable payload is dropped and the previous configuration stays in force.
        Config obj = get(data);
        if(obj == null)
        {
            Logger.d("Couldn't obtain control object from data");
            return;
        }
        long time = System.currentTimeMillis();
        saveLocalData(data);
        saveTimeStamp(time);

        configObject = obj;
        obj.setLocalTime(time);
        applyConfiguration(data);

    }

    /**
     * Reapplies the stored payload, for example after the constructor has restored it at startup.
     */
    public void applyConfiguration()
    {
        applyConfiguration(getLocalData());
    }

    /**
     * Flags from the JSON features section are applied first and the update section's config
     * second, so on a clash the update section's values are applied last.
     */
    public void applyConfiguration(String data)
    {
        Logger.d("configObj " + getConfigObject());
        if(getConfigObject() == null)
        {
            return;
        }
        if(!TextUtils.isEmpty(data))
        {
            com.solvavex.build.Config.onConfig(getFeatures(data));
        }
        if(getConfigObject().hasUpdateConfig())
        {
            com.solvavex.build.Config.onConfig(getConfigObject().getUpdate().getConfig());
        }
    }

    /**
     * Reads the features.flags array and keeps each entry that Feature.make returns non-null for.
     * org.json's getJSONObject and getJSONArray throw on a missing key instead of returning null,
     * so such a payload ends in the catch, and flags collected before a bad entry are still
     * returned.
     */
    private List<Feature> getFeatures(String data)
    {
        List<Feature> list = new ArrayList<Feature>();
        try
        {
            JSONObject feat = new JSONObject(data).getJSONObject("features");
            if(feat == null)
            {
                return list;
            }
            JSONArray flags = feat.getJSONArray("flags");
            if(flags == null)
            {
                return list;
            }
            for(int i = 0; i < flags.length(); i++)
            {
                Feature feature = Feature.make(flags.getJSONObject(i));
                if(feature != null)
                {
                    list.add(feature);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            AnalyticsHelper.logCrashlyticsException(e);
        }
        return list;
    }

    /**
     * Returns null when Gson throws on malformed JSON; the exception is logged.
     */
    private Config get(String json)
    {
        Config object = null;
        try
        {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
             object = gson.fromJson(json,Config.class);
        }
        catch(Exception ex)
        {
            AnalyticsHelper.logCrashlyticsException(ex);
        }
        return object;
    }
}
