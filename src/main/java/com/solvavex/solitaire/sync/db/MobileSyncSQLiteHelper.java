/*
 * Defines and creates the sync event table. Its columns are an autoincrement id, a non-null text
 * key, a real value, an integer timestamp and an integer queued flag. Schema changes are handled
 * by dropping the table and recreating it.
 */
package com.solvavex.solitaire.sync.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MobileSyncSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_SYNC_EVENTS = "syncEvents";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_QUEUED = "_queued";
	public static final String COLUMN_KEY = "_key";
	public static final String COLUMN_VALUE = "_value";
	public static final String COLUMN_TIMESTAMP = "_timestamp";

	private static final String DATABASE_NAME = "fbsync.db";
	/**
	 * Raising this makes onUpgrade run on existing installs, which drops the table along with any
	 * events still stored in it.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_SYNC_EVENTS
			+ "(" + COLUMN_ID + " integer primary key autoincrement,"
			+ COLUMN_KEY + " text not null,"
			+ COLUMN_VALUE + " real not null,"
			+ COLUMN_TIMESTAMP + " integer not null,"
			+ COLUMN_QUEUED + " integer not null" + ");";

	public MobileSyncSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the database does not exist yet.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MobileSyncSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SYNC_EVENTS);
		onCreate(db);
	}

}
