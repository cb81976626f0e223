/*
 * Builds per-country pools of opponent first and last names from a CSV asset and returns random
 * names from them. init must be called after construction; until then the map is empty and every
 * lookup returns false or an empty string. Loading opens the asset, reads it line by line and
 * hands each split line to onLineRead. onLineRead keeps only rows with four fields, a numeric
 * country listed in WT_COUNTRIES and a numeric or male/female gender. Kept rows are grouped into
 * one OpponentRegister per country, created on first use.
 */
package com.solvavex.solitaire.worldtour;

import android.content.Context;
import android.content.res.AssetManager;

import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.worldtour.model.OpponentRegister;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import net.zenvevik.android.utils.Logger;

public class OpponentHelper {
    Context context;
    /**
     * Keyed by country id. init replaces the whole map, so calling it again rebuilds the pools
     * from the asset.
     */
    Map<Integer, OpponentRegister> opponentRegisterMap = new HashMap<Integer, OpponentRegister>();

    public static final String FILE_NAME = "ai_pool_03_04_2015.csv";
    public static final String SEPPARATOR = ",";
    /**
     * Country ids whose rows are kept. Only the keys are consulted; the true values are never
     * read.
     */
    public static final Map<Integer, Boolean> WT_COUNTRIES;

    static {
        WT_COUNTRIES = new HashMap<Integer, Boolean>();
        WT_COUNTRIES.put(76, true);
        WT_COUNTRIES.put(11, true);
        WT_COUNTRIES.put(235, true);
        WT_COUNTRIES.put(110, true);
        WT_COUNTRIES.put(32, true);
        WT_COUNTRIES.put(40, true);
        WT_COUNTRIES.put(228, true);
        WT_COUNTRIES.put(177, true);
        WT_COUNTRIES.put(45, true);
        WT_COUNTRIES.put(83, true);
    }

    public OpponentHelper(Context context) {
        this.context = context;
    }

    /**
     * Reads and parses the whole asset on the calling thread.
     */
    public void init() {
        opponentRegisterMap = loadFromAsset(context);
    }

    /**
     * False both for an unknown country and for a register that holds no data.
     */
    public boolean hasNames(int country) {
        OpponentRegister opponentRegister = opponentRegisterMap.get(country);

        if (null == opponentRegister) {
            return false;
        }

        return opponentRegister.hasData();
    }

    /**
     * A missing or unopenable asset is reported to analytics and yields an empty map instead of an
     * exception.
     */
    private Map<Integer, OpponentRegister> loadFromAsset(Context context) {
        AssetManager am = context.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = am.open(FILE_NAME);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
            return new HashMap<Integer, OpponentRegister>();
        }

        return readShuffleIds(inputStream, WT_COUNTRIES);
    }

    /**
     * Reads UTF-8 lines until readLine returns null. An exception mid-file stops reading but keeps
     * the rows already added, so a partial map can be returned. Closing the reader in finally also
     * closes the wrapped asset stream.
     */
    private Map<Integer, OpponentRegister> readShuffleIds(InputStream inputStream, Map countries) {
        Map<Integer, OpponentRegister> nameMap = new HashMap<Integer, OpponentRegister>();

        if (inputStream == null) {
            return nameMap;
        }

        long start = System.currentTimeMillis();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                Charset.forName("UTF-8")));
        try {
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    // Plain comma split: a quoted field containing a comma yields more than four
                    // values, and String.split drops trailing empty fields, so "A,B,76," gives
                    // three values. Either way the row is rejected.
                    String[] values = line.split(SEPPARATOR);

                    onLineRead(values, nameMap, countries);
                } else {
                    break; //reached end of csv
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsHelper.logCrashlyticsException(e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Logger.d("finished loading opponents "  + (System.currentTimeMillis() - start));
        return nameMap;
    }

    /**
     * Example: "A,B,76,female" gives country 76 and gender 2; "A,B,76,1" gives gender 1. Rows with
     * a non-numeric country are logged and skipped.
     */
    private void onLineRead(String[] values, Map<Integer, OpponentRegister> nameMap, Map countries) {
        int gender, country;
        String firstName, lastName;
        if (null == values || values.length != 4) {
            Logger.e("err need 4 values !!");
            return;
        }

        firstName = values[0];
        lastName = values[1];

        try {
            country = Integer.parseInt(values[2]);
        } catch (NumberFormatException e) {
            AnalyticsHelper.logCrashlyticsException(e);
            return;
        }

        // Numeric genders are kept as is, even 0 or negative values. Only the exact lowercase
        // words "female" and "male" map to 2 and 1; any other text drops the row.
        try {
            gender = Integer.parseInt(values[3]);
        } catch (NumberFormatException e) {
            if ("female".equals(values[3])) {
                gender = 2;
            } else if ("male".equals(values[3])) {
                gender = 1;
            } else {
                AnalyticsHelper.logCrashlyticsException(e);
                return;
            }
        }


        // The country filter runs after parsing, so rows for unlisted countries can still report
        // parse errors before being skipped.
        if (!countries.containsKey(country)) {
            return;
        }

        OpponentRegister opponentRegister = nameMap.get(country);

        if (null == opponentRegister) {
            opponentRegister = new OpponentRegister(country);
            nameMap.put(country, opponentRegister);
        }

        // Each row adds its first and last name to the country's register under its gender.
        opponentRegister.addFirstName(gender, firstName);
        opponentRegister.addLastName(gender, lastName);
    }

    /**
     * A gender below 1, an unknown country or an empty register all return an empty string rather
     * than null, so callers must check for that.
     */
    public String getRandomName(int country, int gender) {
        if (gender < 1) {
            return "";
        }

        OpponentRegister opponentRegister = opponentRegisterMap.get(country);
        if (null == opponentRegister || !opponentRegister.hasData()) {
            return "";
        }

        return opponentRegister.getRandomName(gender);
    }
}
