/*
 * Shows a text attachment of the feature selected in the shared Session in a text view. It first
 * looks for the file on the device, either at the cache path or, for a queued attachment, at the
 * path kept with its database row, and reads it directly when present. Otherwise it shows a
 * progress dialog, asks the attachments API for that single attachment, then has AttachmentHelper
 * download the file, copies it to the expected path and shows it. The options menu offers delete
 * through AttachmentHelper and editing in EditTextAttachmentActivity.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.filosganga.geogson.model.Feature;
import com.google.gson.JsonElement;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttachmentsApi;
import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.FeatureWithAttachments;
import io.swagger.client.model.Layer;
import io.swagger.client.model.OKResponseAttachments;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.helper.AttachmentHelper;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

public class TextAttachmentActivity extends Activity implements AttachmentHelper.AttachmentDownloadListener {

    private TextView textField;
    private static final String TAG = TextAttachmentActivity.class.getCanonicalName();
    private ProgressDialog progressDialog;
    /**
     * Where the text is read from; a downloaded file is copied here so the next open finds it on
     * the device.
     */
    private String filePath;
    private long layerId;
    private String primaryId;
    private AttachmentsCollection attachment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_attachment);

        AppUtil.initActivity(this);

        // Session is restored before loadAttachment reads the active layer, feature and attachment
        // indexes from it.
        if(savedInstanceState != null) {
            Session.restore((Session)savedInstanceState.getSerializable("Session"));
        }

        textField = (TextView)findViewById(R.id.text);
        textField.requestFocus();

        loadAttachment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("Session", Session.getSession());
        super.onSaveInstanceState(outState);
    }

    private void loadAttachment() {
        Session session = Session.getSession();
        // Get the current ags feature
        Layer layer = session.getCurrentActiveLayer();
        layerId = layer.getLayerId();
        // The selected feature must carry attachments, so it is cast to FeatureWithAttachments.
        FeatureWithAttachments feature = (FeatureWithAttachments) session.getSelectedGeoJsonFeatures().get(session.getSelectedFeatureIndex());
        // Get the current attachment
        attachment = feature.getAttachments().get(session.getSelectedAttachmentIndex());
        primaryId = getPrimaryId(feature, layer.getPrimaryField());

        // check if the file exists on the device i.e. in the cache
        filePath = AppUtil.pathForAttachment(this, attachment.getAttachmentId(), attachment.getHeader());
        if (attachment.getRowId() != null) {
            // a queued attachment: its file is the one kept with its row
            filePath = AttachmentsDAO.getEntryByRowId(this, attachment.getRowId()).getFilePath();
        }
        Log.d(getClass().getCanonicalName(), filePath);
        File file = new File(filePath);
        if(file.exists()) {
            Log.d(getClass().getCanonicalName(), "Loading file from cache.");
            showAttachment();
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            // A null format hides the numeric count, leaving only the bar.
            progressDialog.setProgressNumberFormat(null);
            // Progress is kept in ten-thousandths so the fraction from onDownloadProgress fits an
            // integer bar; see attachmentsDownloadProgress.
            progressDialog.setMax(10000);
            progressDialog.setProgress(0);
            progressDialog.setMessage("Downloading...");
            progressDialog.show();

            try {
                AttachmentsApi api = new AttachmentsApi(AppUtil.getApiClient());
                long sourceId = layer.getLayerId();
                long attachmentId = attachment.getAttachmentId();
                // This call fetches the attachment record; its success starts the actual file
                // download in attachmentsCompleted.
                api.attributesAttachPrimaryIdSearchSingleAsync(layer.getLayerId(), primaryId, attachmentId, new ApiCallback<OKResponseAttachments>() {
                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        attachmentsFailed(e.getMessage());
                    }

                    @Override
                    public void onSuccess(OKResponseAttachments okResponseAttachments, int statusCode, Map<String, List<String>> responseHeaders) {
                        attachmentsCompleted(okResponseAttachments);
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        // Fraction of bytes received so far, e.g. 512 of 2048 bytes gives 0.25.
                        double p = (double) bytesRead / contentLength;
                        attachmentsDownloadProgress(p);
                    }
                });
            } catch (ApiException e) {
                Log.e(TAG, e.getMessage(), e);
                // A call that cannot be started is reported as a warning rather than through
                // attachmentsFailed.
                GuiUtil.showWarning(this, e.getMessage());
            }
        }
    }

    /**
     * Reads the feature's primary key from its GeoJSON properties as text, e.g. a numeric property
     * 42 becomes "42".
     */
    private String getPrimaryId(Feature feature, String primaryField) {
        JsonElement element = feature.properties().get(primaryField);
        return element.getAsString();
    }

    /**
     * The response body is not used; the download is keyed by the layer, primary id and attachment
     * id saved in loadAttachment.
     */
    public void attachmentsCompleted(OKResponseAttachments okResponseAttachments) {
        AttachmentHelper helper = new AttachmentHelper(this);
        helper.downloadFile(layerId, primaryId, attachment.getAttachmentId(), this);
    }

    @Override
    public void attachmentDownloadCompleted(File file) {
        try {
            // Copying to filePath lets later opens load the text without a network call.
            FileUtils.copyFile(file, new File(filePath));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            attachmentsFailed(e.getMessage());
            // On a copy error attachmentsFailed has already closed the dialog, so this path
            // returns before the dismiss below.
            return;
        }

        progressDialog.dismiss();
        showAttachment();
    }

    /**
     * Shared by the API failure callback and the copy error path; both close the progress dialog
     * before showing the error.
     */
    public void attachmentsFailed(String errorMessage) {
        progressDialog.dismiss();
        GuiUtil.showError(this, errorMessage);
    }

    public void attachmentsDownloadProgress(double progress) {
        // Scales the fraction to the dialog's 0 to 10000 range, e.g. 0.25 becomes 2500; the update
        // is posted to the UI thread because the download callback runs elsewhere.
        final int p = (int)(progress*10000);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(p);
            }
        });
    }

    private void showAttachment() {
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            // Reads the whole file as one string using the platform default encoding.
            String text = IOUtils.toString(fileInputStream);
            fileInputStream.close();
            textField.setText(text);
        } catch (Exception e) {
            e.printStackTrace();
            GuiUtil.showError(this, e.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_text_attachment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            AttachmentHelper helper = new AttachmentHelper(this);
            // Deletion, including any confirmation, is left to AttachmentHelper.
            helper.promptDelete(attachment);
            return true;
        } else if (id == R.id.action_edit) {
            Session session = Session.getSession();
            // The mode is set on the shared session before the edit screen starts, so it is in
            // place when that screen runs.
            session.setEditMode("UPDATE");
            Intent intent = new Intent(this, EditTextAttachmentActivity.class);
            startActivity(intent);
        }

        // The edit branch also ends here after starting the editor.
        return super.onOptionsItemSelected(item);
    }
}
