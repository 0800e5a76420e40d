/*
 * Creates or edits a plain-text attachment for the selected feature of the current active layer.
 * In UPDATE mode onCreate calls loadAttachment, which reads the attachment from a local cache file
 * or downloads it with a progress dialog, copies it to the cache path and fills the caption,
 * description and text fields. save checks the input, writes the text to a file (a new temp file
 * in CREATE mode, the cache path in UPDATE mode), builds the attachment metadata, and then either
 * queues it in the local database for batch upload or uploads it at once. filePath connects these
 * steps: it is the file loaded, the file written and the file deleted after a successful upload.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.filosganga.geogson.model.Feature;
import com.google.gson.JsonElement;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttachmentsApi;
import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.FeatureWithAttachments;
import io.swagger.client.model.AttachmentsCollectionUploaded;
import io.swagger.client.model.Layer;
import io.swagger.client.model.OKResponseAttachmentsAdd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;
import org.zenveren.demo.db.AttachmentEntry;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

public class EditTextAttachmentActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = EditTextAttachmentActivity.class.getCanonicalName();
	
	/**
	 * Set by loadAttachment; save reads the layer id from the session again on its own.
	 */
	private long layerId;
	private long primaryId;
	private EditText captionField;
	private EditText descriptionField;
	private Button saveButton;
	private EditText textField;
	private ProgressDialog progressDialog;
	/**
	 * Cache path in UPDATE mode and a new temp file in CREATE mode; save writes to it and
	 * addAttachmentCompleted deletes it.
	 */
	private String filePath;
	/**
	 * The attachment being edited; it is set only in UPDATE mode, and showAttachment reads its
	 * caption and description.
	 */
	private AttachmentsCollection attachment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text_attachment);
        AppUtil.initActivity(this);
        
        captionField = (EditText)findViewById(R.id.caption);
        descriptionField = (EditText)findViewById(R.id.description);
        textField = (EditText)findViewById(R.id.text);
        
        saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        
        captionField.requestFocus();
        
        // In CREATE mode nothing is loaded and the fields start empty.
        if (Session.getSession().getEditMode().equalsIgnoreCase("UPDATE")) {
        	loadAttachment();
        }
        
    }
    
    private void loadAttachment() {
		Session session = Session.getSession();
		Layer layer = session.getCurrentActiveLayer();
		layerId = layer.getLayerId();

		// The selected feature and attachment are looked up by the indexes held in the session.
		FeatureWithAttachments feature = (FeatureWithAttachments) session.getSelectedGeoJsonFeatures().get(session.getSelectedFeatureIndex());
		attachment = feature.getAttachments().get(session.getSelectedAttachmentIndex());
		String primaryId = getPrimaryId(feature, layer.getPrimaryField());
		
		// The cache path comes from the attachment id and header, so opening the same attachment
		// again loads it from disk without downloading.
		filePath = AppUtil.pathForAttachment(this, attachment.getAttachmentId(), attachment.getHeader());
		Log.d(getClass().getCanonicalName(), filePath);
		
		if (new File(filePath).exists()) {
			Log.d(getClass().getCanonicalName(), "Loading file from cache.");
			showAttachment();
			
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			// A null format hides the "current/max" numbers, leaving only the bar and the
			// percentage.
			progressDialog.setProgressNumberFormat(null);
			// The progress is scaled to 10000 steps; attachmentsDownloadProgress multiplies the
			// downloaded fraction by the same 10000.
			progressDialog.setMax(10000);
			progressDialog.setProgress(0);
			progressDialog.setMessage("Downloading...");
			progressDialog.show();
			
			try {
				AttachmentsApi attApi = new AttachmentsApi(AppUtil.getApiClient());
				
				ApiCallback<File> apiCallback = new ApiCallback<File>() {

					@Override
					public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
						attachmentsFailed(e.getMessage());
					}

					@Override
					public void onSuccess(File result, int statusCode,
							Map<String, List<String>> responseHeaders) {
						// attachmentsCompleted dismisses the dialog and sets text fields, so it
						// runs on the UI thread.
						runOnUiThread(() -> attachmentsCompleted(result));
					}
					
					@Override
					public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
						// Fraction of the download done; for example 5000 of 20000 bytes gives
						// 0.25.
						final double progress = (double) bytesRead / contentLength;
						attachmentsDownloadProgress(progress);
					}

					@Override
					public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
					}

				};
				
				// The file is requested by layer id, the feature's primary id value and the
				// attachment id.
				attApi.attributesAttachFilePrimaryIdSearchSingleAsync(layerId, primaryId, attachment.getAttachmentId(), apiCallback);
				
			} catch (ApiException e1) {
				Log.e(TAG, e1.getMessage(), e1);
				GuiUtil.showWarning(this, e1.getMessage());
			}
		}
	}
	
	private String getPrimaryId(Feature feature, String primaryField) {
		// Reads the feature property named by the layer's primary field as a string.
		return feature.properties().get(primaryField).getAsString();
	}

	public void attachmentsCompleted(File result) {
		try {
			// Copies the download into the cache path so later opens skip the network; if the copy
			// fails, attachmentsFailed dismisses the dialog and showAttachment is skipped.
			FileUtils.copyFile(result, new File(filePath));
		} catch (IOException e) {
			attachmentsFailed(e.getMessage());
			return;
		}
		progressDialog.dismiss();
		showAttachment();
	}
	
	public void attachmentsFailed(String error) {
		progressDialog.dismiss();
		GuiUtil.showError(this, error);
	}
	
	public void attachmentsDownloadProgress(double progress) {
		// 0.25 becomes 2500 out of the dialog's maximum of 10000; the update is posted to the UI
		// thread because the download callback runs on another thread.
		final int iProgress = (int) (progress * 10000);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setProgress(iProgress);
			}
		});
	}
	
	/**
	 * Caption and description come from the attachment metadata and the text from the cached file;
	 * a read failure is only printed, and the text field is left as it was.
	 */
	private void showAttachment() {
		captionField.setText(attachment.getCaption());
		descriptionField.setText(attachment.getDescription());
		
		try {
			FileInputStream fin = new FileInputStream(filePath);
			// IOUtils.toString(InputStream) decodes with the platform default charset.
			String text = IOUtils.toString(fin);
			fin.close();
			
			textField.setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_text_attachment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Runs on the UI thread from the save button or the menu item.
     */
    private void save() {
    	String caption = captionField.getText().toString().trim();
    	String description = descriptionField.getText().toString().trim();
    	String text = textField.getText().toString().trim();
    	
    	
    	// A blank caption defaults to "Text", and the field shows the value that will be sent.
    	if (caption.trim().length() == 0) {
    		captionField.setText("Text");
    		caption = "Text";
    	}
    	
    	// Only the text is required; the check uses trimmed text.
    	if (text.trim().length() == 0) {
    		GuiUtil.showWarning(this, "Please enter text.");
    		textField.requestFocus();
    		return;
    	}
    	
    	// CREATE writes to a new file; in UPDATE mode the cached file from loadAttachment is
    	// overwritten.
    	if (Session.getSession().getEditMode().equalsIgnoreCase("CREATE")) {
			try {
				filePath = createTextFile().getAbsolutePath();
			} catch (IOException e) {
				GuiUtil.showError(this, e.getMessage());
				return;
			}
		}
    	
    	try {
			// Append is false, so the file is replaced; the untrimmed text is written.
			FileWriter fw = new FileWriter(filePath, false);
	    	fw.write(textField.getText().toString());
	    	fw.flush();
	    	fw.close();
    	} catch (IOException e) {
    		GuiUtil.showError(this, e.getMessage());
    		return;
    	}
    	
    	AttachmentsCollection attachmentsCollection = new AttachmentsCollection();
		attachmentsCollection.setType(AttachmentsCollection.TypeEnum.TEXT);
		// Everything after the last dot, for example "txt" from a name ending in ".txt", and this
		// selects the header value.
		String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
		attachmentsCollection.setHeader(AppUtil.getHeaderForExtension(fileExtension));
		attachmentsCollection.setCaption(caption);
		// The description is set only when it is non-empty, so an empty description is left out of
		// the metadata.
		if (description.length() > 0) {
			attachmentsCollection.setDescription(description);
		}
		
		AttachmentsCollectionUploaded uploaded = new AttachmentsCollectionUploaded();
		uploaded.setDate(DateTime.now());
		attachmentsCollection.setUploaded(uploaded);

		final long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
		final String primaryId = AppUtil.getPrimaryIdForSelectedFeature();
		
		// The queued entry stores filePath, so the file has to stay on disk until the batch upload
		// runs.
		if (Settings.getSettings(this).isBatchUploadEnabled() || Session.getSession().isOfflineMode()) {
			// Queue the attachment to be uploaded later as part of a batch process.
			AttachmentEntry entry = new AttachmentEntry(layerId, primaryId, attachmentsCollection, filePath);
			AttachmentsDAO.insertEntry(this, entry);
			Toast.makeText(this, "Added to upload queue.", Toast.LENGTH_LONG).show();
			
			setResult(RESULT_OK);
			finish();
			
		} else {
			// Upload the attachment immediately.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = new ProgressDialog(EditTextAttachmentActivity.this);
					progressDialog.setTitle("Uploading");
					progressDialog.setMessage("Please wait...");
					progressDialog.show();
				}
			});
			
			try {
				AttachmentsApi api = new AttachmentsApi(AppUtil.getApiClient());
				ApiCallback<OKResponseAttachmentsAdd> apiCallback = new ApiCallback<OKResponseAttachmentsAdd>() {

					@Override
					public void onSuccess(OKResponseAttachmentsAdd result, int statusCode,
							Map<String, List<String>> responseHeaders) {
						runOnUiThread(() -> addAttachmentCompleted(result));
					}

					@Override
					public void onFailure(ApiException e, int statusCode,
							Map<String, List<String>> responseHeaders) {
						runOnUiThread(() -> addAttachmentFailed(e.getMessage()));
					}

					@Override
					public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
					}

					@Override
					public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
					}
				};
				
				// The metadata is sent as a JSON string alongside the file.
				api.attributesAttachAddAsync(layerId, primaryId, AppUtil.getGson().toJson(attachmentsCollection), new File(filePath), apiCallback);
				
			} catch (ApiException e1) {
				Log.e(TAG, e1.getMessage(), e1);
				progressDialog.dismiss();
				GuiUtil.showWarning(this, e1.getMessage());
			}
		}
    }
    
    private File createTextFile() throws IOException {
		// createTempFile adds a unique part after this prefix, so two files made in the same
		// second still get different names.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String textFileName = "OM_" + timeStamp + "_";
	    // mkdirs creates the public Pictures directory if it does not exist yet.
	    File storageDir = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES);
	    storageDir.mkdirs();
	    File textFile = File.createTempFile(
	        textFileName,   /* prefix */
	        ".txt",         /* suffix */
	        storageDir      /* directory */
	    );

	    return textFile;
	}
    
    /**
     * Reached on the UI thread after a direct upload. In UPDATE mode the deleted file is the cache
     * copy, so opening the attachment later downloads it again.
     */
    public void addAttachmentCompleted(OKResponseAttachmentsAdd result) {
		// filePath is absolute, so it is removed directly rather than through Context.deleteFile.
		new File(filePath).delete();
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog.dismiss();
			}

		});

		Toast.makeText(this, result.getApiResponse().getMessage(), Toast.LENGTH_SHORT).show();
		
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * The screen stays open with the entered text and the written file, so the user can save
	 * again.
	 */
	public void addAttachmentFailed(final String error) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog.dismiss();
			}
			
		});
		
		GuiUtil.showError(this, error);
	}

	/**
	 * The save button and the save menu item both lead to save.
	 */
	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			save();
			return;
		}
	}
}
