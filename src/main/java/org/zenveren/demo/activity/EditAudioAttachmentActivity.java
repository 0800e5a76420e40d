/*
 * Records microphone audio to a timestamped 3GPP file, plays it back for checking, and saves it as
 * an audio attachment of the currently selected feature with a caption and optional description.
 * The recorder field is non-null only while a recording runs, and stop() uses that to decide
 * whether to end recording or end playback. Ending a recording prepares a MediaPlayer
 * asynchronously, and onPrepared then starts playback on its own. save() either queues the
 * attachment in the local database or uploads it at once, and routes the upload callbacks back to
 * the UI thread to close the progress dialog and finish the activity.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttachmentsApi;
import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.AttachmentsCollectionUploaded;
import io.swagger.client.model.OKResponseAttachmentsAdd;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public class EditAudioAttachmentActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{

    /**
     * Log tag used when the upload call throws synchronously in save().
     */
    private static final String TAG = EditAudioAttachmentActivity.class.getCanonicalName();

    /**
     * Non-null from createRecorder() until stopRecording() releases it; stop() relies on this to
     * tell recording apart from playback.
     */
    private MediaRecorder recorder;
    private MediaPlayer player;
    private ImageButton recordButton;
    private ImageButton stopButton;
    private ImageButton playPauseButton;
    private Button saveButton;
    private EditText captionField;
    private EditText descriptionField;
    private long layerId;
    private long primaryId;
    private AttachmentsCollection attachment;
    private ProgressDialog progressDialog;
    /**
     * Absolute path of the latest recording file, null until the first recording is started;
     * save() refuses to run while it is null.
     */
    private String filePath;
    /**
     * Set when playback completes or is stopped, because the player is then stopped and must be
     * prepared again before it can play.
     */
    private boolean playerFinished;

    private static final int PLAY_IMAGE = R.drawable.play_selector;
    private static final int PAUSE_IMAGE = R.drawable.play_selector;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_audio_attachment);
        AppUtil.initActivity(this);

        // Restores the Session stored by onSaveInstanceState, so the active layer and selected
        // feature that save() reads survive recreation of the activity.
        if (savedInstanceState != null)
        {
            Session session = (Session) savedInstanceState.getSerializable("Session");
            Session.restore(session);
        }

        captionField = (EditText) findViewById(R.id.caption);
        descriptionField = (EditText) findViewById(R.id.description);
        // Any editor action on the description field, whatever its action id, triggers save().
        descriptionField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                save();
                return true;
            }
        });

        recordButton = (ImageButton) findViewById(R.id.record);
        recordButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        stopButton.setOnClickListener(this);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(this);

        // Only recording is possible at first; stop and play need an active recorder or a prepared
        // player.
        recordButton.setEnabled(true);
        stopButton.setEnabled(false);
        playPauseButton.setEnabled(false);

        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        // Enabled only once a recording has been stopped, though the menu item and the description
        // editor action still reach save() directly.
        saveButton.setEnabled(false);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putSerializable("Session", Session.getSession());
        super.onSaveInstanceState(outState);
    }


    /**
     * The MediaRecorder setters must run in this order (source, format, encoder, output file)
     * before prepare(); each call also creates a new file and replaces filePath.
     */
    private void createRecorder() throws IOException
    {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        File file = createAudioFile();
        filePath = file.getAbsolutePath();
        recorder.setOutputFile(filePath);
    }


    private File createAudioFile() throws IOException
    {
        // The file name becomes "OM_" plus the timestamp, random digits added by createTempFile
        // and ".3gpp", so two recordings within the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Recordings go to the shared public Pictures directory; the ".3gpp" suffix is what save()
        // later turns into the attachment header.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        File audioFile = File.createTempFile(
                "OM_" + timeStamp + "_",
                ".3gpp",
                storageDir
        );

        return audioFile;
    }


    @Override
    public void onClick(View view)
    {
        // Buttons are matched by identity; the record check stands apart from the following chain,
        // which handles the remaining three buttons.
        if (view == recordButton)
        {
            startRecording();
        }

        if (view == stopButton)
        {
            stop();
        }
        else if (view == playPauseButton)
        {
            playOrPause();
        }
        else if (view == saveButton)
        {
            save();
        }
    }


    private void startRecording()
    {
        // Buttons are switched only after start() succeeds, so an IOException from file creation
        // or prepare() leaves the previous button states and shows the error.
        try
        {
            createRecorder();
            recorder.prepare();
            recorder.start();
            recordButton.setEnabled(false);
            stopButton.setEnabled(true);
            playPauseButton.setEnabled(false);
        }
        catch (IOException e)
        {
            GuiUtil.showError(this, e.getLocalizedMessage());
        }
    }


    private void stopRecording()
    {
        // stop() finalises the file; release() and nulling the field make the next Stop press
        // count as a playback stop.
        recorder.stop();
        recorder.release();
        recorder = null;

        // Preparing right after recording means onPrepared starts playback of the new file
        // automatically.
        initPlayer();

        recordButton.setEnabled(true);
        stopButton.setEnabled(false);
        playPauseButton.setEnabled(true);
        saveButton.setEnabled(true);
    }


    private void initPlayer()
    {
        try
        {
            player = new MediaPlayer();
            player.setDataSource(filePath);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            // Preparation is asynchronous; onPrepared runs when the player is ready and starts it.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            GuiUtil.showError(this, e.getLocalizedMessage());
        }
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        player.start();
        stopButton.setEnabled(true);
        playPauseButton.setEnabled(true);
        playPauseButton.setImageResource(PAUSE_IMAGE);
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // player.stop() moves the MediaPlayer into its stopped state, where start() is not allowed
        // without preparing again; playOrPause() checks this flag for that reason.
        playerFinished = true;

        player.stop();
        stopButton.setEnabled(false);
        playPauseButton.setImageResource(PLAY_IMAGE);

    }


    private void stop()
    {
        // With no active recorder, Stop ends playback by reusing the completion handler.
        if (recorder != null)
        {
            stopRecording();
        }
        else
        {
            onCompletion(player);
        }
    }


    private void playOrPause()
    {
        // Three cases: playing pauses; finished re-prepares, and onPrepared restarts playback;
        // otherwise a paused player resumes.
        if (player.isPlaying())
        {
            player.pause();
            playPauseButton.setImageResource(PAUSE_IMAGE);
        }
        else if (playerFinished)
        {
            playerFinished = false;
            player.prepareAsync();
        }
        else
        {
            player.start();
            stopButton.setEnabled(true);
            playPauseButton.setImageResource(PLAY_IMAGE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_audio_attachment, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_save)
        {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the attachment from the form and the recorded file, then either queues it or uploads
     * it, depending on settings and offline mode.
     */
    private void save()
    {
        String caption = captionField.getText().toString().trim();
        String description = descriptionField.getText().toString().trim();

        if (filePath == null)
        {
            GuiUtil.showWarning(this, "Please record audio first.");
            return;
        }

        // An empty caption is replaced by "Audio", and the field shows the value that is saved.
        if (caption.trim().length() == 0)
        {
            String audioTitle = "Audio";
            caption = audioTitle;
            captionField.setText(audioTitle);
        }

        AttachmentsCollection att = new AttachmentsCollection();
        att.setType(AttachmentsCollection.TypeEnum.AUDIO);
        // Takes the text after the last dot, so a path ending in ".3gpp" yields "3gpp" for the
        // header lookup.
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        att.setHeader(AppUtil.getHeaderForExtension(extension));
        att.setCaption(caption);

        if (description.length() > 0)
        {
            att.setDescription(description);
        }

        AttachmentsCollectionUploaded uploaded = new AttachmentsCollectionUploaded();
        uploaded.setDate(DateTime.now());

        att.setUploaded(uploaded);

        // Layer and feature are read from Session at save time, not when the activity opened.
        final long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
        final String primaryId = AppUtil.getPrimaryIdForSelectedFeature();

        boolean batchUploadEnabled = Settings.getSettings(this).isBatchUploadEnabled();

        // In batch or offline mode the entry keeps the file path, and the recording stays on disk
        // for a later upload.
        if (batchUploadEnabled || Session.getSession().isOfflineMode())
        {
            AttachmentEntry entry = new AttachmentEntry(layerId, primaryId, att, filePath);

            AttachmentsDAO.insertEntry(this, entry);
            Toast.makeText(this, "Added to upload queue.", Toast.LENGTH_LONG).show();

            setResult(RESULT_OK);
            finish();
        }
        else
        {

            // Called from the UI thread, runOnUiThread runs this at once, so the dialog is showing
            // before the asynchronous request starts.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    progressDialog = new ProgressDialog(EditAudioAttachmentActivity.this);
                    progressDialog.setTitle("Uploading");
                    progressDialog.setMessage("Please wait...");
                    progressDialog.show();
                }
            });

            try
            {
                ApiCallback<OKResponseAttachmentsAdd> handler = new ApiCallback<OKResponseAttachmentsAdd>()
                {

                    @Override
                    public void onSuccess(OKResponseAttachmentsAdd result, int statusCode, Map<String, List<String>> responseHeaders)
                    {
                        // The callback may arrive off the UI thread, so the result handling is
                        // posted back to it.
                        runOnUiThread(() -> addAttachmentCompleted(result));
                    }


                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders)
                    {
                        runOnUiThread(() -> addAttachmentFailed(e.getMessage()));
                    }


                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done)
                    {
                    }


                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done)
                    {
                    }
                };

                AttachmentsApi apiInstance = new AttachmentsApi(AppUtil.getApiClient());

                apiInstance.attributesAttachAddAsync(layerId, primaryId, AppUtil.getGson().toJson(att), new File(filePath), handler);
            }
            catch (ApiException e)
            {
                // A synchronous failure closes the dialog shown above and keeps the activity open
                // so the user can save again.
                Log.e(TAG, e.getMessage(), e);
                progressDialog.dismiss();
                GuiUtil.showWarning(this, e.getMessage());
            }
        }
    }


    /**
     * The local recording is deleted only after a successful upload, and the server's message is
     * shown before the activity finishes with RESULT_OK.
     */
    public void addAttachmentCompleted(final OKResponseAttachmentsAdd response)
    {
        AppUtil.deleteFile(filePath);

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressDialog.dismiss();
            }
        });

        Toast.makeText(this, response.getApiResponse().getMessage(), Toast.LENGTH_SHORT).show();

        setResult(RESULT_OK);
        finish();
    }


    /**
     * Failure keeps both the file and the activity, so save() can be retried with the same
     * recording.
     */
    public void addAttachmentFailed(final String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressDialog.dismiss();
            }
        });

        GuiUtil.showError(this, message);
    }
}
