/*
 * Stores AttachmentEntry objects in the local SQLite attachments table and reads them back.
 * insertEntry flattens an entry and its attachment into columns and writes the generated _id back
 * into both objects. getAllEntries rebuilds the objects in _id order, and getEntryByRowId and
 * hasAttachments are built on it by loading every row. Each method opens its own DbHelper
 * connection and closes it before returning, so nothing is held open between calls. Deletes work
 * by local _id, by server attachment id, or on the whole table.
 */
package org.zenveren.demo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.AttachmentsCollectionCameraPosition;
import io.swagger.client.model.AttachmentsCollectionUploaded;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class AttachmentsDAO {
    /**
     * Returns the new _id. The attachment must be non-null and have a type and header, since their
     * toString is called without checks.
     */
    public static long insertEntry(Context context, AttachmentEntry entry) {
        AttachmentsCollection attachment = entry.getAttachment();
        ContentValues values = new ContentValues();
        values.put("layer_id", entry.getLayerId());
        values.put("primary_id", entry.getPrimaryId());
        values.put("attachment_id", attachment.getAttachmentId());
        values.put("type", attachment.getType().toString());
        values.put("header", attachment.getHeader().toString());
        values.put("caption", attachment.getCaption());
        values.put("description", attachment.getDescription());

        // The cast picks the String overload of put, so the column is written explicitly as NULL
        // and no base64 content is kept in the row.
        values.put("base64_object", (String) null);

        // Upload details are optional; when absent these three columns are left out of the insert.
        // creation_date gets the same upload date as upload_date, in the pattern getAllEntries
        // parses with, so both must change together.
        AttachmentsCollectionUploaded uploaded = attachment.getUploaded();
        if (uploaded != null) {
            values.put("creation_date", uploaded.getDate().toString("yyyy-MM-dd HH:mm:ss"));
            values.put("uploaded_by", uploaded.getBy());
            values.put("upload_date", uploaded.getDate().toString("yyyy-MM-dd HH:mm:ss"));
        }

        // Camera columns are only written when a position exists; getAllEntries turns a NULL
        // camera_latitude back into a null position.
        AttachmentsCollectionCameraPosition cameraPosition = attachment.getCameraPosition();
        if (cameraPosition != null) {
            values.put("camera_latitude", cameraPosition.getLatitude());
            values.put("camera_longitude", cameraPosition.getLongitude());
            values.put("camera_altitude", cameraPosition.getAltitude());
            values.put("camera_angle", cameraPosition.getAngle());
        }

        values.put("file_path", entry.getFilePath());

        values.put("offline_update_row_id", entry.getOfflineUpdateRowId());

        // A fresh helper and connection per call, closed right after the insert.
        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // On failure insert returns -1, and that value is still stored in the entry and its
        // attachment and returned as if it were an id.
        long insertedRowId = db.insert("attachments", null, values);
        db.close();
        // Both objects get the row id, so either can later be passed to deleteEntry or
        // getEntryByRowId.
        entry.setRowId(insertedRowId);
        entry.getAttachment().setRowId(insertedRowId);
        return insertedRowId;
    }

    /**
     * Reads every row, ordered by _id ascending, and rebuilds an AttachmentEntry with its
     * attachment for each; an empty table gives an empty list.
     */
    public static List<AttachmentEntry> getAllEntries(Context context) {
        List<AttachmentEntry> entries = new ArrayList<>();
        String[] projection = {
                "_id",
                "layer_id",
                "primary_id",
                "attachment_id",
                "type",
                "header",
                "caption",
                "description",
                "creation_date",
                "base64_object",
                "uploaded_by",
                "upload_date",
                "camera_latitude",
                "camera_longitude",
                "camera_altitude",
                "camera_angle",
                "file_path",
                "offline_update_row_id"
        };

        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("attachments", projection, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            AttachmentsCollection attachment = new AttachmentsCollection();

            long layerId = cursor.getLong(cursor.getColumnIndex("layer_id"));
            String primaryId = cursor.getString(cursor.getColumnIndex("primary_id"));

            attachment.setAttachmentId((long) cursor.getInt(cursor.getColumnIndex("attachment_id")));
            // Type and header come back from the text insertEntry wrote with toString, so
            // fromValue must accept exactly that text.
            attachment.setType(AttachmentsCollection.TypeEnum.fromValue(cursor.getString(cursor.getColumnIndex("type"))));
            attachment.setHeader(AttachmentsCollection.HeaderEnum.fromValue(cursor.getString(cursor.getColumnIndex("header"))));
            attachment.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
            attachment.setDescription(cursor.getString(cursor.getColumnIndex("description")));

            // An Uploaded object is built for every row, and its date is parsed from upload_date
            // in the same pattern insertEntry writes, so stored dates must keep that format.
            AttachmentsCollectionUploaded uploaded = new AttachmentsCollectionUploaded();
            uploaded.setBy(cursor.getString(cursor.getColumnIndex("uploaded_by")));
            uploaded.setDate(DateTime.parse(
                    cursor.getString(cursor.getColumnIndex("upload_date")),
                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
            attachment.setUploaded(uploaded);

            // All four coordinates are read for every row; only the NULL check on camera_latitude
            // decides whether the position is kept or replaced by null.
            AttachmentsCollectionCameraPosition cameraPosition = new AttachmentsCollectionCameraPosition();
            cameraPosition.setLatitude(cursor.getDouble(cursor.getColumnIndex("camera_latitude")));
            cameraPosition.setLongitude(cursor.getDouble(cursor.getColumnIndex("camera_longitude")));
            cameraPosition.setAltitude(cursor.getDouble(cursor.getColumnIndex("camera_altitude")));
            cameraPosition.setAngle(cursor.getDouble(cursor.getColumnIndex("camera_angle")));
            attachment.setCameraPosition(cursor.isNull(cursor.getColumnIndex("camera_latitude")) ? null : cameraPosition);

            String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
            long offlineUpdateRowId = cursor.getLong(cursor.getColumnIndex("offline_update_row_id"));

            AttachmentEntry entry = new AttachmentEntry(layerId, primaryId, attachment, filePath);
            entry.setOfflineUpdateRowId(offlineUpdateRowId);

            // The _id goes into both the entry and its attachment, as in insertEntry.
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            entry.setRowId(rowId);
            attachment.setRowId(rowId);

            entries.add(entry);
        }

        // The cursor is closed before the database so all rows are read first.
        cursor.close();
        db.close();

        return entries;
    }

    /**
     * Scans a full read of the table; returns null when no row has that _id.
     */
    public static AttachmentEntry getEntryByRowId(Context context, long rowId) {
        List<AttachmentEntry> attachments = getAllEntries(context);
        for (AttachmentEntry entry : attachments) {
            if (entry.getRowId() == rowId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Deletes the rows whose local _id matches.
     */
    public static void deleteEntry(Context context, long rowId) {
        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        db.delete("attachments", "_id = ?", new String[]{Long.toString(rowId)});
        db.close();
    }

    /**
     * Matches on the server attachment_id instead of the local _id, so every local row carrying
     * that id is removed.
     */
    public static void deleteEntryById(Context context, long attachmentId) {
        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        db.delete("attachments", "attachment_id = ?", new String[]{Long.toString(attachmentId)});
        db.close();
    }

    /**
     * Removes all rows; the table itself remains.
     */
    public static void deleteAll(Context context) {
        DbHelper helper = new DbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        db.delete("attachments", null, null);
        db.close();
    }

    /**
     * Loads and rebuilds every row just to test for at least one; returns false when the table is
     * empty.
     */
    public static boolean hasAttachments(Context context) {
        return getAllEntries(context).size() > 0;
    }
}
