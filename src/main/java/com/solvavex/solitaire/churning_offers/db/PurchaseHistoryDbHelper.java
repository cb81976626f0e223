/*
 * Stores each PurchaseData as one row of a single SQLite table. toValues maps the fields to
 * columns for insert and update, and fromCursor maps a row back. The Column names supply every
 * column name, so the schema, the writes and the reads stay in step. Rows are read in _id order,
 * which for autoincrement keys is insertion order, and getLastPurchase takes the highest _id.
 * update matches rows by transaction_date, not by _id.
 */
package com.solvavex.solitaire.churning_offers.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvavex.solitaire.churning_offers.PurchaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite table of the purchases made in the app, one row per purchase, keyed by its transaction date.
 */
public class PurchaseHistoryDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "purchase_history.db";
    /**
     * Raising this runs onUpgrade on existing databases, which drops every stored purchase.
     */
    public static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "purchases";

    /**
     * Each constant's name is its column name in the schema, in toValues and in fromCursor. Reads
     * go by name, so the order here does not matter, but a renamed constant no longer matches
     * tables created before the rename.
     */
    public enum Column {
        _id, sku, quantity, price_usd, displayed_price, user_id, transaction_date,
        magic_inventory_before, magic_inventory_after, deck_id, purchase_json, purchase_signature, validated
    }

    /**
     * SQLite has no boolean type, so validated is stored as integer 0 or 1.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + "("
            + Column._id + " integer primary key autoincrement,"
            + Column.sku + " text,"
            + Column.quantity + " integer,"
            + Column.price_usd + " real,"
            + Column.displayed_price + " text,"
            + Column.user_id + " text,"
            + Column.transaction_date + " integer,"
            + Column.magic_inventory_before + " integer,"
            + Column.magic_inventory_after + " integer,"
            + Column.deck_id + " integer,"
            + Column.purchase_json + " text,"
            + Column.purchase_signature + " text,"
            + Column.validated + " integer);";

    public PurchaseHistoryDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertPurchaseDetails(PurchaseData data) {
        // _id is left out of the values, so SQLite assigns the next key; nothing stops two rows
        // from sharing a transaction date.
        getWritableDatabase().insert(TABLE_NAME, null, toValues(data));
    }

    /**
     * Writes the fields of data over the row with the same transaction date.
     */
    public void update(PurchaseData data) {
        // Every column is rewritten, validated included; if several rows share the date, all of
        // them are rewritten.
        getWritableDatabase().update(TABLE_NAME, toValues(data), Column.transaction_date + " = ?",
                new String[]{String.valueOf(data.transactionDate)});
    }

    public List<PurchaseData> getAllPurchaseData() {
        List<PurchaseData> list = new ArrayList<>();
        // Null columns selects all of them; ascending _id returns the oldest insert first, and an
        // empty table gives an empty list.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, Column._id + " ASC");
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * @return the newest stored purchase, or null when there is none
     */
    public PurchaseData getLastPurchase() {
        // Highest _id with limit "1" is the latest inserted row.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, Column._id + " DESC", "1");
        try {
            // The finally closes the cursor on both the null path and the row path.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toValues(PurchaseData data) {
        ContentValues values = new ContentValues();
        values.put(Column.sku.name(), data.sku);
        values.put(Column.quantity.name(), data.quantity);
        values.put(Column.price_usd.name(), data.priceUSD);
        values.put(Column.displayed_price.name(), data.displayedPrice);
        values.put(Column.user_id.name(), data.userId);
        values.put(Column.transaction_date.name(), data.transactionDate);
        values.put(Column.magic_inventory_before.name(), data.magicInventoryBefore);
        values.put(Column.magic_inventory_after.name(), data.magicInventoryAfter);
        values.put(Column.deck_id.name(), data.deckId);
        values.put(Column.purchase_json.name(), data.purchaseJSON);
        values.put(Column.purchase_signature.name(), data.purchaseSignature);
        values.put(Column.validated.name(), data.validated ? 1 : 0);
        return values;
    }

    /**
     * _id is not read back, so a PurchaseData never carries its row key.
     */
    private static PurchaseData fromCursor(Cursor cursor) {
        PurchaseData data = new PurchaseData();
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent.
        data.sku = cursor.getString(cursor.getColumnIndexOrThrow(Column.sku.name()));
        data.quantity = cursor.getInt(cursor.getColumnIndexOrThrow(Column.quantity.name()));
        data.priceUSD = cursor.getDouble(cursor.getColumnIndexOrThrow(Column.price_usd.name()));
        data.displayedPrice = cursor.getString(cursor.getColumnIndexOrThrow(Column.displayed_price.name()));
        data.userId = cursor.getString(cursor.getColumnIndexOrThrow(Column.user_id.name()));
        data.transactionDate = cursor.getLong(cursor.getColumnIndexOrThrow(Column.transaction_date.name()));
        data.magicInventoryBefore = cursor.getInt(cursor.getColumnIndexOrThrow(Column.magic_inventory_before.name()));
        data.magicInventoryAfter = cursor.getInt(cursor.getColumnIndexOrThrow(Column.magic_inventory_after.name()));
        data.deckId = cursor.getInt(cursor.getColumnIndexOrThrow(Column.deck_id.name()));
        data.purchaseJSON = cursor.getString(cursor.getColumnIndexOrThrow(Column.purchase_json.name()));
        data.purchaseSignature = cursor.getString(cursor.getColumnIndexOrThrow(Column.purchase_signature.name()));
        // Any non-zero integer reads as true, matching the 1 written by toValues.
        data.validated = cursor.getInt(cursor.getColumnIndexOrThrow(Column.validated.name())) != 0;
        return data;
    }
}
