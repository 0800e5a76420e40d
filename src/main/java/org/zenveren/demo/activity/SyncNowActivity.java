/*
 * Uploads every queued attachment stored through AttachmentsDAO to the attachments API, one at a
 * time, and shows the queue as a list. onCreate loads the queue, then either reports that nothing
 * is queued or checks the connection, asking before it uses anything other than WiFi. uploadAll
 * then starts UploadWorker on a background thread behind a progress dialog. The worker sends each
 * entry asynchronously and blocks on a one-slot queue until the API callback posts a success or
 * failure code, so uploads never overlap. Successful entries lose their file and database row, and
 * a summary dialog ends the run, with an option to discard the rest after failures.
 */
package org.zenveren.demo.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.gson.Gson;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttachmentsApi;
import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.NewAttachmentInfo;
import io.swagger.client.model.NewAttachmentUploaded;
import io.swagger.client.model.OKResponseAttachmentsAdd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.zenveren.demo.db.AttachmentEntry;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

public class SyncNowActivity extends ListActivity {

    private static final String TAG = SyncNowActivity.class.getCanonicalName();
    /**
     * Codes the API callbacks put into resultQueue for the worker; any value other than
     * UPLOAD_RESULT_SUCCESS is counted as a failure.
     */
    private static final int UPLOAD_RESULT_SUCCESS = 10;
    private static final int UPLOAD_RESULT_FAILED = 20;
    private ProgressDialog progressDialog;
    /**
     * Snapshot of the queued entries shown in the list; refreshGUI replaces it after each
     * successful upload, so the worker copies it before iterating.
     */
    private List<AttachmentEntry> attachmentEntries;
    /**
     * Hand-off between the API callback threads and UploadWorker; created fresh at the start of
     * each worker run.
     */
    private BlockingQueue<Integer> resultQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.initActivity(this);

        // Called on the UI thread, so runOnUiThread runs the loader at once and attachmentEntries
        // is set before the size check below.
        refreshGUI();

