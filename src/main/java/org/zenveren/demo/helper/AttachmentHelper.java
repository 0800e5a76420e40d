/*
 * Runs the delete and download actions for attachments from an activity. promptDelete remembers
 * the attachment and shows a confirmation dialog whose buttons route back to this object's
 * onClick. Only Yes on that dialog reaches delete, which either calls the attachments API
 * asynchronously or, in offline mode, removes the local database row. Both API callbacks pass
 * their results to the UI thread with runOnUiThread before touching dialogs or the activity. A
 * successful delete finishes the activity with RESULT_OK.
 */
package org.zenveren.demo.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttachmentsApi;
import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.OKResponseAttributesDelete;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.Session;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

/**
 * Helper class for attachments
 *
 */
public class AttachmentHelper implements DialogInterface.OnClickListener {

    private static final String TAG = AttachmentHelper.class.getName();

    private Activity context;

    /**
     * Shown by delete before the online request and dismissed by deleteAttachmentCompleted or
     * deleteAttachmentFailed, so those two must only run after delete has created it.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept so onClick can tell its own confirmation dialog apart from any other dialog it is
     * registered on.
     */
    private AlertDialog deleteDialog;

    /**
     * The attachment chosen by the latest promptDelete; delete reads its attachment id online and
     * its row id offline.
     */
    private AttachmentsCollection attachment;

    private AttachmentDownloadListener downloadListener;

    public AttachmentHelper(Activity context) {
        this.context = context;
    }

    public void promptDelete(AttachmentsCollection attachment) {

        this.attachment = attachment;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Delete Attachment");
        builder.setMessage("Are you sure you want to delete this attachment?");

        builder.setPositiveButton("Yes", this);
        builder.setNegativeButton("Cancel", this);

        deleteDialog = builder.create();
        GuiUtil.changeAlertDialogColors(deleteDialog);
        deleteDialog.show();
    }

    private void delete() {

        if (!Session.getSession().isOfflineMode()) {
            progressDialog = ProgressDialog.show(context, "Deleting Attachment", "Please wait...");

            // Layer and primary id come from session state, not from the attachment, so the active
            // layer and selected feature must still be the attachment's owners when Yes is
            // pressed.
            long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
            String primaryId = AppUtil.getPrimaryIdForSelectedFeature();

            AttachmentsApi api = null;
            try {
                api = new AttachmentsApi(AppUtil.getApiClient());
                api.attributesAttachPrimaryIdDeleteAsync(layerId, primaryId, attachment.getAttachmentId(), new ApiCallback<OKResponseAttributesDelete>() {

                    @Override
                    public void onFailure(final ApiException ex, int arg1, Map<String, List<String>> arg2) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deleteAttachmentFailed(ex.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final OKResponseAttributesDelete result, int arg1, Map<String, List<String>> arg2) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deleteAttachmentCompleted(result);

                            }
                        });
                    }

                    @Override
                    public void onUploadProgress(long arg0, long arg1, boolean arg2) {

                    }

                    @Override
                    public void onDownloadProgress(long arg0, long arg1, boolean arg2) {

                    }
                });
            } catch (ApiException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                // Errors thrown while setting up the call land here rather than in onFailure; the
                // progress dialog is already up, so it is closed before the warning.
                progressDialog.dismiss();
                GuiUtil.showWarning(context, ex.getMessage());
            }
        } else {

            // Delete this entry from the db and finish the activity
            AttachmentsDAO.deleteEntry(context, attachment.getRowId());
            // Offline, the attachment is removed from the local table by row id with no server
            // call, and the activity closes with RESULT_OK just as an online success does.
            Toast.makeText(context, "Attachment deleted.", Toast.LENGTH_SHORT).show();
            context.setResult(Activity.RESULT_OK);
            context.finish();
        }
    }

    public void deleteAttachmentCompleted(OKResponseAttributesDelete result) {

        progressDialog.dismiss();

        String message = result.getApiResponse().getMessage();

        // The server's message text decides the outcome: "Success" in any letter case closes the
        // activity, and any other text is shown as a warning while the activity stays open.
        if (message.equalsIgnoreCase("Success")) {

            // Delete was successful.
            Toast.makeText(context, "Attachment deleted.", Toast.LENGTH_SHORT).show();
            context.setResult(Activity.RESULT_OK);
            context.finish();

        } else {
            GuiUtil.showWarning(context, message);
        }
    }

    public void deleteAttachmentFailed(String error) {

        progressDialog.dismiss();

        GuiUtil.showError(context, error);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Both buttons point here; Cancel, or a click from any other dialog, falls through and the
        // dialog simply closes.
        if (dialog == deleteDialog) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                delete();
            }
        }
    }

    public void downloadFile(long layerId, String primaryId, long attachmentId,
                             final AttachmentDownloadListener listener) {

        // The success callback reads this field rather than the parameter, so the file goes to
        // whichever listener the latest downloadFile call stored.
        this.downloadListener = listener;

        try {
            AttachmentsApi api = new AttachmentsApi(AppUtil.getApiClient());
            api.attributesAttachFilePrimaryIdSearchSingleAsync(layerId, primaryId, attachmentId, new ApiCallback<File>() {

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onSuccess(final File result, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Hand the file to the listener on the UI thread
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadListener.attachmentDownloadCompleted(result);
                        }
                    });
                }

                @Override
                public void onFailure(final ApiException ex, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Run on the UI thread to ensure we can access the gui
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GuiUtil.showWarning(context, ex.getMessage());
                        }
                    });
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // Progress is only logged; downloads show no progress dialog.
                    Log.d(TAG, "onDownloadProgress: " + bytesRead + " of " + contentLength);
                }
            });
        } catch (ApiException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            GuiUtil.showError(context, ex.getMessage());
        }
    }

    /**
     * Implemented by callers of downloadFile; called on the UI thread with the downloaded File.
     */
    public interface AttachmentDownloadListener {

        public void attachmentDownloadCompleted(File downloadedFile);

    }
}
