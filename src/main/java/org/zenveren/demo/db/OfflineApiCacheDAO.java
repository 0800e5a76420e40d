/*
 * Reads, writes and deletes rows of the offline API cache table, keyed by the request string. Each
 * call opens its own DbHelper and database connection. Dates are stored as text through one shared
 * SimpleDateFormat that writes and parses them in the same pattern.
 */
package org.zenveren.demo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class OfflineApiCacheDAO {

    /**
     * The pattern has second precision and a numeric zone offset, so milliseconds are dropped on
     * write and a date read back can be up to a second earlier than the one stored.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static long insertOrUpdateEntry(Context context, OfflineApiCacheEntry entry) {
        ContentValues entryValues = new ContentValues();
        entryValues.put(DbSchema.OfflineApiCacheTable.REQUEST,entry.getRequest());
        entryValues.put(DbSchema.OfflineApiCacheTable.RESPONSE,entry.getResponse());
        entryValues.put(DbSchema.OfflineApiCacheTable.MODIFIED_DATE,sdf.format(entry.getModifiedDate()));

        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Because REQUEST has a unique index and _ID is not supplied, replace deletes any row with
        // the same request and inserts a new one, so the returned row id changes on every update;
        // it is -1 if the write fails.
        long rowId = db.replace(DbSchema.OfflineApiCacheTable.TABLE_NAME, null, entryValues);
        db.close();

        return rowId;
    }

    public static OfflineApiCacheEntry getEntryByRequest(Context context, String request) {
        String[] projection = {
                DbSchema.OfflineApiCacheTable._ID,
                DbSchema.OfflineApiCacheTable.REQUEST,
                DbSchema.OfflineApiCacheTable.RESPONSE,
                DbSchema.OfflineApiCacheTable.MODIFIED_DATE
        };

        String selection = DbSchema.OfflineApiCacheTable.REQUEST + " = ?";
        String[] selectionArgs = {request};

        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.query(
                DbSchema.OfflineApiCacheTable.TABLE_NAME,   // Table to query
                projection,             // The array of columns
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,   // don't group the rows
                null,    // don't filter by row groups
                null     // The sort order
        );

        OfflineApiCacheEntry entry = null;
        // The unique index allows at most one matching row, so only the first row is read; with no
        // match the method returns null.
        if (cursor.moveToNext()) {
            entry = new OfflineApiCacheEntry();
            entry.setRequest(cursor.getString(cursor.getColumnIndex(DbSchema.OfflineApiCacheTable.REQUEST)));
            entry.setResponse(cursor.getString(cursor.getColumnIndex(DbSchema.OfflineApiCacheTable.RESPONSE)));
            String dateString = cursor.getString(cursor.getColumnIndex(DbSchema.OfflineApiCacheTable.MODIFIED_DATE));
            // If the stored text does not parse, the entry keeps the modified date it was
            // constructed with, which is the time of this read.
            try {
                entry.setModifiedDate(sdf.parse(dateString));
            } catch (ParseException e) {
            }
            entry.setRowId(cursor.getLong(cursor.getColumnIndex(DbSchema.OfflineApiCacheTable._ID)));
        }
        cursor.close();
        db.close();

        return entry;

    }

    public static void deleteEntry(Context context, long rowId){
        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Deletes by row id only; an id with no matching row deletes nothing.
        db.delete(DbSchema.OfflineApiCacheTable.TABLE_NAME, DbSchema.OfflineApiCacheTable._ID + " = ?",new String[]{Long.toString(rowId)});
    }
}
