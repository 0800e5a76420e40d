/*
 * Finds the attachment to show from the session's selected feature and attachment indexes, works
 * out where its file lives, and either shows it at once or downloads it first. Subclasses supply
 * showAttachment and call loadAttachment from their onCreate after setting their layout. onCreate
 * here restores the session before a subclass's loadAttachment runs, so the indexes read are the
 * restored ones. The download path ends in attachmentDownloadCompleted, which copies the file to
 * filePath and then shows it.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.FeatureWithAttachments;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.helper.AttachmentHelper;
import org.zenveren.demo.util.AppUtil;

/**
 * The part that the photo, audio and video viewers share, as in TextAttachmentActivity: the session's
 * selected attachment of the selected feature, its caption and description, its file (from the cache or
 * downloaded into it) and the delete action.
 */
public abstract class AttachmentViewerActivity extends Activity implements AttachmentHelper.AttachmentDownloadListener {

    private static final String TAG = AttachmentViewerActivity.class.getCanonicalName();
    private ProgressDialog progressDialog;
    protected String filePath;
    private AttachmentsCollection attachment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.initActivity(this);

        if(savedInstanceState != null) {
            Session.restore((Session)savedInstanceState.getSerializable("Session"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key onCreate reads back.
        outState.putSerializable("Session", Session.getSession());
        super.onSaveInstanceState(outState);
    }

    /** Call after setContentView: shows caption and description, then the file once it is here. */
    protected void loadAttachment() {
        Session session = Session.getSession();
        // The cast holds because setSelectedGeoJsonFeatures wraps every selected feature as a
        // FeatureWithAttachments.
        FeatureWithAttachments feature = (FeatureWithAttachments) session.getSelectedGeoJsonFeatures().get(session.getSelectedFeatureIndex());
        attachment = feature.getAttachments().get(session.getSelectedAttachmentIndex());

        ((TextView) findViewById(R.id.caption)).setText(attachment.getCaption());
        ((TextView) findViewById(R.id.description)).setText(attachment.getDescription());

        // By default the file is the cache path built from the attachment's id and header.
        filePath = AppUtil.pathForAttachment(this, attachment.getAttachmentId(), attachment.getHeader());
        if (attachment.getRowId() != null) {
            // a queued attachment: its file is the one kept with its row
            filePath = AttachmentsDAO.getEntryByRowId(this, attachment.getRowId()).getFilePath();
        }
        if (new File(filePath).exists()) {
            Log.d(TAG, "Loading file from cache.");
            showAttachment();
        } else {
            // Indeterminate and cancelable; it is dismissed in attachmentDownloadCompleted.
            progressDialog = ProgressDialog.show(this, null, "Downloading...", true, true);
            AttachmentHelper helper = new AttachmentHelper(this);
            helper.downloadFile(session.getCurrentActiveLayer().getLayerId(), AppUtil.getPrimaryIdForSelectedFeature(),
                    attachment.getAttachmentId(), this);
        }
    }

    @Override
    public void attachmentDownloadCompleted(File file) {
        try {
            // The download arrives in its own file and is copied to filePath, so the next
            // loadAttachment for the same attachment finds it there and skips the download.
            FileUtils.copyFile(file, new File(filePath));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        progressDialog.dismiss();
        showAttachment();
    }

    /** Shows (or plays) the file at filePath. */
    protected abstract void showAttachment();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_attachment_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            AttachmentHelper helper = new AttachmentHelper(this);
            // Works on the attachment loadAttachment picked, so the menu relies on loadAttachment
            // having run.
            helper.promptDelete(attachment);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
