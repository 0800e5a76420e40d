/*
 * Shows a recorded video file, collects a caption and an optional description, and then either
 * queues the attachment locally or uploads it at once. onCreate reads the file path from the
 * intent and links the save button, the menu item and the description's editor action to
 * validateAndSave. The video is bound to the view on the first focus gain. save() builds the
 * attachment metadata and picks a path. With batch upload on or in offline mode it stores the
 * entry through AttachmentsDAO. Otherwise it starts an async upload behind a progress dialog, and
 * the callbacks return to the UI thread to finish or report the error.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttachmentsApi;
import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.AttachmentsCollectionUploaded;
import io.swagger.client.model.OKResponseAttachmentsAdd;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;
import org.zenveren.demo.db.AttachmentEntry;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

public class EditVideoAttachmentActivity extends Activity implements View.OnClickListener
{
	private EditText captionField;
	private EditText descriptionField;
	private VideoView videoView;
	/**
	 * Path from EXTRA_FILE_PATH, used in three ways: it is played in the view, its extension picks
	 * the upload header, and it is queued, uploaded or deleted after a successful upload.
	 */
	private String filePath;
	private ProgressDialog progressDialog;
	private Button saveButton;
	/**
	 * Set on the first window focus gain so the video is bound to the VideoView only once and not
	 * again on later focus changes.
	 */
	private boolean attachmentLoaded;

	public static final String EXTRA_FILE_PATH = "FILE_PATH";

	private final static String TAG = EditVideoAttachmentActivity.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_video_attachment);
		AppUtil.initActivity(this);

		// When the activity is recreated, the session comes back from the bundle under the same
		// "Session" key that onSaveInstanceState writes.
		if (savedInstanceState != null)
		{
			Session.restore((Session)savedInstanceState.getSerializable("Session"));
		}

		filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);

		captionField = (EditText)findViewById(R.id.caption);
		descriptionField = (EditText)findViewById(R.id.description);
		// Any editor action on the description field, such as the keyboard's done key, runs the
		// same save path as the button and the menu item; returning true consumes the action.
		descriptionField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				validateAndSave();
				return true;
			}
		});

		videoView = (VideoView)findViewById(R.id.video);

		saveButton = (Button)findViewById(R.id.save);
		saveButton.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Session session = Session.getSession();
		outState.putSerializable("Session", session);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (!attachmentLoaded)
		{
			attachmentLoaded = true;
			loadAttachment();
		}
	}

	private void loadAttachment()
	{
		videoView.setVideoPath(filePath);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.seekTo(1);
	}

	private void validateAndSave()
	{
		String caption = captionField.getText().toString().trim();
		// An empty or whitespace-only caption becomes "Video" and is written back into the field,
		// because save() reads the caption from the field again and takes no parameter.
		if (caption.length() == 0)
		{
			caption = "Video";
			captionField.setText(caption);
		}

		save();
	}

	private void save()
	{
		String caption = captionField.getText().toString().trim();
		String description = descriptionField.getText().toString().trim();

		AttachmentsCollection collection = new AttachmentsCollection();
		collection.setType(AttachmentsCollection.TypeEnum.VIDEO);

		// The extension is everything after the last dot, so "/sdcard/clip.mp4" gives "mp4"; with
		// no dot, lastIndexOf returns -1 and the whole path is used.
		String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
		String header = AppUtil.getHeaderForExtension(extension);

		collection.setHeader(header);
		collection.setCaption(caption);
		// An empty description is left unset instead of being sent as an empty string.
		if (description.length() > 0)
		{
			collection.setDescription(description);
		}

		AttachmentsCollectionUploaded uploaded = new AttachmentsCollectionUploaded();
		uploaded.setDate(DateTime.now());
		collection.setUploaded(uploaded);

		long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();

		String primaryId = AppUtil.getPrimaryIdForSelectedFeature();

		// For a queued upload, the metadata, the target layer, the feature and the file path are
		// stored, and the screen closes with RESULT_OK at once; the video file stays on disk.
		if ((Settings.getSettings(this).isBatchUploadEnabled()) || (Session.getSession().isOfflineMode()))
		{
			AttachmentEntry entry = new AttachmentEntry(layerId, primaryId, collection, filePath);

			AttachmentsDAO.insertEntry(this, entry);

			Toast.makeText(this, "Added to upload queue.", Toast.LENGTH_LONG).show();

			setResult(Activity.RESULT_OK);

			finish();
		}
		else
		{
			// The dialog stays up until addAttachmentCompleted, addAttachmentFailed or the catch
			// block below dismisses it.
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					progressDialog = new ProgressDialog(EditVideoAttachmentActivity.this);
					progressDialog.setTitle("Uploading");
					progressDialog.setMessage("Please wait...");
					progressDialog.show();
				}
			});

			try
			{
				AttachmentsApi api = new AttachmentsApi(AppUtil.getApiClient());
				AttachmentsCollection attachmentsCollection = new AttachmentsCollection();

				// The metadata travels as a Gson JSON string next to the file; the call returns at
				// once and the result comes through the callback.
				api.attributesAttachAddAsync(layerId, primaryId, AppUtil.getGson().toJson(collection), new File(filePath),
						new ApiCallback<OKResponseAttachmentsAdd>()
						{
							@Override
							public void onFailure(ApiException e, int statusCode, Map<String, List<String>> stringListMap)
							{
								// Both outcomes are sent to the UI thread because the handlers
								// touch dialogs, toasts and the activity result.
								runOnUiThread(() -> addAttachmentFailed(e.getMessage()));
							}

							@Override
							public void onSuccess(OKResponseAttachmentsAdd result, int statusCode, Map<String, List<String>> stringListMap)
							{
								runOnUiThread(() -> addAttachmentCompleted(result));
							}

							@Override
							public void onUploadProgress(long bytesWritten, long contentLength, boolean done)
							{
							}

							@Override
							public void onDownloadProgress(long bytesRead, long contentLength, boolean done)
							{
							}
						});
			} catch (ApiException e)
			{
				Log.e(TAG, e.getMessage(), e);
				progressDialog.dismiss();
				GuiUtil.showWarning(this, e.getMessage());
			}
		}
	}

	public void addAttachmentCompleted(OKResponseAttachmentsAdd result)
	{
		// The local file is deleted only after the server accepts the upload; queued entries keep
		// their file.
		AppUtil.deleteFile(filePath);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.dismiss();
			}
		});

		Toast.makeText(this, result.getApiResponse().getMessage(), Toast.LENGTH_SHORT).show();

		setResult(Activity.RESULT_OK);

		finish();
	}

	public void addAttachmentFailed(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.dismiss();
			}
		});

		// The screen stays open after a failure, so the user can change the fields and save again.
		GuiUtil.showError(this, message);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The options menu reuses the image attachment menu; its action_save item leads to
		// validateAndSave.
		getMenuInflater().inflate(R.menu.menu_edit_image_attachment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_save)
		{
			validateAndSave();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		if (v == saveButton)
		{
			validateAndSave();
		}
	}
}
