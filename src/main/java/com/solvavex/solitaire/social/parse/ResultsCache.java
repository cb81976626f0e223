package com.solvavex.solitaire.social.parse;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.tourney.stats.GameResults;

import net.zenvevik.android.utils.Logger;

/**
 * A cache class for storing the results locally
 *
 */
public class ResultsCache {

    public static final String PENDING = "PendingGameResults";
    public static final String FILE = "StatsCache";
    public static final String LIST = "StatsList";
    public static final int MAX_GAMES = 50; // max number of games kept in the cache

    /**
     * Reflects whether the last pending set saved or read was non-empty. It is not persisted and
     * starts false in each process.
     */
    private static boolean hasCache;

    /**
     * This will pull the pending storage off the cache and reset it.
     * It's up to you to use the results,
     * @param context
     * @return
     * @throws Exception
     */
    public static GameResults loadPending(Context context) throws Exception {
        // Read then reset: after this call the stored pending set is empty, so only the caller
        // holds the returned results.
        GameResults results = getPending(context);
        save(context, new GameResults());
        return results;
    }

    /**
     * Loads the pending storage and leaves it saved
     * @param context
     * @return
     * @throws Exception
     */
    public static GameResults getPending(Context context) throws Exception  {
        String json = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(PENDING, "");
        Gson gson = new GsonBuilder().create();

        // A missing or empty entry yields an empty GameResults. Malformed JSON throws from Gson.
        if (!TextUtils.isEmpty(json)) {
            return gson.fromJson(json, GameResults.class);
        }
        return new GameResults();
    }

    public static void save(Context context, GameResults stats) {
        Logger.d("save pending size " + stats.count());
        String json = new GsonBuilder().create().toJson(stats);
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(PENDING, json).apply();
        hasCache = stats.count() > 0;
    }

    public static int savePending(Context context, GameResultEvent event) throws Exception {
        Logger.d("save " + event.getGameStatus() + " round " + event.getRound());
        GameResults results = getPending(context);
        if (results == null) results = new GameResults();
        // At MAX_GAMES (50) the event is not added and the current count is returned.
        if (results.count() >= MAX_GAMES) {
            return results.count();
        }
        results.addGame(event);
        save(context, results);
        return results.count();
    }

    /**
     * Returns the in-memory flag without reading the stored results
     * @return
     */
    public static boolean hasCachedResults() {
        return hasCache;
    }

    public static boolean hasCachedResults(Context context) {
        // Once the flag is true it short-circuits, so storage is read only while it is false. A
        // read failure leaves it false.
        if (hasCache) return hasCache;
        try {
            hasCache = getPending(context).count() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasCache;
    }

}
