package com.solvavex.solitaire.helpers.persistence;

import android.content.Context;

/**
 * A stored counter that lets one call in every rate calls through. The count lives under key in
 * the preferences of the given helper.
 */
public class Counter {

    private final SharedPreferencesHelper preferencesHelper;
    private final String key;
    private final int rate;

    public Counter(SharedPreferencesHelper preferencesHelper, String key, int rate) {
        this.preferencesHelper = preferencesHelper;
        this.key = key;
        this.rate = rate;
    }

    /**
     * Counts one more call.
     *
     * @return true when the count reaches the rate; the count then starts over from 0
     */
    public boolean inc(Context context) {
        int count = getCount(context) + 1;
        boolean reached = count >= rate;
        if (reached) {
            count = 0;
        }
        preferencesHelper.getSharedPrefs().edit().putInt(key, count).apply();
        return reached;
    }

    public int getCount(Context context) {
        return preferencesHelper.getSharedPrefs().getInt(key, 0);
    }
}
