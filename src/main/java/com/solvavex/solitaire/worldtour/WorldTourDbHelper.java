/*
 * Keeps the world-tour data in a local SQLite database: city descriptions keyed by city id, and
 * progress rows keyed by Facebook id plus city id. Archive data is written by updateCountryInfo
 * and read back by getAllDescription. Progress is merged in by updateProgress and read by
 * readProgress, which can filter on the sync flag. A null Facebook id is stored and queried as an
 * empty string by key, so writers and readers agree on the same rows. Writes of several rows run
 * in one transaction each.
 */
package com.solvavex.solitaire.worldtour;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.model.WorldTourPlayerInfo;

import java.util.Collection;

/**
 * SQLite store of the world tour: the city descriptions from the archives (table cities) and the
 * player's progress per Facebook id (table progress; sync is 1 once the server has it, else 0).
 * Stars kept for a city never go down and a cleared city stays cleared.
 */
public class WorldTourDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "worldtour.db";
    /**
     * onUpgrade drops both tables, so raising this loses all stored progress, including rows with
     * sync 0 that the server has not received.
     */
    public static final int DB_VERSION = 1;
    public static final String TABLE_CITIES = "cities";
    public static final String TABLE_PROGRESS = "progress";
    /**
     * getAllProgress with this mode reads every row, synced or not.
     */
    public static final int SYNC_ANY = 2;

    public WorldTourDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CITIES + " (id integer primary key, name text, x real, y real, "
                + "country_index integer, zone_id integer, country_name text, country_id integer)");
        // The composite key allows only one row per player and city; updateProgress relies on it
        // for its insert-or-ignore step.
        db.execSQL("CREATE TABLE " + TABLE_PROGRESS + " (facebook_id text not null, city_id integer not null, "
                + "stars integer not null, cleared integer not null, sync integer not null, primary key (facebook_id, city_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROGRESS);
        onCreate(db);
    }

    private static String key(String fbId) {
        // facebook_id is declared not null, so a player without a Facebook id is kept under "" and
        // finds those rows again on reading.
        return fbId == null ? "" : fbId;
    }

    /**
     * Adds every stored city description to info.
     */
    public void getAllDescription(WorldTourPlayerInfo info) {
        Cursor c = getReadableDatabase().query(TABLE_CITIES, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                CityInfo city = new CityInfo();
                city.id = c.getInt(c.getColumnIndexOrThrow("id"));
                city.name = c.getString(c.getColumnIndexOrThrow("name"));
                // x, y and the numeric country fields go through getFloat and getInt, which keep a
                // NULL column as null instead of Cursor's own default value.
                city.x = getFloat(c, "x");
                city.y = getFloat(c, "y");
                city.countryIndex = getInt(c, "country_index");
                city.zoneId = getInt(c, "zone_id");
                city.countryName = c.getString(c.getColumnIndexOrThrow("country_name"));
                city.countryId = getInt(c, "country_id");
                info.addCityInfo(city.id, city);
            }
        } finally {
            c.close();
        }
    }

    public void getAllProgress(String fbId, WorldTourPlayerInfo info) {
        getAllProgress(fbId, SYNC_ANY, info);
    }

    /**
     * Adds the progress stored for fbId to info: with mode 0 or 1 only the rows with that sync
     * value, with any other mode every row.
     */
    public void getAllProgress(String fbId, int mode, WorldTourPlayerInfo info) {
        readProgress(fbId, mode, info);
        // Sets the Facebook id only after the rows are read; getAllCityInfosNotSynced skips this
        // step and leaves the id of out as it was.
        info.setFacebookId(fbId);
    }

    public void getAllCityInfosNotSynced(String fbId, WorldTourPlayerInfo out) {
        // Mode 0 reads only the rows that the server has not yet confirmed.
        readProgress(fbId, 0, out);
    }

    private void readProgress(String fbId, int mode, WorldTourPlayerInfo info) {
        String selection = "facebook_id = ?";
        String[] args = new String[]{key(fbId)};
        // With mode 0 the filter is "facebook_id = ? AND sync = ?" with arguments {id, "0"}.
        // SYNC_ANY (2), or any other value, keeps only the id filter.
        if (mode == 0 || mode == 1) {
            selection += " AND sync = ?";
            args = new String[]{key(fbId), String.valueOf(mode)};
        }
        Cursor c = getReadableDatabase().query(TABLE_PROGRESS, null, selection, args, null, null, null);
        try {
            while (c.moveToNext()) {
                CityInfo city = new CityInfo(c.getInt(c.getColumnIndexOrThrow("city_id")), c.getInt(c.getColumnIndexOrThrow("stars")));
                // cleared is stored as 0 or 1, and any nonzero value reads as true.
                city.cleared = c.getInt(c.getColumnIndexOrThrow("cleared")) != 0;
                city.sync = c.getInt(c.getColumnIndexOrThrow("sync"));
                info.addCityInfo(city.id, city);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Stores the stars and cleared flag of each city for fbId and marks the rows with sync.
     */
    public void updateProgress(Collection<CityInfo> cities, String fbId, int sync) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (CityInfo city : cities) {
                ContentValues values = new ContentValues();
                values.put("facebook_id", key(fbId));
                values.put("city_id", city.id);
                // The insert with zeros and CONFLICT_IGNORE only makes sure the row exists. The
                // UPDATE then raises stars and cleared with MAX, so a stored 3 stars stays 3 when
                // 2 arrive and becomes 4 when 4 arrive. sync is overwritten every time.
                values.put("stars", 0);
                values.put("cleared", 0);
                values.put("sync", sync);
                db.insertWithOnConflict(TABLE_PROGRESS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                db.execSQL("UPDATE " + TABLE_PROGRESS + " SET stars = MAX(stars, ?), cleared = MAX(cleared, ?), sync = ?"
                                + " WHERE facebook_id = ? AND city_id = ?",
                        new Object[]{city.getStars(), Boolean.TRUE.equals(city.cleared) ? 1 : 0, sync, key(fbId), city.id});
            }
            // If any row throws first, endTransaction rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the city descriptions of an archive, replacing older ones with the same id.
     */
    public void updateCountryInfo(Collection<CityInfo> cities) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (CityInfo city : cities) {
                ContentValues values = new ContentValues();
                values.put("id", city.id);
                values.put("name", city.name);
                values.put("x", city.x);
                values.put("y", city.y);
                values.put("country_index", city.countryIndex);
                values.put("zone_id", city.zoneId);
                values.put("country_name", city.countryName);
                values.put("country_id", city.countryId);
                // REPLACE rewrites the whole row with that id, so a field that is null in the new
                // CityInfo becomes NULL in place of the older value.
                db.insertWithOnConflict(TABLE_CITIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean hasUnsyncedProgress(String fbId) {
        // True when at least one row for this player has sync 0.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_PROGRESS, "facebook_id = ? AND sync = ?",
                new String[]{key(fbId), "0"}) > 0;
    }

    public void deleteCityDescriptions() {
        // Deletes the rows of every player, with no filter.
        getWritableDatabase().delete(TABLE_CITIES, null, null);
    }

    public void deleteProgress() {
        getWritableDatabase().delete(TABLE_PROGRESS, null, null);
    }

    private static Integer getInt(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getInt(i);
    }

    private static Float getFloat(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getFloat(i);
    }
}
