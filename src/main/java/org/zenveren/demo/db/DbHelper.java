/*
 * Creates and rebuilds the app's local SQLite database of four tables: attachments, offline maps,
 * queued offline updates and a cache of API responses. Table and column names come from the
 * DbSchema constants, which are concatenated into DDL strings held as static fields.
 * SQLiteOpenHelper calls onCreate when the database file does not exist yet. It calls onUpgrade or
 * onDowngrade when the stored version differs from DATABASE_VERSION, and both of those drop every
 * table and recreate it, so any version change discards all stored rows.
 */
package org.zenveren.demo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite helper for the local offline database
 *
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * File name of the database in the app's private database directory; changing it makes the
     * helper open a new, empty file, while this code leaves the old file in place.
     */
    public static final String DATABASE_NAME = "OneMap.db";
    /**
     * Existing installs keep their old tables unless this number changes, so any schema change
     * must raise it; because onUpgrade and onDowngrade rebuild everything, each change of this
     * value wipes the local data.
     */
    public static final int DATABASE_VERSION = 12;

    /**
     * SQLite makes a column declared INTEGER PRIMARY KEY an alias of the rowid, so the id returned
     * by an insert or replace is the value of _ID.
     */
    private static final String SQL_CREATE_ATTACHMENTS = "CREATE TABLE " + DbSchema.AttachmentsTable.TABLE_NAME + " (" +
            DbSchema.AttachmentsTable._ID + " INTEGER PRIMARY KEY," +
            DbSchema.AttachmentsTable.LAYER_ID + " INTEGER," +
            DbSchema.AttachmentsTable.PRIMARY_ID + " INTEGER," +
            DbSchema.AttachmentsTable.ATTACHMENT_ID + " INTEGER," +
            DbSchema.AttachmentsTable.TYPE + " TEXT," +
            DbSchema.AttachmentsTable.HEADER + " TEXT," +
            DbSchema.AttachmentsTable.CAPTION + " TEXT," +
            DbSchema.AttachmentsTable.DESCRIPTION + " TEXT," +
            DbSchema.AttachmentsTable.CREATION_DATE + " TEXT," +
            DbSchema.AttachmentsTable.BASE64_OBJECT + " TEXT," +
            DbSchema.AttachmentsTable.UPLOADED_BY + " TEXT," +
            DbSchema.AttachmentsTable.UPLOAD_DATE + " TEXT," +
            DbSchema.AttachmentsTable.CAMERA_LATITUDE + " REAL," +
            DbSchema.AttachmentsTable.CAMERA_LONGITUDE + " REAL," +
            DbSchema.AttachmentsTable.CAMERA_ALTITUDE + " REAL," +
            DbSchema.AttachmentsTable.CAMERA_ANGLE + " REAL," +
            DbSchema.AttachmentsTable.FILE_PATH + " TEXT," +
            DbSchema.AttachmentsTable.OFFLINE_UPDATE_ROW_ID + " INTEGER" +
            ")";

    private static final String SQL_DROP_ATTACHMENTS = "DROP TABLE IF EXISTS " + DbSchema.AttachmentsTable.TABLE_NAME;


    private static final String SQL_CREATE_OFFLINE_MAPS = "CREATE TABLE " + DbSchema.OfflineMapsTable.TABLE_NAME + " (" +
            DbSchema.OfflineMapsTable._ID + " INTEGER PRIMARY KEY," +
            DbSchema.OfflineMapsTable.MAP_NAME + " TEXT," +
            DbSchema.OfflineMapsTable.MAP_GUID + " TEXT," +
            DbSchema.OfflineMapsTable.BOUNDS_LEFT + " REAL," +
            DbSchema.OfflineMapsTable.BOUNDS_RIGHT + " REAL," +
            DbSchema.OfflineMapsTable.BOUNDS_TOP + " REAL," +
            DbSchema.OfflineMapsTable.BOUNDS_BOTTOM + " REAL," +
            DbSchema.OfflineMapsTable.MAX_ZOOM + " INTEGER," +
            DbSchema.OfflineMapsTable.LAYER_IDS + " TEXT," +
            DbSchema.OfflineMapsTable.BASELAYER + " INTEGER," +
            DbSchema.OfflineMapsTable.ACTIVE_LAYER_ID + " INTEGER," +
            DbSchema.OfflineMapsTable.SESSION_LAYERS + " TEXT," +
            DbSchema.OfflineMapsTable.SESSION_CURRENT_WORKSPACE + " TEXT," +
            DbSchema.OfflineMapsTable.SESSION_CURRENT_BASE_LAYER + " TEXT," +
            DbSchema.OfflineMapsTable.SESSION_CURRENT_ACTIVE_LAYER + " TEXT," +
            DbSchema.OfflineMapsTable.SESSION_CURRENT_EDIT_TEMPLATE + " TEXT," +
            DbSchema.OfflineMapsTable.SESSION_CURRENT_EDIT_TEMPLATE_FIELDS + " TEXT," +
            DbSchema.OfflineMapsTable.CENTER_LATITUDE+" REAL," +
            DbSchema.OfflineMapsTable.CENTER_LONGITUDE+" REAL," +
            DbSchema.OfflineMapsTable.IS_PREPARED + " INTEGER," +
            DbSchema.OfflineMapsTable.PREPARED_DATE + " TEXT," +
            DbSchema.OfflineMapsTable.TILE_COUNT + " INTEGER" +
            ")";

    private static final String SQL_DROP_OFFLINE_MAPS = "DROP TABLE IF EXISTS " + DbSchema.OfflineMapsTable.TABLE_NAME;

    /**
     * PRIMARY_ID is TEXT here, while the attachments table declares a column with the same name as
     * INTEGER.
     */
    private static final String SQL_CREATE_OFFLINE_UPDATES = "CREATE TABLE " + DbSchema.OfflineUpdatesTable.TABLE_NAME + " (" +
            DbSchema.OfflineUpdatesTable._ID + " INTEGER PRIMARY KEY," +
            DbSchema.OfflineUpdatesTable.UPDATE_TYPE + " TEXT," +
            DbSchema.OfflineUpdatesTable.REQUEST_JSON + " TEXT," +
            DbSchema.OfflineUpdatesTable.OBJECT_JSON + " TEXT," +
            DbSchema.OfflineUpdatesTable.LINKED_ROW_ID + " INTEGER," +
            DbSchema.OfflineUpdatesTable.LAYER_ID + " INTEGER," +
            DbSchema.OfflineUpdatesTable.PRIMARY_ID + " TEXT" +
            ")";

    private static final String SQL_DROP_OFFLINE_UPDATES = "DROP TABLE IF EXISTS " + DbSchema.OfflineUpdatesTable.TABLE_NAME;




    private static final String SQL_CREATE_OFFLINE_API_CACHE = "CREATE TABLE " + DbSchema.OfflineApiCacheTable.TABLE_NAME + " (" +
            DbSchema.OfflineApiCacheTable._ID + " INTEGER PRIMARY KEY," +
            DbSchema.OfflineApiCacheTable.REQUEST + " TEXT," +
            DbSchema.OfflineApiCacheTable.RESPONSE + " TEXT," +
            DbSchema.OfflineApiCacheTable.MODIFIED_DATE + " TEXT" +
            ")";

    /**
     * The unique index on REQUEST allows at most one cache row per request string, which is what
     * lets OfflineApiCacheDAO use replace as an insert-or-update.
     */
    private static final String SQL_CREATE_OFFLINE_API_CACHE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS "+ DbSchema.OfflineApiCacheTable.INDEX_NAME
            +" ON "+ DbSchema.OfflineApiCacheTable.TABLE_NAME +" ("+ DbSchema.OfflineApiCacheTable.REQUEST +")";

    private static final String SQL_DROP_OFFLINE_API_CACHE_INDEX = "DROP INDEX IF EXISTS "+ DbSchema.OfflineApiCacheTable.INDEX_NAME;

    private static final String SQL_DROP_OFFLINE_API_CACHE = "DROP TABLE IF EXISTS " + DbSchema.OfflineApiCacheTable.TABLE_NAME;


    /**
     * Passing null as the cursor factory uses the default cursor; the database itself is only
     * opened, created or upgraded on the first getReadableDatabase or getWritableDatabase call.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ATTACHMENTS);
        db.execSQL(SQL_CREATE_OFFLINE_MAPS);
        db.execSQL(SQL_CREATE_OFFLINE_UPDATES);
        db.execSQL(SQL_CREATE_OFFLINE_API_CACHE);
        // The index is created after its table because it refers to it; adding a table means
        // adding its create statement here and its drop statement in onUpgrade.
        db.execSQL(SQL_CREATE_OFFLINE_API_CACHE_INDEX);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every drop uses IF EXISTS, so the sequence still succeeds on a database where some of
        // these tables or the index were never created.
        db.execSQL(SQL_DROP_ATTACHMENTS);
        db.execSQL(SQL_DROP_OFFLINE_MAPS);
        db.execSQL(SQL_DROP_OFFLINE_UPDATES);
        db.execSQL(SQL_DROP_OFFLINE_API_CACHE_INDEX);
        db.execSQL(SQL_DROP_OFFLINE_API_CACHE);
        // Recreation reuses onCreate, so after any version change the schema is the same as on a
        // fresh install, whatever oldVersion was.
        onCreate(db);

    }
    /**
     * The base SQLiteOpenHelper throws when the stored version is newer than DATABASE_VERSION;
     * delegating to onUpgrade instead rebuilds an empty database in that case too.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
