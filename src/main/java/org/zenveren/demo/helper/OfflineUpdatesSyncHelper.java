/*
 * Uploads edits that were queued in the local offline-updates table to the server, one entry at a
 * time. startOfflineUpdatesSync loads the stored entries, asks for confirmation when not on WiFi,
 * then runs SyncWorker on a background thread behind a progress dialog. For each entry the worker
 * starts an asynchronous REST call and blocks on a one-slot queue until that call's callback puts
 * a success or failure token. Successful entries are deleted from the table, and a new feature's
 * server-assigned id is copied into the entries and attachments that refer to it. The listener is
 * told after the final summary is dismissed, or at once when nothing is uploaded.
 */
package org.zenveren.demo.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.github.filosganga.geogson.gson.GeometryAdapterFactory;
import com.github.filosganga.geogson.model.Feature;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttributesBasicApi;
import io.swagger.client.api.SpatialApi;
import io.swagger.client.model.FeatureBasic;
import io.swagger.client.model.OKResponseAttachmentsUpdate;
import io.swagger.client.model.OKResponseAttributesAdd;
import io.swagger.client.model.OKResponseAttributesAddResult;
import io.swagger.client.model.OKResponseAttributesDelete;
import io.swagger.client.model.OKResponseAttributesUpdate;
import io.swagger.client.model.OKResponseAttributesUpdateResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.zenveren.demo.activity.OpenLayersMapActivity;
import org.zenveren.demo.db.AttachmentEntry;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.db.OfflineUpdateEntry;
import org.zenveren.demo.db.OfflineUpdatesDAO;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;
import org.zenveren.demo.util.KeyValuePair;

public class OfflineUpdatesSyncHelper {

  private static final String TAG = OfflineUpdatesSyncHelper.class.getCanonicalName();

  /**
   * These two values are only tokens passed through resultQueue and compared with each other;
   * nothing else reads their numbers.
   */
  private static final int UPLOAD_RESULT_SUCCESS = 10;
  private static final int UPLOAD_RESULT_FAILED = 20;

  private Activity context;

  private OfflineUpdatesSyncListener listener;
  /**
   * Snapshot of the table taken when the sync starts; the linked-id update methods change these
   * same objects, so later entries in the loop pick up new ids.
   */
  private List<OfflineUpdateEntry> entries;

  private ProgressDialog progressDialog;
  /**
   * Row id of the entry the worker is syncing now; the linked-update methods match queued geometry
   * entries and attachments against it after an add succeeds.
   */
  private long currentRowId;
  private int successCount = 0;
  private int failCount = 0;
  /**
   * Hands each callback's result back to the blocked worker; created fresh for every run.
   */
  private BlockingQueue<Integer> resultQueue;

  public OfflineUpdatesSyncHelper(Activity context) {
    this.context = context;
  }

  /**
   * The listener must be set before anything else, because every exit path, including the
   * declined-cellular and empty-table cases, ends by calling it.
   */
  public void startOfflineUpdatesSync(OfflineUpdatesSyncListener listener) {

    this.listener = listener;

    this.entries = OfflineUpdatesDAO.getAllEntries(context);

    checkConnectivityBeforeUpload();

  }