        if(attachmentEntries.size() > 0) {
            checkConnectivityBeforeUpload();
        } else {
            showEmptyMessage();
        }

    }

    private void checkConnectivityBeforeUpload() {
        // Any connection other than WiFi, including none, goes through the confirmation dialog.
        int conn = AppUtil.currentConnectionType(this);
        if(conn != AppUtil.CONNECTION_WIFI){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("WiFi not available");
            builder.setMessage("A WiFi network is not currently available. Do you want to continue on cellular?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i) {
                    d.dismiss();
                    uploadAll();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int i) {
                    // Declining ends the screen with RESULT_OK and leaves the queue untouched.
                    setResult(RESULT_OK);
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            GuiUtil.changeAlertDialogColors(alert);
            alert.show();
        } else {
            uploadAll();
        }
    }

    /**
     * Repeats the empty check because it is also reached from the dialog; the progress dialog must
     * exist before the worker starts, since the worker updates and dismisses it.
     */
    private void uploadAll() {
        if(attachmentEntries.size() > 0) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Uploading");
            progressDialog.show();

            Thread t = new Thread(new UploadWorker());
            t.start();
        } else {
            showEmptyMessage();
        }
    }

    private void showEmptyMessage() {
        Toast.makeText(this, "Queue is empty - Nothing to upload", Toast.LENGTH_LONG).show();
    }

    private void refreshGUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloads from the database each time, so rows deleted by the worker disappear
                // from the list.
                attachmentEntries = AttachmentsDAO.getAllEntries(SyncNowActivity.this);
                ArrayAdapter<AttachmentEntry> adapter = new ArrayAdapter<>(SyncNowActivity.this, android.R.layout.simple_list_item_1,
                        attachmentEntries);
                getListView().setAdapter(adapter);
            }
        });
    }

    /**
     * Runs off the UI thread; every view change it makes goes through runOnUiThread.
     */
    class UploadWorker implements Runnable {

        @Override
        public void run() {
            // Capacity one: a callback's put waits until the loop has taken the previous result.
            resultQueue = new ArrayBlockingQueue<>(1);
            int successCount = 0;
            int failCount = 0;

            // Copied because refreshGUI reassigns attachmentEntries on the UI thread while this
            // loop runs.
            List<AttachmentEntry> uploadList = new ArrayList<>(attachmentEntries);
            final int totalCount = uploadList.size();
            for(int i = 0 ; i < totalCount ; i++) {
                final AttachmentEntry entry = uploadList.get(i);
                // For example the second of five entries shows "Uploading 2 of 5...".
                final String message = "Uploading "+(i+1)+" of "+totalCount+"...";

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(message);
                    }
                });

                try {
                    File file = new File(entry.getFilePath());
                    NewAttachmentInfo info = new NewAttachmentInfo();
                    AttachmentsCollection attachment = entry.getAttachment();
                    info.setType(attachment.getType());
                    info.setHeader(attachment.getHeader());

                    NewAttachmentUploaded uploaded = new NewAttachmentUploaded();
                    uploaded.setBy(attachment.getUploaded().getBy());
                    // The date is optional; when present it is sent as text with minute precision
                    // in the yyyy-MM-dd HH:mm pattern, otherwise the field stays unset.
                    if (attachment.getUploaded().getDate() != null) {
                        Date date = attachment.getUploaded().getDate().toDate();
                        uploaded.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
                    }
                    info.setUploaded(uploaded);

                    info.setCaption(attachment.getCaption());
                    info.setDescription(attachment.getDescription());
                    info.setCameraPosition(attachment.getCameraPosition());

                    Gson gson = new Gson();
                    // The metadata travels as one JSON string alongside the file in the same
                    // request.
                    final String attachmentInfo = gson.toJson(info);

                    AttachmentsApi api = new AttachmentsApi(AppUtil.getApiClient());
                    long layerId = entry.getLayerId();
                    String featureId = entry.getPrimaryId();
                    // Returns before the upload finishes; the callbacks below report the outcome
                    // through resultQueue.
                    api.attributesAttachAddAsync(layerId, featureId, attachmentInfo, file, new ApiCallback<OKResponseAttachmentsAdd>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            addAttachmentFailed(e.getMessage());
                        }

                        @Override
                        public void onSuccess(OKResponseAttachmentsAdd okResponseAttachmentsAdd, int statusCode, Map<String, List<String>> responseHeaders) {
                            addAttachmentCompleted(okResponseAttachmentsAdd);
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
                } catch (ApiException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // A call that cannot even start still posts a result, so the take below has
                    // something to receive.
                    addAttachmentFailed(e.getMessage());
                }

                try {
                    // Blocks until the callback for this entry has posted its result, which keeps
                    // uploads strictly one after another.
                    int r = resultQueue.take();
                    if(r == UPLOAD_RESULT_SUCCESS) {
                        successCount++;

                        // File and row are removed only after a confirmed success, so a failed
                        // entry stays queued for a later sync.
                        AppUtil.deleteFile(entry.getFilePath());
                        AttachmentsDAO.deleteEntry(SyncNowActivity.this, entry.getRowId());

                        refreshGUI();
                        // Skips the failure toast below.
                        continue;
                    } else {
                        failCount++;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SyncNowActivity.this, "Upload failed for "+entry.getAttachment().getCaption(), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupted wait counts neither as a success nor as a failure.
                    e.printStackTrace();
                }
            }

            // Final copies so the UI runnable can read the counts.
            final int finalSuccessCount = successCount;
            final int finalFailCount = failCount;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(SyncNowActivity.this);
                    builder.setTitle("Upload Completed");
                    // For example three successes and one failure read "Success: 3, Failed: 1".
                    builder.setMessage("Success: "+ finalSuccessCount +", Failed: "+ finalFailCount);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    // Discarding is offered only when some entries are still queued after
                    // failures.
                    if(finalFailCount > 0) {
                        builder.setNegativeButton("Discard Photos", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDiscardPhotos();
                            }
                        });
                    }

                    AlertDialog alert = builder.create();
                    GuiUtil.changeAlertDialogColors(alert);
                    alert.show();
                }
            });


        }

        /**
         * Asks before clearing the whole queue; AttachmentsDAO.deleteAll runs only on Delete, and
         * Cancel just closes this dialog.
         */
        private void confirmDiscardPhotos() {
            AlertDialog.Builder builder = new AlertDialog.Builder(SyncNowActivity.this);
            builder.setTitle("Discard Failed Photos");
            builder.setMessage("Are you sure you want to delete all photos that are still in the queeu?");
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AttachmentsDAO.deleteAll(SyncNowActivity.this);
                }
            });
            builder.setNegativeButton("Cancel", null);
            // Here the colours are changed after show, while the other dialogs in this class are
            // coloured before showing.
            AlertDialog alert = builder.show();
            GuiUtil.changeAlertDialogColors(alert);
        }

        /**
         * Called from the API callback thread; the response body is not read, only the success
         * code is queued.
         */
        public void addAttachmentCompleted(OKResponseAttachmentsAdd result) {
            try {
                resultQueue.put(UPLOAD_RESULT_SUCCESS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Used both by the failure callback and by the catch block in run; the message is not
         * kept.
         */
        public void addAttachmentFailed(String errorMessage) {
            try {
                resultQueue.put(UPLOAD_RESULT_FAILED);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
