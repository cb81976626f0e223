/*
 * Tracks one cooldown per instance by storing its end time, in epoch milliseconds, in a
 * SharedPreferences file under the key prefName plus "_end". The start methods write that end
 * time, and isExpired compares it with the current clock.
 */
package com.solvavex.solitaire.helpers.persistence;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class CooldownHelper {

    private final String fileName;
    private final String prefName;

    public static final long COOLDOWN_DAY = TimeUnit.DAYS.toMillis(1);
    public static final long COOLDOWN_WEEK = TimeUnit.DAYS.toMillis(7);

    public CooldownHelper(String fileName, String prefName) {
        this.fileName = fileName;
        this.prefName = prefName;
    }

    public void startAtDateTs(Context context, long dateTs, long cooldown) {
        setEndTime(context, dateTs + cooldown);
    }

    public void start(Context context, long cooldown) {
        setEndTime(context, System.currentTimeMillis() + cooldown);
    }

    public void start(Context context) {
        start(context, COOLDOWN_DAY);
    }

    public boolean isExpired(Context context) {
        long endTime = getEndTime(context);
        // Expiry needs the clock to be strictly past the end. An end of 0, which is read when
        // nothing was stored, counts as expired at once.
        return System.currentTimeMillis() > endTime;
    }

    public long getEndTime(Context context) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getLong(prefName + "_end", 0L);
    }

    private void setEndTime(Context context, long endTime) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putLong(prefName + "_end", endTime).apply();
    }

    public void clear(Context context) {
        // Sets the end to now, so the cooldown counts as expired from the next millisecond on.
        setEndTime(context, System.currentTimeMillis());
    }
}
