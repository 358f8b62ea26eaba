/*
 * Keeps a single table of items in an app-private SQLite database. The constructor only prepares
 * the helper; open() must run before deleteall, save or getDataItems, because each of them uses
 * the database field it sets, and close() ends that use. save inserts one row of five text values,
 * deleteall removes every row, and getDataItems maps each row, by _id, to a FruitsModel.
 */
package com.example.gpsbo.frutandveg.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The local item table, kept in the app's private SQLite database. Rows are read back in the
 * order they were saved.
 */
public class FruitvegDataSource {

    private static final String DATABASE_NAME = "frutandveg.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ITEMS = "items";
    private static final String COLUMN_ID = "_id";
    /**
     * getDataItems reads these by position 0 to 4 and passes them to FruitsModel in that order, so
     * the two must change together.
     */
    private static final String[] COLUMNS = {"itemimage", "itemname", "itemprice", "baseqty", "baseunit"};

    private final SQLiteOpenHelper dbHelper;
    /**
     * Null until open(), so a data method called earlier throws NullPointerException.
     */
    private SQLiteDatabase database;

    public FruitvegDataSource(Context context) {
        dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file is first created. AUTOINCREMENT ids keep
                // growing after deleteall, so ordering by _id still follows save order across
                // reloads.
                db.execSQL("CREATE TABLE " + TABLE_ITEMS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "itemimage TEXT, itemname TEXT, itemprice TEXT, baseqty TEXT, baseunit TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void deleteall() {
        // A null where clause deletes all rows.
        database.delete(TABLE_ITEMS, null, null);
    }

    public void save(String itemimage, String itemname, String itemprice, String baseqty, String baseunit) {
        ContentValues values = new ContentValues();
        values.put("itemimage", itemimage);
        values.put("itemname", itemname);
        values.put("itemprice", itemprice);
        values.put("baseqty", baseqty);
        values.put("baseunit", baseunit);
        database.insert(TABLE_ITEMS, null, values);
    }

    public List<FruitsModel> getDataItems() {
        List<FruitsModel> items = new ArrayList<FruitsModel>();
        Cursor cursor = database.query(TABLE_ITEMS, COLUMNS, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                // A column saved as null comes back as null from getString.
                items.add(new FruitsModel(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        } finally {
            // Closed in finally so a failing read does not leave the cursor open.
            cursor.close();
        }
        return items;
    }
}
