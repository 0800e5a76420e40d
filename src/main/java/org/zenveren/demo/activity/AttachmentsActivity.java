/*
 * Lists the attachments of the feature selected in the session and lets the user view, capture,
 * add and delete them. In offline mode the list comes only from locally stored pending entries.
 * Online, it fetches the feature's server attachments and appends the local pending ones after
 * them. Each list build stores the same list object in both the feature and the adapter, so a
 * tapped row position indexes directly into feature.getAttachments(). Capture, edit and view
 * screens are started for a result, and onActivityResult routes each result code back into
 * processing or a refresh.
 */
package org.zenveren.demo.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.github.filosganga.geogson.model.Feature;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttachmentsApi;
import io.swagger.client.api.AttributesBasicApi;
import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.FeatureWithAttachments;
import io.swagger.client.model.AttachmentsCollection.TypeEnum;
import io.swagger.client.model.OKResponseAttributes;
import io.swagger.client.model.OKResponseAttributesDelete;
import io.swagger.client.model.OKResponseAttributesResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;
import org.zenveren.demo.db.AttachmentEntry;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

/**
 * Acts as its own click, long-click and button listener, so onClick tells the four add buttons
 * apart by view identity.
 */
public class AttachmentsActivity extends ListActivity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	private static String TAG = "org.zenveren.demo.activity.AttachmentsActivity";
	/**
	 * Request codes passed to startActivityForResult. They are only compared for equality in
	 * onActivityResult, so each must stay distinct; any code it does not test explicitly, such as
	 * REQUEST_VIEW or REQUEST_UPLOAD, falls through to a list refresh.
	 */
	private static final int REQUEST_IMAGE_NEW = 100;
	private static final int REQUEST_VIDEO_NEW = 600;
	private static final int REQUEST_TEXT_NEW = 300;
	private static final int REQUEST_AUDIO_NEW = 400;
	private static final int REQUEST_VIEW = 800;
	private static final int REQUEST_UPLOAD = 900;
	private static final int REQUEST_UPLOAD_NOW = 1000;
	/**
	 * Labels shown in the add dialog and matched back by string equality when an item is picked,
	 * so a label here is also its own dispatch key.
	 */
	private static final String SOURCE_TEXT_NEW = "New Text";
	private static final String SOURCE_AUDIO_NEW = "New Audio";
	private static final String SOURCE_IMAGE_NEW = "New Image";
	private static final String SOURCE_VIDEO_NEW = "New Video";
	private static final String STATE_CURRENT_PHOTO_PATH = "CurrentPhotoPath";
	private static final String STATE_CURRENT_VIDEO_PATH = "CurrentVideoPath";

	/**
	 * Absolute path of the file the camera app was told to write to. It is set before capture is
	 * launched and read only after the result returns, so it must survive activity recreation
	 * through the saved instance state.
	 */
	private String mCurrentPhotoPath;
	private String mCurrentVideoPath;
	/**
	 * Shared by delete, refresh and image processing; each show replaces the reference, so a later
	 * dismiss acts on the most recently shown dialog.
	 */
	private ProgressDialog progressDialog;
	private ImageButton addTextButton;
	private ImageButton addImageButton;
	private ImageButton addAudioButton;
	private ImageButton addVideoButton;

	/**
	 * Taken from the session in onCreate. Its attachment list is replaced on every refresh and is
	 * what onItemClick indexes into.
	 */
	private FeatureWithAttachments feature;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachments);
		AppUtil.initActivity(this);

		addImageButton = (ImageButton)findViewById(R.id.add_image);
		addVideoButton = (ImageButton)findViewById(R.id.add_video);
		addAudioButton = (ImageButton)findViewById(R.id.add_audio);
		addTextButton = (ImageButton)findViewById(R.id.add_text);
	
		addImageButton.setOnClickListener(this);
		addVideoButton.setOnClickListener(this);
		addAudioButton.setOnClickListener(this);
		addTextButton.setOnClickListener(this);

		Session session = Session.getSession();

		// All four buttons are hidden when the layer forbids attribute editing, but video, text
		// and audio are hidden again below regardless, so in practice only the image button
		// depends on this check.
		if (! session.getCurrentActiveLayer().getCanEditAttributes()) {
			addImageButton.setVisibility(View.GONE);
			addVideoButton.setVisibility(View.GONE);
			addAudioButton.setVisibility(View.GONE);
			addTextButton.setVisibility(View.GONE);
		}

	
		// Assumes the session already holds a selected feature list and a valid index into it, and
		// that the element is a FeatureWithAttachments, or the cast fails.
		this.feature = (FeatureWithAttachments) session.getSelectedGeoJsonFeatures().get(session.getSelectedFeatureIndex());

 

		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);

		// Shows cached local entries immediately when offline, or starts the asynchronous server
		// fetch when online.
		refreshAttachments();

        /* Video, audio and text buttons are always hidden */
        addVideoButton.setVisibility(View.GONE);
        addTextButton.setVisibility(View.GONE);
        addAudioButton.setVisibility(View.GONE);

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {

		/* Keep the absolute paths of the image and the video so they
		 * survive the activity being recreated. */

		outState.putString(STATE_CURRENT_PHOTO_PATH, this.mCurrentPhotoPath);
		outState.putString(STATE_CURRENT_VIDEO_PATH, this.mCurrentVideoPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restores the capture paths so that a camera result arriving after recreation still finds
		// its file.
		this.mCurrentPhotoPath = savedInstanceState.getString(STATE_CURRENT_PHOTO_PATH);
		this.mCurrentVideoPath = savedInstanceState.getString(STATE_CURRENT_VIDEO_PATH);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The launched viewer intents carry no extras, so the tapped index stored in the session
		// is the only selection handed on. It is valid because the adapter list and
		// feature.getAttachments() are the same list.
		Session.getSession().setSelectedAttachmentIndex(i);
		/* Start a different activity based on the type of attachment */
		AttachmentsCollection attachment = feature.getAttachments().get(i);

		// An attachment whose type matches none of the four checks launches nothing. Returning
		// with REQUEST_VIEW triggers a refresh in onActivityResult.
		if (attachment.getType() == TypeEnum.AUDIO) {
			Intent intent = new Intent(this, AudioAttachmentActivity.class);
			startActivityForResult(intent, REQUEST_VIEW);
		} else if (attachment.getType() == TypeEnum.IMAGE) {
			Intent intent = new Intent(this, ImageAttachmentActivity.class);
			startActivityForResult(intent, REQUEST_VIEW);
		}

		if (attachment.getType() == TypeEnum.VIDEO) {
			Intent intent = new Intent(this, VideoAttachmentActivity.class);
			startActivityForResult(intent, REQUEST_VIEW);
		}

		if (attachment.getType() == TypeEnum.TEXT) {
			Intent intent = new Intent(this, TextAttachmentActivity.class);
			startActivityForResult(intent, REQUEST_VIEW);
		}

	}


	@Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        Session session = Session.getSession();
		// The popup is offered only on editable layers. Returning true consumes the long press,
		// and returning false leaves it unhandled.
		if (session.getCurrentActiveLayer().getCanEditAttributes()) {
			PopupMenu popupMenu = new PopupMenu(this, view);
			MenuInflater menuInflater = popupMenu.getMenuInflater();
			Menu menu = popupMenu.getMenu();
            menuInflater.inflate(R.menu.menu_attachments_item_popup, menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_attachment_delete) {
                        // Reads the row through the adapter's overridden getItem, which returns
                        // the same object held at that position in the feature's list.
                        final AttachmentsCollection attachment = (AttachmentsCollection) adapterView.getItemAtPosition(position);
                        promptDelete(attachment);
                        return true;
                    }
                    return false;
                }
            });
            popupMenu.show();
            return true;
        }
        return false;
    }

	private void promptDelete(final AttachmentsCollection attachment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete Attachment");
		builder.setMessage("Are you sure you want to delete attachment '" + attachment.getCaption() + "'?");
		// Set up the buttons
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delete(attachment);
			}
		});
		builder.setNegativeButton("No", null);

		AlertDialog dialog = builder.show();
		GuiUtil.changeAlertDialogColors(dialog);

	}
	private void delete(final AttachmentsCollection attachment) {
		Session session = Session.getSession();
		if (! session.isOfflineMode()) {
			// Online deletion shows a progress dialog that is dismissed only by the completed or
			// failed callbacks.
			progressDialog = ProgressDialog.show(this, "Deleting Attachment", "Please wait...");

			try {
				AttachmentsApi api = new AttachmentsApi(AppUtil.getApiClient());
				long layerId = session.getCurrentActiveLayer().getLayerId();
				String primaryId = AppUtil.getPrimaryIdForSelectedFeature();
				long attachmentId = attachment.getAttachmentId();
				// The API client calls these callbacks off the main thread, so each one posts its
				// work through runOnUiThread before touching dialogs or views.
				api.attributesAttachPrimaryIdDeleteAsync(layerId, primaryId, attachmentId, new ApiCallback<OKResponseAttributesDelete>() {
					@Override
					public void onFailure(final ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								deleteAttachmentFailed(e.getMessage());
							}
						});

					}

					@Override
					public void onSuccess(final OKResponseAttributesDelete result, int statusCode, Map<String, List<String>> responseHeaders) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								deleteAttachmentCompleted(result);
							}
						});

					}

					@Override
					public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

					}

					@Override
					public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

					}
				});
			} catch (ApiException e) {
				// Covers a failure raised synchronously while building the request, as opposed to
				// the network failures reported through onFailure.
				Log.e(TAG, e.getMessage(), e);
				GuiUtil.showWarning(this, e.getMessage());
			}
		} else {
			// Offline, the attachment exists only as a local pending entry, so it is removed by
			// its row id and the list is rebuilt from the remaining entries.
			AttachmentsDAO.deleteEntry(this, attachment.getRowId());
			refreshAttachments();
		}

	}

	public void deleteAttachmentCompleted(OKResponseAttributesDelete result) {
		// Refreshing afterwards refetches the server list, so the removed attachment disappears
		// only once the server no longer returns it.
		progressDialog.dismiss();
		Toast.makeText(this, "Attachment deleted.", Toast.LENGTH_SHORT).show();

		refreshAttachments();
	}

	public void deleteAttachmentFailed(String message) {
		progressDialog.dismiss();
		GuiUtil.showError(this, message);
	}

	@Override
	public void onClick(View view) {
		if (view == addImageButton) {
			addImage();
		} else if (view == addVideoButton) {
			addVideo();
		} else if (view == addAudioButton) {
			addAudio();
		} else if (view == addTextButton) {
			addText();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.attachments, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem uploadMenuItem = menu.findItem(R.id.action_upload_now);
		Settings settings = Settings.getSettings(this);

		// The upload item is made visible only when batch upload is on and the session is online.
		// It is enabled only when local pending attachments exist; otherwise it keeps its inflated
		// state.
		if (settings.isBatchUploadEnabled() && ! Session.getSession().isOfflineMode()) {
			uploadMenuItem.setVisible(true);

			if (AttachmentsDAO.hasAttachments(this)) {
				uploadMenuItem.setEnabled(true);
			}
		}

		MenuItem addMenuItem = menu.findItem(R.id.action_attachment_add);
		Session session = Session.getSession();

		// This runs again after every activity result because onActivityResult calls
		// invalidateOptionsMenu.
		addMenuItem.setEnabled(session.getCurrentActiveLayer().getCanEditAttributes());


		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_attachment_add) {
			addAttachment();
			return true;
		} else if (id == R.id.action_upload_now) {
			uploadNow();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void uploadNow() {
		Intent intent = new Intent(this, SyncNowActivity.class);
		startActivityForResult(intent, REQUEST_UPLOAD_NOW);
	}

	/**
	 * Held in a field so the dialog's item listener can map the clicked index back to its label.
	 */
	private String[] sources;

	private void addAttachment() {

		List<String> sourceList = new ArrayList<>();

		// The image and video options appear only on devices reporting a camera. Without one the
		// array is {New Text, New Audio}, and which = 1 selects addAudio.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			sourceList.add(SOURCE_IMAGE_NEW);
		}
		sourceList.add(SOURCE_TEXT_NEW);
		sourceList.add(SOURCE_AUDIO_NEW);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			sourceList.add(SOURCE_VIDEO_NEW);
		}


		sources = new String[sourceList.size()];

		sourceList.toArray(sources);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Attach What?");
		builder.setItems(sources, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				String source = sources[which];

				if (source.equals(SOURCE_IMAGE_NEW)) {
					addImage();
				} else if (source.equals(SOURCE_TEXT_NEW)) {
					addText();
				} else if (source.equals(SOURCE_AUDIO_NEW)) {
					addAudio();
				} else if (source.equals(SOURCE_VIDEO_NEW)) {
					addVideo();
				}
			}
		});

		AlertDialog attachmentDialog = builder.create();
		attachmentDialog.show();
		GuiUtil.changeAlertDialogColors(attachmentDialog);

	}

	
	private void addImage() {
		dispatchTakePictureIntent();
	}
	private void addVideo() {
		dispatchTakeVideoIntent();
	}

	private void addAudio() {
		Intent intent = new Intent(this, EditAudioAttachmentActivity.class);
		startActivityForResult(intent, REQUEST_AUDIO_NEW);
	}

	private void addText() {
		// Marks the session so the text editor opens in create mode rather than editing an
		// existing entry.
		Session.getSession().setEditMode("CREATE");
		Intent intent = new Intent(this, EditTextAttachmentActivity.class);
		startActivityForResult(intent, REQUEST_TEXT_NEW);
	}


	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "OM_" + timeStamp + "_";
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
 
		// Creates the public pictures directory if it is absent. The result is ignored, so a
		// failure shows up only as an IOException from createTempFile.
		path.mkdirs();
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				path      /* directory */
		);

		return image;
	}

	private File createVideoFile() throws IOException {
		// Create a video file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String videoFileName = "OM_" + timeStamp + "_";
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
 
		path.mkdirs();
		File video = File.createTempFile(
				videoFileName,  /* prefix */
				".mp4",         /* suffix */
				path      /* directory */
		);

		return video;
	}

	private void dispatchTakePictureIntent() {
		// If no activity can handle the capture intent, nothing happens and no message is shown.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException e) {
				GuiUtil.showError(this, "Could not create file - " + e.getLocalizedMessage());
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// Stored before launch because the camera writes to EXTRA_OUTPUT and the result
				// intent does not carry the path.
				mCurrentPhotoPath = photoFile.getAbsolutePath();

				// The authority string must match the FileProvider declared for the app, or
				// getUriForFile throws IllegalArgumentException.
				Uri photoURI = FileProvider.getUriForFile(this,
							"org.zenveren.demo.fileprovider",
							photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, REQUEST_IMAGE_NEW);
			}
		}
	}



	private void dispatchTakeVideoIntent() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the video should go
			File videoFile = null;
			try {
				videoFile = createVideoFile();
			} catch (IOException e) {
				GuiUtil.showError(this, e.getLocalizedMessage());
			}
			// Continue only if the File was successfully created
			if (videoFile != null) {
				mCurrentVideoPath = videoFile.getAbsolutePath();

				
				// Unlike the photo path, the video target is passed as a plain file Uri rather
				// than through FileProvider.
				Uri videoURI = Uri.fromFile(videoFile);
				takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
				startActivityForResult(takeVideoIntent, REQUEST_VIDEO_NEW);
				
			}

			
		}


	}


	private void galleryAddPic() {
		// Asks the media scanner to index the file at mCurrentPhotoPath. That path must be
		// non-null here, because the File constructor rejects null.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}


	/**
	 * invalidateOptionsMenu runs first on every result so the upload item's enabled state is
	 * recomputed after pending attachments may have changed. A cancelled image or video capture
	 * falls into neither OK branch and does not refresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        /* Handle the various selections */


		invalidateOptionsMenu();

		if (requestCode == REQUEST_IMAGE_NEW) {
			if (resultCode == RESULT_OK) {

				// Already on the main thread here, so runOnUiThread runs this at once and the
				// dialog is shown before the worker thread starts.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog = ProgressDialog.show(AttachmentsActivity.this, "Processing", "Please wait...", true);
					}
				});



				// Decoding, scaling, rotating and re-encoding a full camera image is done off the
				// main thread. The result overwrites the captured file in place.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The steps are ordered: first downscale to the configured maximum
						// dimension, then correct orientation from the file's camera data, then
						// save over the same path.
						Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
						bitmap = GuiUtil.downscaleIfTooLarge(bitmap, Settings.getSettings(AttachmentsActivity.this).getMaxImageDimension());
						bitmap = GuiUtil.fixRotationForCameraImage(AttachmentsActivity.this, mCurrentPhotoPath, bitmap);
						GuiUtil.saveBitmapToJpeg(AttachmentsActivity.this, bitmap, mCurrentPhotoPath);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								Intent intent = new Intent(AttachmentsActivity.this, EditImageAttachmentActivity.class);
								intent.putExtra("FILE_PATH", mCurrentPhotoPath);
								// The editor receives the processed file path. Its REQUEST_UPLOAD
								// result reaches the fallback branch below and refreshes the list.
								startActivityForResult(intent, REQUEST_UPLOAD);
							}
						});

					}
				}).start();






			}
		} else if (requestCode == REQUEST_VIDEO_NEW) {
			// Video is passed to the editor unprocessed, straight from the path chosen before
			// capture.
			if (resultCode == RESULT_OK) {


				Intent intent = new Intent(this, EditVideoAttachmentActivity.class);
				intent.putExtra("FILE_PATH", mCurrentVideoPath);
				startActivityForResult(intent, REQUEST_UPLOAD);

			}
		} else {
			// Covers viewer, text, audio, upload and sync results alike: any such return rebuilds
			// the list.
			refreshAttachments();
		}

	}

	private void refreshAttachments() {
		Session session = Session.getSession();
		// Offline shows only local pending entries, and no progress dialog is involved.
		if (session.isOfflineMode()) {
			List<AttachmentsCollection> attachments = getPendingAttachments();
			feature.setAttachments(attachments);
			AttachmentAdapter attachmentAdapter = new AttachmentAdapter(this, attachments);
			getListView().setAdapter(attachmentAdapter);
		} else {
			// The dialog shown here is dismissed by featuresCompleted or featuresFailed.
			// refreshAttachments is also reached from onCreate and from the offline delete path.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog.show(AttachmentsActivity.this, null, "Please wait...", true);
				}
			});

			try {
				AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());
				long layerId = session.getCurrentActiveLayer().getLayerId();
				String primaryId = AppUtil.getPrimaryIdForSelectedFeature();
				// Searches the selected feature's attributes on the active layer. Results are
				// handed to featuresCompleted on the main thread.
				api.attributesPrimaryIdSearchAsync(layerId, primaryId, "yes", new ApiCallback<OKResponseAttributes>() {
					@Override
					public void onFailure(final ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								featuresFailed(e.getMessage());
							}
						});

					}

					@Override
					public void onSuccess(final OKResponseAttributes result, int statusCode, Map<String, List<String>> responseHeaders) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								featuresCompleted(result.getResult());
							}
						});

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
				GuiUtil.showWarning(this, e.getMessage());
			}
		}
	}

	private List<AttachmentsCollection> getPendingAttachments() {

		// Filters every stored pending entry down to those belonging to the selected feature,
		// comparing primary ids case-insensitively. Each entry's primary id must be non-null for
		// equalsIgnoreCase to be called on it.
		String primaryId = AppUtil.getPrimaryIdForSelectedFeature();

		List<AttachmentEntry> entries = AttachmentsDAO.getAllEntries(this);

		List<AttachmentsCollection> attachments = new ArrayList<>();
		for (AttachmentEntry attachmentEntry : entries) {
			if (attachmentEntry.getPrimaryId().equalsIgnoreCase(primaryId)) {
				attachments.add(attachmentEntry.getAttachment());
			}
		}

		return attachments;
	}


	public void featuresCompleted(OKResponseAttributesResult result)  {

		// Posted rather than called directly, so the dismissal runs after the current main-thread
		// task.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});

		try {
			// Uses only the first feature of the geometry result. An empty or missing result
			// throws, and the catch below reports it as a refresh failure.
			List<AttachmentsCollection> geomAttachments = ((FeatureWithAttachments) result.getGeomResult().getFeatures().get(0)).getAttachments();

			List<AttachmentsCollection> pendingAttachments = getPendingAttachments();

			// Server attachments come first and pending ones follow. For example, 2 server and 1
			// pending give rows 0 and 1 from the server and row 2 local, and that order is what
			// row positions index into.
			List<AttachmentsCollection> allAttachments = new ArrayList<AttachmentsCollection>();

			if (geomAttachments != null) {
				allAttachments.addAll(geomAttachments);
			}

			if (pendingAttachments != null) {
				allAttachments.addAll(pendingAttachments);
			}

			// The same list object goes to both the feature and the adapter, which keeps
			// onItemClick's index lookup aligned with the displayed rows.
			feature.setAttachments(allAttachments);

			AttachmentAdapter attachmentAdapter = new AttachmentAdapter(this, allAttachments);
			getListView().setAdapter(attachmentAdapter);

		} catch (Exception e) {
			GuiUtil.showError(this, "Could not refresh attachments. " + e.getLocalizedMessage());
		}


	}

	public void featuresFailed(String message) {
		progressDialog.dismiss(); 
		GuiUtil.showError(this, message);
	}

	/**
	 * Builds one row per attachment from an externally supplied list instead of ArrayAdapter's own
	 * storage.
	 */
	private class AttachmentAdapter extends ArrayAdapter<AttachmentsCollection> {
		private Context context;
		private List<AttachmentsCollection> attachments;

		/**
		 * The super constructor receives no data, so ArrayAdapter's internal list stays empty.
		 * getCount and getItem are therefore overridden to read from the stored list.
		 */
		public AttachmentAdapter(Context context, List<AttachmentsCollection> attachments) {
			super(context, R.layout.attachment_item);
			this.context = context;
			this.attachments = attachments;
		}

        @Override
        public int getCount() {
            return attachments.size();
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is offered, and inflates a new one only when
			// convertView is null.
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.attachment_item2, parent, false);
			}
			ImageView imageView = (ImageView)rowView.findViewById(R.id.icon);
			TextView firstLine = (TextView)rowView.findViewById(R.id.firstLine);
			TextView secondLine = (TextView)rowView.findViewById(R.id.secondLine);

			AttachmentsCollection attachment = attachments.get(position);
			firstLine.setText(attachment.getCaption());
			secondLine.setText(attachment.getDescription());

			// A null type leaves the icon view as it is. An unrecognised non-null type shows a
			// toast each time that row is bound.
			if (attachment.getType() != null) {
				if (attachment.getType() == TypeEnum.AUDIO) {
					imageView.setImageResource(R.drawable.audio);
				} else if (attachment.getType() == TypeEnum.VIDEO) {
					imageView.setImageResource(R.drawable.video);
				} else if (attachment.getType() == TypeEnum.IMAGE) {
					imageView.setImageResource(R.drawable.camera);
				} else if (attachment.getType() == TypeEnum.TEXT) {
					imageView.setImageResource(R.drawable.docs);
				} else {
					Toast.makeText(AttachmentsActivity.this, "Unknown file type " + attachment.getType(), Toast.LENGTH_SHORT).show();
				}
			}
			return rowView;
		}

		@Override
		public AttachmentsCollection getItem(int position) {
			return attachments.get(position);
		}
	}


}
