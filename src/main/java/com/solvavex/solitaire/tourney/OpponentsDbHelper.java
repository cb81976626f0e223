/*
 * Keeps a SQLite table of computer opponents, filled from a bundled JSON asset, and hands out
 * random rows as Player objects. onCreate creates the table and loads opponents_gender.json into
 * it. onUpgrade drops and rebuilds the table, so stored use counts and avatar flags are lost on a
 * version change. getRandomOpponents picks rows, raises each picked row's use_count and pads with
 * placeholders when too few match. getUseRate measures how much of the avatar pool has been used;
 * updateUseCount resets all counts once that share passes 90 percent, and canDownloadPackage
 * allows a download past 75 percent.
 */
package com.solvavex.solitaire.tourney;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.models.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.zenvevik.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpponentsDbHelper extends SQLiteOpenHelper {

    /**
     * Compared against getUseRate's share of avatar rows whose use_count is above
     * MAX_USE_COUNT_PER_AVATAR; the share must be strictly greater.
     */
    public static final float MIN_USE_RATE_PACKAGE_DOWNLOAD = 0.75f;
    public static final float MIN_USE_RATE_RESET = 0.9f;

    /**
     * With 0, any row picked at least once since the last reset counts as used in getUseRate.
     */
    public static final int MAX_USE_COUNT_PER_AVATAR = 0;

    /**
     * Each constant's name doubles as the SQL column identifier through name() and toString().
     * bundle and has_avatar hold 0 or 1.
     */
    public enum Column {
        _id, name, facebook_id, country, has_avatar, use_count, bundle, gender
    }

    /**
     * Keys read from each JSON object in the asset. When image is present, it replaces facebook_id
     * as the stored identifier.
     */
    public enum JsonOpponent {
        name, facebook_id, country_id, bundle, image, gender
    }

    public static final String DB_NAME = "opponents.db";
    public static final String TABLE_NAME = "opponents";
    public static final int DB_VERSION_GENDER = 5;
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which rebuilds the table from the
     * asset.
     */
    public static final int DB_VERSION = 5;

    public static final String OPPONENTS_JSON_FILE = "opponents.json";
    public static final String OPPONENTS_GENDER_JSON_FILE = "opponents_gender.json";
    private Context context;

    public OpponentsDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Resets every row's use_count to 0 once more than 90 percent of avatar rows have been picked.
     * For example, 91 of 100 avatar rows at use_count 1 gives 0.91 and a reset, while 90 gives
     * exactly 0.9 and no reset. With no avatar rows the rate is NaN, and the comparison is false.
     */
    public void updateUseCount() {
        float useRate = getUseRate(MAX_USE_COUNT_PER_AVATAR, true);
        Logger.d("useRate " + useRate);
        if (useRate > MIN_USE_RATE_RESET) {
            resetUseCountForAll();
        }
    }

    /**
     * Returns true when the exclusive CDN avatar feature is on, or when more than 75 percent of
     * avatar rows have use_count above 0. Otherwise it returns false, including for the NaN rate
     * of an empty pool.
     */
    public boolean canDownloadPackage() {
        if (Config.enabled(FeatureDef.FT_CDN_AVATAR_EXCLUSIVE)) {
            return true;
        }
        float useRate = getUseRate(MAX_USE_COUNT_PER_AVATAR, true);
        if (useRate > MIN_USE_RATE_PACKAGE_DOWNLOAD) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        long start = System.currentTimeMillis();
        Logger.d("onCreate ");
        // The column order here differs from the enum, which does not matter because rows are read
        // back by column name.
        String create = "CREATE TABLE " + TABLE_NAME + " ( " +
                Column._id.name() + " integer primary key autoincrement," +
                Column.name.name() + " text not null," +
                Column.facebook_id.name() + " text not null," +
                Column.country.name() + " integer not null," +
                Column.has_avatar.name() + " integer not null," +
                Column.use_count.name() + " integer not null," +
                Column.gender.name() + " integer not null," +
                Column.bundle.name() + " integer not null)";
        db.execSQL(create);

        BufferedReader reader = null;
        try {
            // The whole asset is joined into one string without line breaks before parsing; JSON
            // allows whitespace to be dropped between tokens.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(OPPONENTS_GENDER_JSON_FILE)));
            StringBuilder textBuilder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                textBuilder.append(line);
            }

            JSONArray json = new JSONArray(textBuilder.toString());

            // All inserts share one transaction, committed by the setTransactionSuccessful and
            // endTransaction pair after the loop.
            db.beginTransaction();
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                ContentValues vals = new ContentValues();


                String name = obj.optString(JsonOpponent.name.name());
                // Rows missing name, facebook_id or country_id are reported and skipped, so the
                // table can end up with fewer opponents than the asset lists.
                if (TextUtils.isEmpty(name)) {
                    AnalyticsHelper.logCrashlyticsException(new RuntimeException(" Bad json name for opponent index " + i));
                    continue;
                }
                vals.put(Column.name.name(), name);

                String facebookId = obj.optString(JsonOpponent.facebook_id.name());
                if (TextUtils.isEmpty(facebookId)) {
                    AnalyticsHelper.logCrashlyticsException(new RuntimeException(" Bad json facebook_id for opponent index " + i));
                    continue;
                }

                String image = obj.optString(JsonOpponent.image.name());
                if (!TextUtils.isEmpty(image)) {
                    facebookId = image;
                }

                vals.put(Column.facebook_id.name(), facebookId);

                String country_id = obj.optString(JsonOpponent.country_id.name());
                if (TextUtils.isEmpty(country_id)) {
                    AnalyticsHelper.logCrashlyticsException(new RuntimeException(" Bad json country_id for opponent index " + i));
                    continue;
                }

                // an invalid gender is only reported, the opponent is still inserted
                int gender = obj.optInt(JsonOpponent.gender.name(), 0);
                if (gender <= 0) {
                    AnalyticsHelper.logCrashlyticsException(new RuntimeException(" Bad json country_id for opponent index " + i));
                }

                boolean bundle = obj.optBoolean(JsonOpponent.bundle.name(), false);
                vals.put(Column.bundle.name(), bundle ? 1 : 0);
                // country_id is text, but the column has integer affinity, so SQLite stores
                // numeric text as a number; getRandomOpponents reads it back with getInt.
                vals.put(Column.country.name(), country_id);
                // Only bundled opponents start with an avatar, and updateHasAvatar changes the
                // flag later.
                vals.put(Column.has_avatar.name(), bundle ? 1 : 0);
                vals.put(Column.use_count.name(), 0);
                vals.put(Column.gender.name(), gender);


                db.insert(TABLE_NAME, null, vals);

            }
            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (IOException | JSONException e) {
            Logger.e(e);
            AnalyticsHelper.logCrashlyticsException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.d("finished DB onCreate in " + (System.currentTimeMillis() - start));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d("onUpgrade() old " + oldVersion + " new " + newVersion);
        GoogleAnalyticsHandler.trackDebugDB(oldVersion, newVersion);
        // Dropping the table before calling onCreate lets the rebuilt table take any schema
        // change, and every use_count starts again at 0.
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * With on-the-fly CDN avatars enabled, only rows with an avatar are picked, filtered by gender
     * and country. forced passes maxUseCount -1 to drop the use_count filter, while the normal
     * path keeps only rows with use_count 0. Without the feature, any rows are picked at random
     * with no filter.
     */
    private Cursor getOpponentsQuery(int count, int country, boolean forced, int gender) {
        if (Config.enabled(FeatureDef.FT_CDN_AVATAR_ONTHEFLY)) {
            if (forced) {//ignore maxUseCount
                return getFreshOpponents(count, true, false, country, -1, gender);

            }
            return getFreshOpponents(count, true, false, country, gender);
        } else {
            return getDefaultQuery(count);
        }
    }

    /**
     * Delegates with maxUseCount 0, which keeps only rows never picked since the last reset.
     */
    private Cursor getFreshOpponents(int count, boolean hasAvatar, boolean excludeBundle, int country, int gender) {
        return getFreshOpponents(count, hasAvatar, excludeBundle, country, 0, gender);
    }

    private Cursor getFreshOpponents(int count, boolean hasAvatar, boolean excludeBundle, int country, int maxUseCount, int gender) {

        StringBuilder query = new StringBuilder();

        // For example, gender 2, maxUseCount 0, hasAvatar true, excludeBundle false and country 5
        // build WHERE gender = 2 AND use_count <= 0 AND has_avatar != 0 AND country = 5 ORDER BY
        // RANDOM() LIMIT count.
        query.append("SELECT * FROM ").append(TABLE_NAME).append(" WHERE ");
        // con counts the conditions already written, so each later condition is joined with AND.
        // The country condition comes last and does not increment it.
        int con = 0;
        // only genders 1 and 2 filter the selection
        if (gender == 1 || gender == 2) {
            query.append(Column.gender).append(" = ").append(gender);
            con++;
        }
        // A negative maxUseCount, as the forced path passes, leaves use_count unfiltered.
        if (maxUseCount >= 0) {
            if (con > 0) {
                query.append(" AND ");
            }
            query.append(Column.use_count).append(" <= ").append(maxUseCount);
            con++;
        }

        if (hasAvatar) {
            if (con > 0) {
                query.append(" AND ");
            }
            query.append(Column.has_avatar).append(" != 0");
            con++;
        }

        if (excludeBundle) {
            if (con > 0) {
                query.append(" AND ");
            }
            query.append(Column.bundle).append(" != 1");
            con++;
        }

        // A country of 0 or below means any country.
        if (country > 0) {
            if (con > 0) {
                query.append(" AND ");
            }
            query.append(Column.country).append(" = ").append(String.valueOf(country));
        }
        // Ordering by RANDOM() shuffles the matches and LIMIT caps them at count; fewer rows come
        // back when fewer match.
        query.append(" ORDER BY RANDOM() LIMIT ").append(count);

        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query.toString(), null);
    }

    private Cursor getDefaultQuery(int count) {
        String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY RANDOM() LIMIT " + count;
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query, null);
    }


    /**
     * Fills the list up to count: queried rows first, then placeholders named Opponent. Each
     * placeholder is also recorded as a non-fatal Crashlytics exception. Each real row's use_count
     * is raised as it is read, so later non-forced calls skip it.
     */
    public List<Player> getRandomOpponents(int count, int country, boolean forced, int gender) {
        List<Player> opponents = new ArrayList<Player>();

        try {
            Cursor queryResponse = getOpponentsQuery(count, country, forced, gender);
            if (queryResponse.moveToFirst()) {
                Player opponent;
                do {
                    opponent = new Player();
                    opponent.setName(queryResponse.getString(queryResponse.getColumnIndex(Column.name.name())));
                    opponent.setFacebookId(queryResponse.getString(queryResponse.getColumnIndex(Column.facebook_id.name())));
                    opponent.setCountry(queryResponse.getInt(queryResponse.getColumnIndex(Column.country.name())));
                    opponent.setHasAvatar(queryResponse.getInt(queryResponse.getColumnIndex(Column.has_avatar.name())) != 0);
                    opponent.setUseCount(queryResponse.getInt(queryResponse.getColumnIndex(Column.use_count.name())));
                    opponent.setGender(queryResponse.getInt(queryResponse.getColumnIndex(Column.gender.name())));
                    opponents.add(opponent);
                    // The update runs while the cursor is still open, in a separate transaction
                    // for each row.
                    incrementUseCount(opponent);
                } while (queryResponse.moveToNext());
            }
            queryResponse.close();
        } catch (SQLiteException e) {
            Logger.e(e);
            AnalyticsHelper.logCrashlyticsException(e);
        }

        if (opponents.size() < count) {
            for (int i = opponents.size(); i < count; i++) {
                opponents.add(new Player("Opponent"));
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("not enough opponents in DB!!"));
            }
        }

        return opponents;
    }

    /**
     * Writes the use_count read from the row plus one, matched by facebook_id. Every row sharing
     * that identifier receives the same value.
     */
    private void incrementUseCount(Player opponent) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(Column.use_count.name(), opponent.getUseCount() + 1);
            db.update(TABLE_NAME, values, Column.facebook_id.name() + "=?", new String[]{String.valueOf(opponent.getFacebookId())});
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AnalyticsHelper.logCrashlyticsException(e);
        } finally {
            try {
                db.endTransaction();
            } catch (IllegalStateException e) {
                Logger.d("no transaction to end");
                AnalyticsHelper.logCrashlyticsException(e);
            }
        }
    }

    private void resetUseCountForAll() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(Column.use_count.name(), 0);
            // A null where clause updates every row, with or without an avatar.
            db.update(TABLE_NAME, values, null, null);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AnalyticsHelper.logCrashlyticsException(e);
        } finally {
            db.endTransaction();
        }
        // The reset event is sent even when the update hit an SQLiteException.
        GoogleAnalyticsHandler.trackAvatarReset();
    }

    /**
     * Rows are matched by facebook_id, which holds the image value when the asset gave one, so the
     * Player should carry the identifier read from this table.
     */
    public void updateHasAvatar(Player opponent, boolean hasAvatar) {
        Logger.d("updating hasAvatar " + hasAvatar + " for " + opponent);
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(Column.has_avatar.name(), hasAvatar ? 1 : 0);
            db.update(TABLE_NAME, values, Column.facebook_id.name() + "=?", new String[]{String.valueOf(opponent.getFacebookId())});
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AnalyticsHelper.logCrashlyticsException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Groups rows by use_count and returns the share whose use_count exceeds maxUseCount, counting
     * only avatar rows when hasAvatar is true. For example, groups (0, 30) and (1, 70) with
     * maxUseCount 0 give 70 / 100 = 0.7. An SQLite error returns 0, and no matching rows gives a
     * float 0/0, which is NaN.
     */
    private float getUseRate(int maxUseCount, boolean hasAvatar) {
        float aboveThreshold = 0, belowThreshold = 0;
        String query;
        try {
            SQLiteDatabase sqLiteDb = getReadableDatabase();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ").append(Column.use_count).append(",").append("COUNT(").append(Column.use_count).append(")").append(" AS COUNT FROM ").append(TABLE_NAME);
            if (hasAvatar) {
                sb.append(" WHERE ").append(Column.has_avatar).append(" != 0");
            }
            sb.append(" GROUP BY ").append(Column.use_count);
            query = sb.toString();
            Cursor createDbCursor = sqLiteDb.rawQuery(query, null);

            if (createDbCursor.moveToFirst()) {
                do {
                    int useCount = createDbCursor.getInt(createDbCursor.getColumnIndex(Column.use_count.name()));
                    int count = createDbCursor.getInt(createDbCursor.getColumnIndex("COUNT"));

                    if (useCount > maxUseCount) {
                        aboveThreshold += count;
                    } else {
                        belowThreshold += count;
                    }
                } while (createDbCursor.moveToNext());
            }

            createDbCursor.close();
        } catch (SQLiteException e) {
            Logger.e(e);
            AnalyticsHelper.logCrashlyticsException(e);
            return 0;
        }
        return aboveThreshold / (aboveThreshold + belowThreshold);
    }

}
