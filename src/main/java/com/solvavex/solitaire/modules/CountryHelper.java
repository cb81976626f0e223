/*
 * Maps country codes to numeric country ids read from the bundled asset countries_formatted.json,
 * using three lookups: ISO alpha-2 to id, alpha-3 to id, and id back to alpha-2. load parses the
 * alpha-2 map and derives the other two from it. If reading the asset fails, the maps stay null
 * and every lookup returns -1 or null. The lifecycle callbacks do nothing and the module reports
 * itself as global.
 */
package com.solvavex.solitaire.modules;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvavex.solitaire.analytics.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import net.zenvevik.android.utils.Logger;

public class CountryHelper implements IModule
{
    @Override
    public void onCreate()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onDestroy()
    {

    }

    Map<String, Integer> countryMapIso2;
    Map<String, Integer> countryMapIso3;
    Map<Integer, String> countryIdToIso2;

    public CountryHelper(Context context)
    {
        load(context);
    }

    public  void load(Context context)
    {
        AssetManager mgr = context.getAssets();
        try (InputStream f = mgr.open("countries_formatted.json"))
        {
            Type type = new TypeToken<Map<String, Integer>>(){}.getType();
            countryMapIso2 = new GsonBuilder().create().fromJson(new BufferedReader(
                    new InputStreamReader(f)), type);

            countryIdToIso2 = new HashMap<>(countryMapIso2.size());
            countryMapIso3 = new HashMap<>(countryMapIso2.size());

            for (Map.Entry<String, Integer> entry : countryMapIso2.entrySet()) {
                try {
                    // Locale converts the alpha-2 region to its alpha-3 code; codes it cannot
                    // convert throw MissingResourceException and are left out of the alpha-3 map
                    // only.
                    countryMapIso3.put(new Locale("", entry.getKey()).getISO3Country(), entry.getValue());
                } catch (MissingResourceException e) {

                }
                // Entries with null ids stay out of the reverse map, and if two codes share an id,
                // the one iterated last wins.
                if (entry.getValue() != null) {
                    countryIdToIso2.put(entry.getValue(), entry.getKey());
                }
            }
            Logger.d("loaded ok");
        } catch (IOException e)
        {
            e.printStackTrace();
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    /**
     * Returns -1 for unknown codes; the lookup is case-sensitive and matches the asset's keys
     * exactly.
     */
    public int getCountryIdIso2(String iso2)
    {
        if(countryMapIso2 == null)
        {
            return -1;
        }
        Integer id = countryMapIso2.get(iso2);
        if(id == null)
        {
            return -1;
        }
        return id;
    }

    public String getIso2FromCountryId(int id)
    {
        if(countryIdToIso2 == null)
        {
            return null;
        }
        String iso2 = countryIdToIso2.get(id);
        return iso2;
    }

    public int getCountryIdIso3(String iso3)
    {
        if(countryMapIso3 == null)
        {
            return -1;
        }
        Integer id = countryMapIso3.get(iso3);
        if(id == null)
        {
            return -1;
        }
        return id;
    }

    @Override
    public boolean isGlobal()
    {
        return true;
    }
}
