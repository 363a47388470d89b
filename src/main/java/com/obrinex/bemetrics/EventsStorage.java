/*
 * Stores analytics event strings in a local SQLite table, each tagged with the block id it was
 * written under, and reads or deletes them by block id. A caller saves rows with save, lists the
 * distinct block ids with readBlocksIds, fetches their payloads with read and then removes them
 * with delete. The read and delete methods build one OR clause with a placeholder per id and pass
 * the ids as bound arguments. Any schema version change drops the table and recreates it empty.
 */
package com.obrinex.bemetrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class EventsStorage extends SQLiteOpenHelper {

    static final String TAG = "bemetrics-es";

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "BeMetrics.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * With the EventEntry names this builds "CREATE TABLE events (_id INTEGER PRIMARY KEY,blockid
     * TEXT,data TEXT )", so every row gets an auto-assigned integer id that readBlocksIds orders
     * by.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + EventsStorage.EventEntry.TABLE_NAME + " (" +
                    EventsStorage.EventEntry._ID + " INTEGER PRIMARY KEY," +
                    EventEntry.COLUMN_NAME_BLOCK_ID + TEXT_TYPE + COMMA_SEP +
                    EventEntry.COLUMN_NAME_EVENT_DATA + TEXT_TYPE +
                    " )";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + EventsStorage.EventEntry.TABLE_NAME;

    public EventsStorage(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Upgrading keeps no data: the table is dropped and recreated, so any events not yet sent are
     * lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);

    }

    /**
     * A downgrade is handled the same way as an upgrade, so it also ends with an empty table.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Each call opens or reuses the writable database and adds one row; the same blockId may be
     * saved many times.
     */
    public void save(String blockId, String data) {
        insert(blockId, data);
    }

    private void insert(String blockId, String data) {
        ContentValues newRowValues = new ContentValues();
        newRowValues.put(EventEntry.COLUMN_NAME_BLOCK_ID, blockId);
        newRowValues.put(EventEntry.COLUMN_NAME_EVENT_DATA, data);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(EventEntry.TABLE_NAME, null, newRowValues);
    }

    /**
     * Returns the data column of every row whose blockid equals any of the given ids, in whatever
     * order SQLite yields since no ORDER BY is given; an empty id list returns a new empty list
     * without opening the database.
     */
    public List<String> read(List<String> blocksIds) {
        if (blocksIds.isEmpty()) {
            return new ArrayList<>();
        }
        String[] projection = new String[] { EventEntry.COLUMN_NAME_EVENT_DATA };

        // The bound arguments keep the list's order and line up one for one with the placeholders
        // built below, so the clause must end up with exactly blocksIds.size() placeholders.
        String[] selectionArgs = blocksIds.toArray(new String[blocksIds.size()]);

        // Held in a one-element array so the lambdas below can replace the string, since a local
        // variable they capture cannot be reassigned.
        String[] selection = {EventEntry.COLUMN_NAME_BLOCK_ID + "=?"};

        // Extends the selection to "blockid=? OR blockid=? ..." with one placeholder per id
        Observable.just(" OR " + EventEntry.COLUMN_NAME_BLOCK_ID + "=?")
                .filter(s -> blocksIds.size() > 1)
                .map(s -> selection[0].concat(s))
                .doOnNext(s -> selection[0] = s)
                .repeat(blocksIds.size() - 1)
                .toList()
                .map(o -> selection[0])
                .subscribe(s -> Logger.d(TAG, s));

        // The chain above runs synchronously on subscribe, so selection[0] is complete here; for
        // ids [a, b, c] it reads "blockid=? OR blockid=? OR blockid=?", and for a single id the
        // filter lets nothing through and it stays "blockid=?".
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.query(
                EventEntry.TABLE_NAME,
                projection,
                selection[0],
                selectionArgs,
                null,
                null,
                null
        );
        // A null cursor or an empty result both yield an empty list, and the cursor is closed once
        // all rows are copied.
        List<String> data = new ArrayList<>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    data.add(c.getString(c.getColumnIndex(EventEntry.COLUMN_NAME_EVENT_DATA)));
                } while (c.moveToNext());
            }

            c.close();
        }
        return data;
    }

    /**
     * Lists each distinct block id in the table, ordered by the smallest row id at which it
     * appears as SQLite applies DISTINCT, and returns an empty list when the table has no rows.
     */
    public List<String> readBlocksIds() {
        String[] projection = new String[] { EventEntry.COLUMN_NAME_BLOCK_ID };


        SQLiteDatabase db = getReadableDatabase();

        // The true argument makes the query DISTINCT and the "999" limit caps the result, so a
        // later read or delete of these ids never binds more than 999 placeholders.
        Cursor c = db.query(true,
                EventEntry.TABLE_NAME,
                projection,
                null,
                null,
                null,
                null,
                EventEntry._ID,
                "999"
        );
        List<String> blocksIds = new LinkedList<>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    blocksIds.add(c.getString(c.getColumnIndex(EventEntry.COLUMN_NAME_BLOCK_ID)));
                } while (c.moveToNext());
            }

            c.close();
        }
        return blocksIds;
    }

    /**
     * Removes every row whose blockid matches any given id, building the same OR clause as read;
     * an empty list returns at once and deletes nothing.
     */
    public void delete(List<String> blocksIds) {
        if (blocksIds.isEmpty()) {
            return;
        }

        String[] selection = {EventEntry.COLUMN_NAME_BLOCK_ID + "=?"};

        String[] selectionArgs = blocksIds.toArray(new String[blocksIds.size()]);


        // Extends the selection to "blockid=? OR blockid=? ..." with one placeholder per id
        Observable.just(" OR " + EventEntry.COLUMN_NAME_BLOCK_ID + "=?")
                .filter(s -> blocksIds.size() > 1)
                .map(s -> selection[0].concat(s))
                .doOnNext(s -> selection[0] = s)
                .repeat(blocksIds.size() - 1)
                .toList()
                .map(o -> selection[0])
                .subscribe(s -> Logger.d(TAG, s));

        SQLiteDatabase db = getReadableDatabase();
        db.delete(EventEntry.TABLE_NAME, selection[0], selectionArgs);
    }

    /**
     * Holds the table and column names; _ID comes from BaseColumns and resolves to "_id".
     */
    public abstract static class EventEntry implements BaseColumns {
        public static final String TABLE_NAME = "events";
        public static final String COLUMN_NAME_BLOCK_ID = "blockid";
        public static final String COLUMN_NAME_EVENT_DATA = "data";
    }


}
