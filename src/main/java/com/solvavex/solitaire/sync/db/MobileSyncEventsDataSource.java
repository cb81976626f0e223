/*
 * Stores sync events in the SQLite table defined by MobileSyncSQLiteHelper, with each row carrying
 * a name, float value, timestamp and queued flag. Inserted rows start unqueued. getAllEvents flags
 * every row as queued and returns them; afterwards, clearLastSentEvents deletes the queued rows or
 * resetLastSentEvent unflags them. Every method except close needs open() to have run first.
 */
package com.solvavex.solitaire.sync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvavex.solitaire.sync.model.MobileSyncEventModel;

import java.util.ArrayList;
import java.util.List;

public class MobileSyncEventsDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MobileSyncSQLiteHelper dbHelper;

	/**
	 * _id and _queued are not read, so models carry only key, value and timestamp.
	 */
	private String[] allColumnsSafety = new String[] { MobileSyncSQLiteHelper.COLUMN_KEY,
			MobileSyncSQLiteHelper.COLUMN_VALUE, MobileSyncSQLiteHelper.COLUMN_TIMESTAMP };

	public MobileSyncEventsDataSource(Context context) {
		dbHelper = new MobileSyncSQLiteHelper(context);
	}

	/**
	 * Reuses the current handle while it is still open, so repeated calls open it only once.
	 */
	public void open() {
		if (database != null && database.isOpen()) {
			return;
		}
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper closes the handle held in database. open() then sees it closed and
	 * fetches a new one.
	 */
	public void close() {
		if (dbHelper == null) {
			return;
		}
		dbHelper.close();
	}

	/**
	 * Deletes only rows flagged by getAllEvents, leaving events inserted since then in place.
	 */
	public void clearLastSentEvents() {
		database.delete(MobileSyncSQLiteHelper.TABLE_SYNC_EVENTS, MobileSyncSQLiteHelper.COLUMN_QUEUED + " = 1",
				null);
	}

	public void resetLastSentEvent() {
		ContentValues values = new ContentValues();
		values.put(MobileSyncSQLiteHelper.COLUMN_QUEUED, 0);

		database.update(MobileSyncSQLiteHelper.TABLE_SYNC_EVENTS, values,
				MobileSyncSQLiteHelper.COLUMN_QUEUED + " = 1", null);

	}

	public List<MobileSyncEventModel> getAllEvents() {
		List<MobileSyncEventModel> res = new ArrayList<MobileSyncEventModel>();

		// MIN over the whole table is at or below every id, so the update below flags every row
		// present.
		Cursor minCur = database.rawQuery("SELECT MIN(" + MobileSyncSQLiteHelper.COLUMN_ID + ") as minID FROM "+MobileSyncSQLiteHelper.TABLE_SYNC_EVENTS , null);
		Integer minId = 0;
		if(minCur.getCount()>0){
			minCur.moveToFirst();
			minId = minCur.getInt(0);
		}

		minCur.close();

		// update all items
		ContentValues values_updated = new ContentValues();
		values_updated.put(MobileSyncSQLiteHelper.COLUMN_QUEUED, 1);

		database.update(MobileSyncSQLiteHelper.TABLE_SYNC_EVENTS, values_updated,
				MobileSyncSQLiteHelper.COLUMN_ID + " >= "+minId, null);

		// read all this items
		Cursor cursor = database.query(MobileSyncSQLiteHelper.TABLE_SYNC_EVENTS, allColumnsSafety,
				MobileSyncSQLiteHelper.COLUMN_QUEUED + " = 1", null, null, null,
				MobileSyncSQLiteHelper.COLUMN_TIMESTAMP + " DESC");

		// Rows come newest first by timestamp, and an empty table gives an empty list.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				MobileSyncEventModel model = cursorToEvent(cursor);
				res.add(model);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return res;
	}


	public void insertEvent(MobileSyncEventModel model) {
		ContentValues values = new ContentValues();

		values.put(MobileSyncSQLiteHelper.COLUMN_QUEUED, 0);

		values.put(MobileSyncSQLiteHelper.COLUMN_KEY, model.event);
		values.put(MobileSyncSQLiteHelper.COLUMN_VALUE, model.value);
		values.put(MobileSyncSQLiteHelper.COLUMN_TIMESTAMP, model.timestamp);

		database.insert(MobileSyncSQLiteHelper.TABLE_SYNC_EVENTS, null,
				values);

	}

	private MobileSyncEventModel cursorToEvent(Cursor cursor) {
		MobileSyncEventModel model = new MobileSyncEventModel();
		model.timestamp = cursor.getLong(cursor
				.getColumnIndex(MobileSyncSQLiteHelper.COLUMN_TIMESTAMP));
		model.event = cursor.getString(cursor
				.getColumnIndex(MobileSyncSQLiteHelper.COLUMN_KEY));
		model.value = cursor.getFloat(cursor
				.getColumnIndex(MobileSyncSQLiteHelper.COLUMN_VALUE));
		return model;
	}
}
