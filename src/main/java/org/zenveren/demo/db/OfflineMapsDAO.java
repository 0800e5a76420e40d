/*
 * Persists offline map definitions in the offline_maps table of the database DbHelper opens,
 * turning each OfflineMapEntry into one row and back. Both writes go through
 * contentValuesForEntry, so insert and update store the same set of columns. The three read paths
 * each copy those same columns back into a new entry by column name. Each call opens its own
 * database handle from the passed Context, so no connection or cursor is held between calls. The
 * static date formatter is the one shared piece of state: it writes prepare_date and parses it on
 * every read, so the stored text must keep its pattern.
 */
package org.zenveren.demo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OfflineMapsDAO {

	/**
	 * Writes and parses prepare_date as text with whole seconds and a numeric zone offset, so
	 * milliseconds in an entry's date are lost on a save and reload round trip. One static
	 * instance serves every method of the class.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Adds a new row and returns the id SQLite assigned; the Android insert call returns -1
	 * instead of throwing when the row cannot be added. The entry's own row id is not written, and
	 * the entry is not given the new id, so a caller that needs it must keep the return value.
	 */
	public static long insertEntry(Context c, final OfflineMapEntry entry) {

		ContentValues values = contentValuesForEntry(entry);

		long newRowId;

		SQLiteDatabase db = new DbHelper(c).getWritableDatabase();

		newRowId = db.insert("offline_maps", null, values);

		db.close();

		return newRowId;
	}

	/**
	 * Rewrites every column of each row whose map_guid equals the entry's guid, so the guid, not
	 * the row id, picks the row. With no match nothing changes and no error is raised; if two rows
	 * share a guid, both receive the same values.
	 */
	public static void updateEntry(Context c, final OfflineMapEntry entry) {

		ContentValues v = contentValuesForEntry(entry);

		SQLiteDatabase db = new DbHelper(c).getWritableDatabase();

		db.update("offline_maps", v, "map_guid = ?",
				new String[] { entry.getGuid() });

		db.close();

	}

	/**
	 * Builds the column map shared by insert and update. _id is left out, so SQLite assigns it on
	 * insert and keeps it on update. is_prepared is stored as a boolean, which the readers compare
	 * with 1. The prepare date must not be null, because formatting a null date throws before any
	 * database work starts.
	 */
	private static ContentValues contentValuesForEntry(
			final OfflineMapEntry entry) {
		ContentValues v = new ContentValues();
		// name
		v.put("map_name", entry.getName());
		// guid
		v.put("map_guid", entry.getGuid());
		// left
		v.put("bounds_left", entry.getBoundsLeft());
		// right
		v.put("bounds_right", entry.getBoundsRight());
		// top
		v.put("bounds_top", entry.getBoundsTop());
		// bottom
		v.put("bounds_bottom", entry.getBoundsBottom());
		// max zoom
		v.put("max_zoom", entry.getMaxZoom());
		// layer ids
		v.put("layer_ids", entry.getLayerIds());
		// base layer
		v.put("baselayer", entry.getBaseLayer());
		// active layer id
		v.put("active_layer_id", entry.getActiveLayerId());
		// session layers
		v.put("session_layers", entry.getSessionLayers());
		// session_current_workspace
		v.put("session_current_workspace",
				entry.getSessionCurrentWorkspace());
		// session_current_base_layer
		v.put("session_current_base_layer",
				entry.getSessionCurrentBaseLayer());
		// session_current_active_layer
		v.put("session_current_active_layer",
				entry.getSessionCurrentActiveLayer());
		// session_current_edit_template
		v.put("session_current_edit_template",
				entry.getSessionCurrentEditTemplate());
		// session edit templates fields
		v.put("session_current_edit_template_fields",
				entry.getSessionCurrentEditTemplateFields());
		// center latitude
		v.put("center_latitude", entry.getCenterLatitude());
		// center_longitude
		v.put("center_longitude", entry.getCenterLongitude());
		// is prepared
		v.put("is_prepared", entry.isPrepared());
		// prepared date
		v.put("prepare_date", sdf.format(entry.getPrepareDate()));
		// tile count
		v.put("tile_count", entry.getTileCount());
		return v;
	}

	/**
	 * Reads every row sorted by map_name, so the list is in SQLite's text order of the names. Any
	 * exception, including a prepare_date that no longer matches the formatter, is logged. The
	 * method then returns the entries added before the failure, which can be an empty list but is
	 * never null.
	 */
	public static List<OfflineMapEntry> getAllEntries(Context c) {

		List<OfflineMapEntry> list = new ArrayList<OfflineMapEntry>();

		try {
			String[] columns = { "_id", "map_name", "map_guid", "bounds_left",
					"bounds_right", "bounds_top", "bounds_bottom", "max_zoom",
					"layer_ids", "baselayer", "active_layer_id",
					"session_layers", "session_current_workspace",
					"session_current_base_layer",
					"session_current_active_layer",
					"session_current_edit_template",
					"session_current_edit_template_fields", "center_latitude",
					"center_longitude", "is_prepared", "prepare_date",
					"tile_count" };

			SQLiteDatabase db = new DbHelper(c).getReadableDatabase();

			Cursor cursor = db.query("offline_maps", columns, null, null, null,
					null, "map_name");

			while (cursor.moveToNext()) {

				OfflineMapEntry entry = new OfflineMapEntry();

				entry.setName(cursor.getString(cursor
						.getColumnIndex("map_name")));
				entry.setGuid(cursor.getString(cursor
						.getColumnIndex("map_guid")));
				entry.setBoundsLeft(cursor.getDouble(cursor
						.getColumnIndex("bounds_left")));
				entry.setBoundsRight(cursor.getDouble(cursor
						.getColumnIndex("bounds_right")));
				entry.setBoundsTop(cursor.getDouble(cursor
						.getColumnIndex("bounds_top")));
				entry.setBoundsBottom(cursor.getDouble(cursor
						.getColumnIndex("bounds_bottom")));
				entry.setMaxZoom(cursor.getInt(cursor
						.getColumnIndex("max_zoom")));
				entry.setLayerIds(cursor.getString(cursor
						.getColumnIndex("layer_ids")));
				entry.setBaseLayer(cursor.getString(cursor
						.getColumnIndex("baselayer")));
				entry.setActiveLayerId(cursor.getLong(cursor
						.getColumnIndex("active_layer_id")));
				entry.setSessionLayers(cursor.getString(cursor
						.getColumnIndex("session_layers")));
				entry.setSessionCurrentWorkspace(cursor.getString(cursor
						.getColumnIndex("session_current_workspace")));
				entry.setSessionCurrentBaseLayer(cursor.getString(cursor
						.getColumnIndex("session_current_base_layer")));
				entry.setSessionCurrentActiveLayer(cursor.getString(cursor
						.getColumnIndex("session_current_active_layer")));
				entry.setSessionCurrentEditTemplate(cursor.getString(cursor
						.getColumnIndex("session_current_edit_template")));
				entry.setSessionCurrentEditTemplateFields(cursor.getString(cursor
						.getColumnIndex("session_current_edit_template_fields")));
				entry.setCenterLatitude(cursor.getDouble(cursor
						.getColumnIndex("center_latitude")));
				entry.setCenterLongitude(cursor.getDouble(cursor
						.getColumnIndex("center_longitude")));
				// Only a stored 1 counts as prepared; any other value gives false.
				entry.setPrepared(cursor.getInt(cursor
						.getColumnIndex("is_prepared")) == 1);
				String prepareDate = cursor.getString(cursor
						.getColumnIndex("prepare_date"));
				// A NULL or differently formatted prepare_date makes this parse throw, which ends
				// the loop through the catch below.
				entry.setPrepareDate(sdf.parse(prepareDate));

				entry.setTileCount(cursor.getLong(cursor
						.getColumnIndex("tile_count")));

				// The row id is the only value the write paths never store, so it is copied here
				// for callers to pass later to getEntry or deleteEntry.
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
	 * Filters the full read in memory rather than in SQL, keeping the name order of getAllEntries.
	 * If that read fails part way, only the prepared entries read before the failure are returned.
	 */
	public static List<OfflineMapEntry> getPreparedEntries(Context c){
		List<OfflineMapEntry> entries = getAllEntries(c);
		List<OfflineMapEntry> preparedList = new ArrayList<OfflineMapEntry>();
		for(OfflineMapEntry e : entries){
			if(e.isPrepared()){
				preparedList.add(e);
			}	
		}
		return preparedList;
	}

	/**
	 * Loads the single row with this _id. It returns null when no row has that id, or when any
	 * step throws; the exception is printed rather than passed on. The field copying matches
	 * getAllEntries column for column, so a new column must be added to all three readers and to
	 * contentValuesForEntry.
	 */
	public static OfflineMapEntry getEntry(Context c, long rowId) {
		OfflineMapEntry entry = null;
		try {
			String[] columns = { "_id", "map_name", "map_guid", "bounds_left",
					"bounds_right", "bounds_top", "bounds_bottom", "max_zoom",
					"layer_ids", "baselayer", "active_layer_id",
					"session_layers", "session_current_workspace",
					"session_current_base_layer",
					"session_current_active_layer",
					"session_current_edit_template",
					"session_current_edit_template_fields", "center_latitude",
					"center_longitude", "is_prepared", "prepare_date",
					"tile_count" };
			String whereClause = "_id = ?";
			String[] whereArgs = { Long.toString(rowId) };

			SQLiteDatabase db = new DbHelper(c).getReadableDatabase();

			Cursor cursor = db.query("offline_maps", columns, whereClause,
					whereArgs, null, null, null);

			// _id is unique, so at most one row can match and an if is enough.
			if (cursor.moveToNext()) {
				entry = new OfflineMapEntry();
				entry.setName(cursor.getString(cursor
						.getColumnIndex("map_name")));
				entry.setGuid(cursor.getString(cursor
						.getColumnIndex("map_guid")));
				entry.setBoundsLeft(cursor.getDouble(cursor
						.getColumnIndex("bounds_left")));
				entry.setBoundsRight(cursor.getDouble(cursor
						.getColumnIndex("bounds_right")));
				entry.setBoundsTop(cursor.getDouble(cursor
						.getColumnIndex("bounds_top")));
				entry.setBoundsBottom(cursor.getDouble(cursor
						.getColumnIndex("bounds_bottom")));
				entry.setMaxZoom(cursor.getInt(cursor
						.getColumnIndex("max_zoom")));
				entry.setLayerIds(cursor.getString(cursor
						.getColumnIndex("layer_ids")));
				entry.setBaseLayer(cursor.getString(cursor
						.getColumnIndex("baselayer")));
				entry.setActiveLayerId(cursor.getLong(cursor
						.getColumnIndex("active_layer_id")));
				entry.setSessionLayers(cursor.getString(cursor
						.getColumnIndex("session_layers")));
				entry.setSessionCurrentWorkspace(cursor.getString(cursor
						.getColumnIndex("session_current_workspace")));
				entry.setSessionCurrentBaseLayer(cursor.getString(cursor
						.getColumnIndex("session_current_base_layer")));
				entry.setSessionCurrentActiveLayer(cursor.getString(cursor
						.getColumnIndex("session_current_active_layer")));
				entry.setSessionCurrentEditTemplate(cursor.getString(cursor
						.getColumnIndex("session_current_edit_template")));
				entry.setSessionCurrentEditTemplateFields(cursor.getString(cursor
						.getColumnIndex("session_current_edit_template_fields")));
				entry.setCenterLatitude(cursor.getDouble(cursor
						.getColumnIndex("center_latitude")));
				entry.setCenterLongitude(cursor.getDouble(cursor
						.getColumnIndex("center_longitude")));
				entry.setPrepared(cursor.getInt(cursor
						.getColumnIndex("is_prepared")) == 1);
				String prepareDate = cursor.getString(cursor
						.getColumnIndex("prepare_date"));
				entry.setPrepareDate(sdf.parse(prepareDate));
				entry.setTileCount(cursor.getLong(cursor
						.getColumnIndex("tile_count")));
				entry.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
			}

			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return entry;
	}

	/**
	 * Looks a map up by guid, the same key updateEntry writes through. The query has no order, so
	 * if several rows share the guid, only the first row the cursor returns is used. As with the
	 * row id lookup, no match or any exception gives null.
	 */
	public static OfflineMapEntry getEntry(Context c, String guid) {
		OfflineMapEntry entry = null;
		try {
			String[] columns = { "_id", "map_name", "map_guid", "bounds_left",
					"bounds_right", "bounds_top", "bounds_bottom", "max_zoom",
					"layer_ids", "baselayer", "active_layer_id",
					"session_layers", "session_current_workspace",
					"session_current_base_layer",
					"session_current_active_layer",
					"session_current_edit_template",
					"session_current_edit_template_fields", "center_latitude",
					"center_longitude", "is_prepared", "prepare_date",
					"tile_count" };
			String whereClause = "map_guid = ?";
			String[] whereArgs = { guid };

			SQLiteDatabase db = new DbHelper(c).getReadableDatabase();

			Cursor cursor = db.query("offline_maps", columns, whereClause,
					whereArgs, null, null, null);

			if (cursor.moveToNext()) {
				entry = new OfflineMapEntry();
				entry.setName(cursor.getString(cursor
						.getColumnIndex("map_name")));
				entry.setGuid(cursor.getString(cursor
						.getColumnIndex("map_guid")));
				entry.setBoundsLeft(cursor.getDouble(cursor
						.getColumnIndex("bounds_left")));
				entry.setBoundsRight(cursor.getDouble(cursor
						.getColumnIndex("bounds_right")));
				entry.setBoundsTop(cursor.getDouble(cursor
						.getColumnIndex("bounds_top")));
				entry.setBoundsBottom(cursor.getDouble(cursor
						.getColumnIndex("bounds_bottom")));
				entry.setMaxZoom(cursor.getInt(cursor
						.getColumnIndex("max_zoom")));
				entry.setLayerIds(cursor.getString(cursor
						.getColumnIndex("layer_ids")));
				entry.setBaseLayer(cursor.getString(cursor
						.getColumnIndex("baselayer")));
				entry.setActiveLayerId(cursor.getLong(cursor
						.getColumnIndex("active_layer_id")));
				entry.setSessionLayers(cursor.getString(cursor
						.getColumnIndex("session_layers")));
				entry.setSessionCurrentWorkspace(cursor.getString(cursor
						.getColumnIndex("session_current_workspace")));
				entry.setSessionCurrentBaseLayer(cursor.getString(cursor
						.getColumnIndex("session_current_base_layer")));
				entry.setSessionCurrentActiveLayer(cursor.getString(cursor
						.getColumnIndex("session_current_active_layer")));
				entry.setSessionCurrentEditTemplate(cursor.getString(cursor
						.getColumnIndex("session_current_edit_template")));
				entry.setSessionCurrentEditTemplateFields(cursor.getString(cursor
						.getColumnIndex("session_current_edit_template_fields")));
				entry.setCenterLatitude(cursor.getDouble(cursor
						.getColumnIndex("center_latitude")));
				entry.setCenterLongitude(cursor.getDouble(cursor
						.getColumnIndex("center_longitude")));
				entry.setPrepared(cursor.getInt(cursor
						.getColumnIndex("is_prepared")) == 1);
				String prepareDate = cursor.getString(cursor
						.getColumnIndex("prepare_date"));
				entry.setPrepareDate(sdf.parse(prepareDate));
				entry.setTileCount(cursor.getLong(cursor
						.getColumnIndex("tile_count")));
				entry.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
			}

			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return entry;
	}

	/**
	 * Removes the row with this _id; an id that matches no row deletes nothing and raises no
	 * error.
	 */
	public static void deleteEntry(Context c, long rowId) {

		SQLiteDatabase db = new DbHelper(c).getReadableDatabase();

		db.delete("offline_maps", "_id = ?", new String[] { Long
				.toString(rowId) });

	}
	
	/**
	 * Reads and builds every entry just to test for one, so it costs as much as getAllEntries. It
	 * returns false when that read fails on the first row.
	 */
	public static boolean hasOfflineMaps(Context c){
		return getAllEntries(c).size() > 0;
	}

}