  private void checkConnectivityBeforeUpload() {

    int connType = AppUtil.currentConnectionType(context);

    // Any connection type other than WiFi asks before continuing on cellular
    if (connType != AppUtil.CONNECTION_WIFI) {

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("WiFi not available");
      builder.setMessage("A WiFi network is not currently available. Do you want to continue on cellular?");
      builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

          dialog.dismiss();
          uploadAll();
        }
      });

      builder.setNegativeButton("No",new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

          // Declining uploads nothing, so every entry stays in the table for a later sync.
          listener.offlineUpdatesSyncCompleted();

        }
      });

      final AlertDialog alert = builder.create();
      GuiUtil.changeAlertDialogColors(alert);
      alert.show();

    }

    else {

      uploadAll();

    }

  }

  private void uploadAll() {

    // With no entries there is no progress dialog or thread, and the listener is called straight
    // away.
    if (entries.size()>0) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setTitle("Syncing Offline Updates");
      progressDialog.show();
      new Thread(new SyncWorker()).start();
    }
    else {
      listener.offlineUpdatesSyncCompleted();
    }
  }

  /**
   * Runs on its own thread so the blocking queue wait never holds the UI thread; UI changes are
   * posted back with runOnUiThread.
   */
  class SyncWorker implements Runnable {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void run() {

      // Capacity one is enough because only one request is in flight at a time: the worker takes
      // the token before the next request starts.
      resultQueue = new ArrayBlockingQueue(1);

      successCount = 0;
      failCount = 0;

      // Shallow copy, so the loop iterates a fixed list while the element objects stay shared with
      // the outer field that the linked-update methods edit.
      ArrayList<OfflineUpdateEntry> entries = new ArrayList<OfflineUpdateEntry>(OfflineUpdatesSyncHelper.this.entries);

      final int count = entries.size();
      int i = 0;
      for (final OfflineUpdateEntry entry : entries) {

        // Set before the request starts so addAttributesCompleted can use it to find entries and
        // attachments linked to this row.
        currentRowId = entry.getRowId();
        i++;

        // For example, the second of three entries shows "Sync 2 of 3...".
        final String message = "Sync " + i + " of " + count + "...";
        context.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            progressDialog.setMessage(message);
          }});


        // Update types are matched case-insensitively; each perform method must end with exactly
        // one token in resultQueue, or the take below would block forever.
        if (entry.getUpdateType().equalsIgnoreCase(OfflineUpdateEntry.UPDATE_TYPE_EDIT_FEATURE)) {
          performEditFeature(entry);
        }
        else if (entry.getUpdateType().equalsIgnoreCase(OfflineUpdateEntry.UPDATE_TYPE_ADD_FEATURE)) {
          performAddFeature(entry);
        }
        else if (entry.getUpdateType().equalsIgnoreCase(OfflineUpdateEntry.UPDATE_TYPE_EDIT_GEOMETRY)) {
          performEditGeometry(entry);
        }
        else if (entry.getUpdateType().equalsIgnoreCase(OpenLayersMapActivity.OFFLINE_EDIT_TYPE_DELETE)) {
          // The delete type is matched against the map activity's constant rather than one from
          // OfflineUpdateEntry.
          performDeleteFeature(entry);
        }

        // Unsupported
        else {
          Log.e(getClass().getCanonicalName(), "Unsupported update type: " + entry.getUpdateType());
          // offer cannot fail here because the queue is empty between entries.
          resultQueue.offer(UPLOAD_RESULT_FAILED);
        }

        // Block until our request is complete and the value is properly set
        Integer result = null;
        try {
          // Blocks until one of the callbacks below, or a catch block in a perform method, puts a
          // token.
          result = resultQueue.take();
          // Only successful rows are deleted, so failed ones stay queued for the next sync.
          if (result.intValue()==UPLOAD_RESULT_SUCCESS) {
            successCount++;
            // Remove entry from db
            OfflineUpdatesDAO.deleteEntry(context, entry.getRowId());
          }
          else {
            failCount++;
            context.runOnUiThread(new Runnable() {

              @Override
              public void run() {
                Toast.makeText(context, "Sync failed for row " + entry.getRowId(), Toast.LENGTH_LONG).show();
              }
            });

          }

        } catch (InterruptedException e) {
          // An interrupt counts the entry as neither success nor failure and leaves its row in the
          // table.
          e.printStackTrace();

        }
      }

      // Copied into final locals so the UI-thread Runnable can read them.
      final int finalSuccessCount = successCount;
      final int finalFailCount = failCount;
      // Show a summary; the listener is notified once it is dismissed
      context.runOnUiThread(new Runnable() {

        @Override
        public void run() {

          progressDialog.dismiss();

          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle("Sync Completed");
          builder.setMessage("Success: " + finalSuccessCount + ", Failed: " + finalFailCount);
          builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

              dialog.dismiss();
              // The listener runs only after OK is pressed, not when the loop ends.
              listener.offlineUpdatesSyncCompleted();

            }
          });

          final AlertDialog alert = builder.create();
          GuiUtil.changeAlertDialogColors(alert);
          alert.show();

        }
      });

    }

    /**
     * Sends the stored attribute JSON as a FeatureBasic to the entry's layer and primary id.
     */
    private void performEditFeature(OfflineUpdateEntry entry) {
      Log.d(getClass().getCanonicalName(), "performEditFeature");

      try {

        AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());

        long featureSetId = entry.getLayerId();
        String primaryId = entry.getPrimaryId();
        String json = entry.getObjectJson();
        // GeometryAdapterFactory lets Gson read the geometry types in the stored JSON.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new GeometryAdapterFactory()).create();

        FeatureBasic featureBasic = gson.fromJson(json, FeatureBasic.class);

        api.attributesPrimaryIdEditAsync(featureSetId, primaryId, featureBasic, new ApiCallback<OKResponseAttributesUpdate>() {

          @Override
          public void onFailure(ApiException e, int statusCode,
              Map<String, List<String>> responseHeaders) {
            editAttributesFailed(e.getMessage());
          }

          @Override
          public void onSuccess(OKResponseAttributesUpdate result, int statusCode,
              Map<String, List<String>> responseHeaders) {
            editAttributesCompleted(result.getResult());
          }

          @Override
          public void onUploadProgress(long bytesWritten, long contentLength,
              boolean done) {
          }

          @Override
          public void onDownloadProgress(long bytesRead, long contentLength,
              boolean done) {
          }
        });


      } catch (io.swagger.client.ApiException e) {
        // A synchronous ApiException still puts a failure token, so the worker's take returns.
        Log.e(TAG,e.getMessage(),e);
        GuiUtil.showWarning(context, e.getMessage());
        editAttributesFailed(e.getMessage());
      }

    }

    /**
     * The delete response body is not used; success is reported with a null result.
     */
    private void performDeleteFeature(OfflineUpdateEntry entry) {
      Log.d(getClass().getCanonicalName(), "performDeleteFeature");

      try {

        AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());

        api.attributesPrimaryIdDeleteAsync(entry.getLayerId(), entry.getPrimaryId(), new ApiCallback<OKResponseAttributesDelete>() {

          @Override
          public void onFailure(ApiException e, int statusCode,
              Map<String, List<String>> responseHeaders) {
            editAttributesFailed(e.getMessage());
          }

          @Override
          public void onSuccess(OKResponseAttributesDelete result, int statusCode,
              Map<String, List<String>> responseHeaders) {
            editAttributesCompleted(null);
          }

          @Override
          public void onUploadProgress(long bytesWritten, long contentLength,
              boolean done) {
          }

          @Override
          public void onDownloadProgress(long bytesRead, long contentLength,
              boolean done) {
          }
        });


      } catch (io.swagger.client.ApiException e) {
        Log.e(TAG,e.getMessage(),e);
        GuiUtil.showWarning(context, e.getMessage());
        editAttributesFailed(e.getMessage());
      }

    }

    private void performAddFeature(OfflineUpdateEntry entry) {
      Log.d(getClass().getCanonicalName(), "performAddFeature");

      try {

        AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());

        long featureSetId = entry.getLayerId();
        String json = entry.getObjectJson();
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new GeometryAdapterFactory()).create();

        // Parsed as a full Feature so its properties can be scanned for the offline id.
        Feature feature = gson.fromJson(json, Feature.class);

        // When no property holds an offline id, both key and value are null, nothing is filtered
        // below, and the linked edit-feature update returns early.
        final KeyValuePair offlinePrimaryId = removeOfflinePrimaryIdFromProperties(feature);

        FeatureBasic featureBasic = new FeatureBasic();
        // The offline id property is left out of the properties sent to the server; a null key
        // matches no property, so all are sent.
        featureBasic.setProperties(Maps.filterKeys(feature.properties(), key -> !key.equals(offlinePrimaryId.getKey())));

        api.attributesPrimaryIdAddAsync(featureSetId, featureBasic, new ApiCallback<OKResponseAttributesAdd>() {

          @Override
          public void onFailure(ApiException e, int statusCode,
              Map<String, List<String>> responseHeaders) {
            addAttributesFailed(e.getMessage());
          }

          @Override
          public void onSuccess(OKResponseAttributesAdd result, int statusCode,
              Map<String, List<String>> responseHeaders) {

            // The offline id pair travels with the result so linked entries can be remapped once
            // the server id is known.
            addAttributesCompleted(result.getResult(), offlinePrimaryId);
          }

          @Override
          public void onUploadProgress(long bytesWritten, long contentLength,
              boolean done) {
          }

          @Override
          public void onDownloadProgress(long bytesRead, long contentLength,
              boolean done) {
          }
        });


      } catch (io.swagger.client.ApiException e) {
        Log.e(TAG,e.getMessage(),e);
        GuiUtil.showWarning(context, e.getMessage());
        addAttributesFailed(e.getMessage());
      }

    }

    /**
     * Sends the stored GeoJSON feature as a geometry update through the spatial API.
     */
    private void performEditGeometry(OfflineUpdateEntry entry) {
      Log.d(getClass().getCanonicalName(), "performEditGeometry");

      long featureSetId = entry.getLayerId();
      String primaryId = entry.getPrimaryId();
      String json = entry.getObjectJson();
      Gson gson = new GsonBuilder().registerTypeAdapterFactory(new GeometryAdapterFactory()).create();

      Feature feature = gson.fromJson(json, Feature.class);

      io.swagger.client.api.SpatialApi api;
      try {
        api = new SpatialApi(AppUtil.getApiClient());

        // The spatial update reports success with an OKResponseAttachmentsUpdate body, which is
        // passed along unread.
        api.apiSpatialUpdateGeometryAsync(featureSetId, primaryId, feature , new ApiCallback<OKResponseAttachmentsUpdate>() {

          @Override
          public void onFailure(ApiException e, int statusCode,
              Map<String, List<String>> responseHeaders) {

            updateFeatureFailed(e.getMessage());

          }

          @Override
          public void onSuccess(OKResponseAttachmentsUpdate result, int statusCode,
              Map<String, List<String>> responseHeaders) {

            updateFeatureCompleted(result);

          }

          @Override
          public void onUploadProgress(long bytesWritten, long contentLength,
              boolean done) {
          }

          @Override
          public void onDownloadProgress(long bytesRead, long contentLength,
              boolean done) {
          }});

      } catch (io.swagger.client.ApiException e) {
        Log.e(TAG,e.getMessage(),e);
        GuiUtil.showWarning(context, e.getMessage());
        updateFeatureFailed(e.getMessage());

      }

    }


    // If we created a new Feature in a layer, and then queued an EditGeometry entry linked
    // to the row of this new feature, then we need to update that entry with the proper
    // server-assigned new object id.
    private void updatePrimaryIdForLinkedGeometryEntries(String newPrimaryId) {
      Gson gson = new Gson();
      for(OfflineUpdateEntry e : entries) {
        if (e.getUpdateType().equalsIgnoreCase(OfflineUpdateEntry.UPDATE_TYPE_EDIT_GEOMETRY)) {
          // Geometry entries are tied to the add by row id, so they are matched even when their
          // primary id is still empty or offline.
          if (e.getLinkedRowId()==currentRowId) {
            e.setPrimaryId(newPrimaryId);
            OfflineUpdatesDAO.updateEntry(context, e.getRowId(), e);
          }
        }
      }

    }

    // If we created a new Feature in a layer, and then sent an EditFeature (or EditGeometry) request linked
    // to this new feature using the offline Primary Id assigned to the new record's id, then
    // we need to update that entry with the proper server-assigned new object id.
    private void updatePrimaryIdForLinkedEditFeatureEntries(String newPrimaryId, KeyValuePair offlinePrimaryId) {

      try {
        Gson gson = AppUtil.getGson();

        // A null value means the added feature had no offline id, so no edit entry can refer to
        // it.
        String offlinePrimaryIdSimple = offlinePrimaryId.getValue();
        if (offlinePrimaryIdSimple==null) {
          return;
        }

        for(OfflineUpdateEntry e : entries) {
          if (e.getUpdateType().equalsIgnoreCase(OfflineUpdateEntry.UPDATE_TYPE_EDIT_FEATURE)
              || e.getUpdateType().equalsIgnoreCase(OfflineUpdateEntry.UPDATE_TYPE_EDIT_GEOMETRY)) {

            String id = e.getPrimaryId();

            // Matches edit-feature and edit-geometry entries whose primary id is the offline id;
            // for example "offline:7" is replaced by the server's id.
            if (offlinePrimaryIdSimple.equalsIgnoreCase(id)) {
              e.setPrimaryId(newPrimaryId);
              OfflineUpdatesDAO.updateEntry(context, e.getRowId(), e);
            }

          }
        }
      }
      catch (Exception e) {
        Log.e(TAG,e.getMessage(),e);
      }

    }

    // If we added a new Feature in a layer, and then added an Attachment linked
    // to the offline update row of this new feature, then we need to update that
    // attachment with the proper server-assigned new object id.
    private void updatePrimaryIdForLinkedAttachments(String newPrimaryId) {
      Gson gson = new Gson();
      Activity a = context;

      // Attachments are reread from their own table, and this local list shadows the entries
      // field.
      List<AttachmentEntry> entries = AttachmentsDAO.getAllEntries(a);
      for(AttachmentEntry e : entries) {
        if (e.getOfflineUpdateRowId()==currentRowId) {
          e.setPrimaryId(newPrimaryId);
          // The attachment is deleted and inserted again with the new primary id, so it gets a new
          // row.
          AttachmentsDAO.deleteEntry(a, e.getRowId());
          AttachmentsDAO.insertEntry(a, e);

        }
      }

    }


    // Async REST call completed
    public void editAttributesCompleted(OKResponseAttributesUpdateResult result) {
      try {
        // Puts the token that releases the worker's take; the result itself is not read.
        resultQueue.put(UPLOAD_RESULT_SUCCESS);
      } catch (InterruptedException e) {
        e.printStackTrace();

      }

    }

    // Async REST call failed
    public void editAttributesFailed(String message) {
      try {
        resultQueue.put(UPLOAD_RESULT_FAILED);
      } catch (InterruptedException e) {
        e.printStackTrace();

      }

    }

    // Async REST call completed
    public void addAttributesCompleted(OKResponseAttributesAddResult result, KeyValuePair offlinePrimaryId) {
      try {
        // The server's id is converted to a string to match the string primary ids kept in queued
        // entries.
        String newPrimaryId = result.getPrimaryId().toString();

        // We have a newly sync'd feature. Because we may be also be uploading attachments
        // or geometry changes, the currently sync'd feature may point to the new record.
        // We need to update those linked entries to have the new correct primary Id assigned
        // by the server instead of the offline Id we assigned before uploading.
        //
        updatePrimaryIdForLinkedGeometryEntries(newPrimaryId);
        updatePrimaryIdForLinkedEditFeatureEntries(newPrimaryId,offlinePrimaryId);
        updatePrimaryIdForLinkedAttachments(newPrimaryId);
        resultQueue.put(UPLOAD_RESULT_SUCCESS);
      } catch (InterruptedException e) {
        e.printStackTrace();

      }

    }

    // Async REST call failed
    public void addAttributesFailed(String message) {
      try {
        resultQueue.put(UPLOAD_RESULT_FAILED);
      } catch (InterruptedException e) {
        e.printStackTrace();

      }

    }

    // Async REST call completed
    public void updateFeatureCompleted(OKResponseAttachmentsUpdate result) {

      try {
        resultQueue.put(UPLOAD_RESULT_SUCCESS);
      } catch (InterruptedException e) {
        e.printStackTrace();

      }
    }

    // Async REST call failed
    public void updateFeatureFailed(String message) {
      try {
        resultQueue.put(UPLOAD_RESULT_FAILED);
      } catch (InterruptedException e) {
        e.printStackTrace();

      }

    }


  }

  private KeyValuePair removeOfflinePrimaryIdFromProperties(Feature feature) {

    // The feature's "properties" map may hold a temporary offline Primary Id, a value of the
    // form "offline:<id>" assigned while the feature was added offline. Here we find the first
    // such property and return its key and value (the caller leaves it out of the add), so that
    // linked entries can be given the server-assigned id once the add has been sync'd.

    LinkedHashMap<String, JsonElement> properties = new LinkedHashMap<>(feature.properties());
    Set<String> keys = properties.keySet();
    String offlineKeyName = null;
    String offlineKeyValue = null;
    Iterator<String> iter = keys.iterator();
    while(iter.hasNext()) {
      String key = iter.next();
      JsonElement je = properties.get(key);
      // Only primitive values are checked; objects, arrays and JSON null are skipped.
      if (je == null || !je.isJsonPrimitive()) continue;
      String valueSimple = je.getAsString();
      if (valueSimple!=null) {
        // The scan stops at the first match, so any further offline values stay in the properties.
        if (valueSimple.startsWith("offline:")) {
          offlineKeyName = key;
          offlineKeyValue = valueSimple;
          break;
        }
      }
    }

    if (offlineKeyName!=null) {
      // Only this local copy is changed; the feature itself keeps the property.
      properties.remove(offlineKeyName);
    }

    return new KeyValuePair(offlineKeyName, offlineKeyValue);
  }


}
