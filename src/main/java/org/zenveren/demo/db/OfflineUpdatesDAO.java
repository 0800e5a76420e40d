/*
 * Stores queued offline feature changes in the offline_updates table, one OfflineUpdateEntry per
 * row. Insert and update write the same six columns, and both readers copy them back along with
 * _id. Deletes work either by row id or by primary id. Each call opens its own handle from
 * DbHelper with the given Context.
 */
package org.zenveren.demo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OfflineUpdatesDAO {

	/**
	 * Returns the id SQLite assigned, or -1 from the Android insert call when the row cannot be
	 * added. The entry's own row id is ignored and is not updated.
	 */
	public static long insertEntry(Context c, final OfflineUpdateEntry entry) {

		ContentValues values = new ContentValues();

		values.put("update_type", entry.getUpdateType());
		values.put("request_json", entry.getRequestJson());
		values.put("object_json", entry.getObjectJson());
		values.put("linked_row_id", entry.getLinkedRowId());
		values.put("layer_id", entry.getLayerId());
		values.put("primary_id", entry.getPrimaryId());

		long newRowId;

		SQLiteDatabase db = new DbHelper(c).getWritableDatabase();

		newRowId = db.insert("offline_updates", null, values);

		db.close();

		return newRowId;
	}

	/**
	 * The row is chosen by the rowId argument, not by the entry's row id, so the values of one
	 * entry can be written into another row. A rowId with no match leaves the table unchanged.
	 */
	public static void updateEntry(Context c, long rowId,
			final OfflineUpdateEntry entry) {

		ContentValues values = new ContentValues();

		values.put("update_type", entry.getUpdateType());
		values.put("request_json", entry.getRequestJson());
		values.put("object_json", entry.getObjectJson());
		values.put("linked_row_id", entry.getLinkedRowId());
		values.put("layer_id", entry.getLayerId());
		values.put("primary_id", entry.getPrimaryId());

		String whereClause = "_id = ?";

		String[] whereArgs = { Long.toString(rowId) };

		SQLiteDatabase db = new DbHelper(c).getWritableDatabase();

		db.update("offline_updates", values, whereClause, whereArgs);

		db.close();

	}

	/**
	 * Sorted by ascending _id, so rows come back in the order their ids were assigned. Any
	 * exception is logged and the entries read so far are returned; the result is never null.
	 */
	public static List<OfflineUpdateEntry> getAllEntries(Context c) {

		List<OfflineUpdateEntry> list = new ArrayList<OfflineUpdateEntry>();

		try {
			String[] projection = { "_id", "update_type", "request_json",
					"object_json", "linked_row_id", "layer_id", "primary_id" };

			SQLiteDatabase db = new DbHelper(c).getReadableDatabase();

			Cursor cursor = db.query("offline_updates", projection, null, null,
					null, null, "_id");

			while (cursor.moveToNext()) {
				OfflineUpdateEntry entry = new OfflineUpdateEntry();

				entry.setUpdateType(cursor.getString(cursor
						.getColumnIndex("update_type")));
				entry.setRequestJson(cursor.getString(cursor
						.getColumnIndex("request_json")));
				entry.setObjectJson(cursor.getString(cursor
						.getColumnIndex("object_json")));
				entry.setLinkedRowId(cursor.getLong(cursor.getColumnIndex("linked_row_id")));
				entry.setLayerId(cursor.getLong(cursor.getColumnIndex("layer_id")));
				entry.setPrimaryId(cursor.getString(cursor.getColumnIndex("primary_id")));
				entry.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
				list.add(entry);
			}

			cursor.close();
			db.close();

		} catch (Exception e) {
			Log.e("test", e.getLocalizedMessage(), e);
		}

		return list;

	}

	/**
	 * Unlike getAllEntries this has no catch, so a database error reaches the caller. A row id
	 * with no match returns null.
	 */
	public static OfflineUpdateEntry getEntry(Context c, long rowId) {
		OfflineUpdateEntry entry = null;

		String[] projection = { "_id", "update_type", "request_json",
				"object_json", "linked_row_id", "layer_id", "primary_id" };

		String whereClause = "_id = ?";

		String[] whereArgs = { Long.toString(rowId) };

		SQLiteDatabase db = new DbHelper(c).getReadableDatabase();

		Cursor cursor = db.query("offline_updates", projection, whereClause,
				whereArgs, null, null, null);

		if (cursor.moveToNext()) {
			entry = new OfflineUpdateEntry();

			entry.setUpdateType(cursor.getString(cursor
					.getColumnIndex("update_type")));
			entry.setRequestJson(cursor.getString(cursor
					.getColumnIndex("request_json")));
			entry.setObjectJson(cursor.getString(cursor
					.getColumnIndex("object_json")));
			entry.setLinkedRowId(cursor.getLong(cursor
					.getColumnIndex("linked_row_id")));
			entry.setLayerId(cursor.getLong(cursor.getColumnIndex("layer_id")));
			entry.setPrimaryId(cursor.getString(cursor.getColumnIndex("primary_id")));
			entry.setRowId(cursor
					.getLong(cursor.getColumnIndex("_id")));
		}

		cursor.close();
		db.close();

		return entry;
	}
	
	public static void deleteEntry(Context c, long rowId){
		 
		SQLiteDatabase db = new DbHelper(c).getReadableDatabase();

		 db.delete(
		    "offline_updates", 
		    "_id = ?", 
		    new String[] { Long.toString(rowId) });
		
		db.close();
	}
	
	/**
	 * Removes every queued change for one primary id and returns how many rows were deleted, 0
	 * when none matched.
	 */
	public static int deleteAllEntriesForPrimaryId(Context c, String primaryId){
		SQLiteDatabase db = new DbHelper(c).getReadableDatabase();

		 int count = db.delete(
				 "offline_updates", 
				 "primary_id = ?", 
				 new String[] { primaryId });
		
		 db.close();
		 return count;
	}
	
	/**
	 * Builds the whole list to test for a single row, so a failed read reports false.
	 */
	public static boolean hasOfflineUpdates(Context c){
		return getAllEntries(c).size() > 0;
	}

}
