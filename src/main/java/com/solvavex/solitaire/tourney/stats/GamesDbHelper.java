/*
 * Each finished game becomes one row through storeGameResults, holding session id, status name,
 * round and insertion time. getGameResults replays a session's rows in insert order into a
 * GameResults by rebuilding events, countStoredGameResults and getSessionIds show what is waiting,
 * and deleteGameResults removes a session's rows. Every session lookup goes through key, so a null
 * session id is written and matched under the same key.
 */
package com.solvavex.solitaire.tourney.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * SQLite store of the game results not yet sent to the stats server, one row per game, by
 * session id. Rows older than a week are dropped by cleanOldRecords.
 */
public class GamesDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "games.db";
    public static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "games";
    /**
     * Seven days in milliseconds, 604,800,000; cleanOldRecords deletes rows created before now
     * minus this.
     */
    public static final long MAX_RECORD_AGE_MS = TimeUnit.DAYS.toMillis(7);

    private final Context context;

    public GamesDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // status holds the GameStatus enum name and created the insertion time in milliseconds;
        // the queries below read both back.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id integer primary key autoincrement, session_id text not null, "
                + "status text not null, round integer not null, created integer not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so rows not yet sent are lost on upgrade instead of
        // carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    private static String key(String sessionId) {
        // session_id is not null in the table, so a null id must map to a value before insert;
        // reads use the same mapping so they find those rows.
        return sessionId == null ? "" : sessionId;
    }

    public void cleanOldRecords() {
        // E.g. at now = 1,000,000,000,000 the rows created before 999,395,200,000 are deleted.
        getWritableDatabase().delete(TABLE_NAME, "created < ?",
                new String[]{String.valueOf(System.currentTimeMillis() - MAX_RECORD_AGE_MS)});
    }

    /**
     * The stored games of the session; empty when there are none.
     */
    public GameResults getGameResults(String sessionId) {
        GameResults results = new GameResults();
        Cursor c = getReadableDatabase().query(TABLE_NAME, new String[]{"status", "round"}, "session_id = ?",
                new String[]{key(sessionId)}, null, null, "_id");
        try {
            while (c.moveToNext()) {
                // Only status and round are set on the rebuilt event, so whatever addGame counts
                // must follow from those two; valueOf throws if a stored name matches no
                // GameStatus constant.
                results.addGame(new GameResultEvent(this)
                        .setGameStatus(GameResultEvent.GameStatus.valueOf(c.getString(0)))
                        .setRound(c.getInt(1)));
            }
        } finally {
            // Closed in finally so the cursor is released even when valueOf throws.
            c.close();
        }
        return results;
    }

    public int deleteGameResults(String sessionId) {
        return getWritableDatabase().delete(TABLE_NAME, "session_id = ?", new String[]{key(sessionId)});
    }

    public List<String> getSessionIds() {
        List<String> ids = new ArrayList<>();
        // The leading true makes this a DISTINCT query, so each session id appears once however
        // many rows it has.
        Cursor c = getReadableDatabase().query(true, TABLE_NAME, new String[]{"session_id"}, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public int countStoredGameResults(String sessionId) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME, "session_id = ?", new String[]{key(sessionId)});
    }

    /**
     * Stores the game under its session id, or the user's current session when it has none.
     */
    public void storeGameResults(GameResultEvent event) {
        // A User is built only when the event carries no session id of its own.
        String sessionId = event.getSessionId() != null ? event.getSessionId() : new User(context).getSessionId();
        ContentValues values = new ContentValues();
        values.put("session_id", key(sessionId));
        values.put("status", event.getGameStatus().name());
        values.put("round", event.getRound());
        // Rows are aged by this insertion time, not by when the game was played.
        values.put("created", System.currentTimeMillis());
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }
}
