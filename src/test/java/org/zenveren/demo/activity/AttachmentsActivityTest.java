package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.util.AppUtil;

import io.swagger.client.model.AttachmentsCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class AttachmentsActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    /** Logs in, taps the map beside feature 1 of layer 810 (alone within 100 m) and opens its attachments. */
    static AttachmentsActivity openAttachments(AppDriver app) {
        OpenLayersMapActivity map = app.loadedMap();
        // Calls the Java object the page's script calls on a tap. The attachments button turns on
        // only after the feature lookup for that point comes back, hence the wait.
        Session.getSession().getJavascriptInterface(map).mapClicked(-25.7478, 28.2282);
        AppDriver.waitFor(() -> map.findViewById(R.id.attachments).isEnabled());
        map.findViewById(R.id.attachments).performClick();
        AttachmentsActivity screen = AppDriver.start(AttachmentsActivity.class, AppDriver.nextStarted(map));
        // The adapter is set only once the attachment list has arrived from the server.
        AppDriver.waitFor(() -> screen.getListView().getAdapter() != null);
        return screen;
    }

    /**
     * Each caption is followed by ';'. Two captions give "Site note;Hydrant photo;", and an empty
     * list gives "".
     */
    static String captions(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(((AttachmentsCollection) list.getAdapter().getItem(i)).getCaption()).append(';');
        }
        return s.toString();
    }

    static <T extends Activity> T open(AttachmentsActivity screen, int position, Class<T> viewer) {
        ListView list = screen.getListView();
        // ListView.performItemClick runs the item listener with no row view and the position as
        // the id. The intent it starts must name the expected viewer class.
        list.performItemClick(null, position, position);
        Intent intent = AppDriver.nextStarted(screen);
        assertEquals(viewer.getName(), intent.getComponent().getClassName());
        return AppDriver.start(viewer, intent);
    }

    /** Chooses the kind in the screen's "Add attachment" menu; the intent that it starts. */
    static Intent add(AttachmentsActivity screen, String kind) {
        shadowOf(screen).clickMenuItem(R.id.action_attachment_add);
        // The chooser is the latest AlertDialog. Its items are compared to the kind with equals,
        // so only a string item that matches exactly is clicked.
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = chooser.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (kind.equals(items.getItemAtPosition(i))) shadowOf(chooser).clickOnItem(i);
        }
        return AppDriver.nextStarted(screen);
    }

    /** The saved attachment's screen has uploaded and finished; the list screen gets its result and refreshes. */
    static void saved(AttachmentsActivity screen, Intent started, Activity edit, int count) {
        edit.findViewById(R.id.save).performClick();
        AppDriver.waitFor(edit::isFinishing);
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
        // Saving uploads or queues the attachment and then reloads the list. The wait ends when
        // the adapter reaches the expected count: for example, 3 after one add to the two starting
        // rows.
        AppDriver.waitFor(() -> screen.getListView().getAdapter().getCount() == count);
    }

    /** A camera app that answers the action; the public folders lie in external storage, as on a device. */
    static void camera(AttachmentsActivity screen, String action) {
        // Points Robolectric's external storage at the parent of the public Pictures folder, so
        // files the app places there count as external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(action);
        // Android resolves an implicit startActivity intent only to filters that carry
        // CATEGORY_DEFAULT. Without it the fake camera would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // Declares that a camera is present, so the app offers capture at all.
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** Long-presses the row, chooses "Delete" in its popup menu and confirms. */
    private static void deleteRow(AttachmentsActivity screen, int position) {
        ListView list = screen.getListView();
        // Builds the row views, so getChildAt can return the row to long-press.
        shadowOf(list).populateItems();
        // Calls the long-click listener directly with that row. This opens the popup menu whose
        // Delete item is chosen next.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        AppDriver.clickPopupItem(R.id.action_attachment_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsOpensAndDeletesTheFeatureAttachments() {
        AttachmentsActivity screen = openAttachments(app);
        assertEquals("Site note;Hydrant photo;", captions(screen.getListView()));

        TextAttachmentActivity text = open(screen, 0, TextAttachmentActivity.class);
        TextView textField = text.findViewById(R.id.text);
        AppDriver.waitFor(() -> textField.getText().length() > 0);
        assertEquals("Kerb damaged on the north side of the hydrant.", textField.getText().toString());
        // Clears the cached download, so the editor opened next must fetch the text itself.
        AppUtil.clearAttachmentsCache(text); // the editor downloads the text again, as after a new login
        shadowOf(text).clickMenuItem(R.id.action_edit);
        EditTextAttachmentActivity edit = AppDriver.start(EditTextAttachmentActivity.class, AppDriver.nextStarted(text));
        TextView editField = edit.findViewById(R.id.text);
        AppDriver.waitFor(() -> editField.getText().length() > 0);
        assertEquals(textField.getText().toString(), editField.getText().toString());

        ImageAttachmentActivity photo = open(screen, 1, ImageAttachmentActivity.class);
        ImageView image = photo.findViewById(R.id.image);
        AppDriver.waitFor(() -> image.getDrawable() != null);
        assertEquals("Hydrant photo", ((TextView) photo.findViewById(R.id.caption)).getText().toString());

        shadowOf(photo).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(photo::isFinishing);
        // The list screen opened the viewer for a result. Passing RESULT_OK with that same intent
        // makes the list reload without the deleted photo.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppDriver.waitFor(() -> screen.getListView().getAdapter().getCount() == 1);
        assertEquals("Site note;", captions(screen.getListView()));
    }

    @Test
    public void addsAPhotoAndAVideoAtOnceQueuesARecordingAndOpensThem() throws Exception {
        // Every media source reports a 1000 ms duration, so the shadow player can prepare the new
        // video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AttachmentsActivity screen = openAttachments(app);
        camera(screen, MediaStore.ACTION_IMAGE_CAPTURE);
        camera(screen, MediaStore.ACTION_VIDEO_CAPTURE);

        // This button starts the camera straight away, without the chooser that add uses.
        screen.findViewById(R.id.add_image).performClick();
        Intent camera = AppDriver.nextStarted(screen);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera is expected to write to the EXTRA_OUTPUT uri. The test writes a 40×30 JPEG
        // into Pictures under that uri's file name, as a camera app would.
        String name = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        Intent started = AppDriver.nextStarted(screen);
        // Count 3: the two starting attachments plus the photo, which the final caption check
        // shows saved as "Photo".
        saved(screen, started, AppDriver.start(EditImageAttachmentActivity.class, started), 3);

        camera = add(screen, "New Video");
        // Any bytes make the output file exist. Playback details come from the media-info provider
        // above, not from the file.
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[]{0, 0, 0, 24});
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        started = AppDriver.nextStarted(screen);
        saved(screen, started, AppDriver.start(EditVideoAttachmentActivity.class, started), 4);

        // With batch upload on, the recording is queued instead of uploaded. It still appears as
        // the fifth row and opens from it.
        AppDriver.turnOn(Settings.KEY_BATCH_UPLOAD); // the recording is queued, and opens from its row
        started = add(screen, "New Audio");
        EditAudioAttachmentActivity recorder = AppDriver.start(EditAudioAttachmentActivity.class, started);
        recorder.findViewById(R.id.record).performClick();
        recorder.findViewById(R.id.stop).performClick();
        ((EditText) recorder.findViewById(R.id.caption)).setText("Pump noise");
        saved(screen, started, recorder, 5);
        assertEquals("Site note;Hydrant photo;Photo;Video;Pump noise;", captions(screen.getListView()));

        // Row 3 is the video. Its viewer is ready once the VideoView has a path.
        VideoAttachmentActivity video = open(screen, 3, VideoAttachmentActivity.class);
        AppDriver.waitFor(() -> shadowOf((VideoView) video.findViewById(R.id.video)).getVideoPath() != null);
        AudioAttachmentActivity audio = open(screen, 4, AudioAttachmentActivity.class);
        // Play is enabled only once the player has prepared the recording.
        AppDriver.waitFor(() -> audio.findViewById(R.id.play_pause).isEnabled());
    }

    @Test
    public void addsATextAttachmentAtOnceAndDeletesItFromItsPopupMenu() {
        AttachmentsActivity screen = openAttachments(app);
        Intent started = add(screen, "New Text");
        EditTextAttachmentActivity edit = AppDriver.start(EditTextAttachmentActivity.class, started);
        ((EditText) edit.findViewById(R.id.caption)).setText("Follow-up");
        ((EditText) edit.findViewById(R.id.text)).setText("Kerb repaired.");
        saved(screen, started, edit, 3);
        assertEquals("Site note;Hydrant photo;Follow-up;", captions(screen.getListView()));

        deleteRow(screen, 2);
        AppDriver.waitFor(() -> "Attachment deleted.".equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.waitFor(() -> screen.getListView().getAdapter().getCount() == 2);
    }

    @Test
    public void refusesAnEmptyTextAndQueuesWhatIsAddedOffline() {
        AttachmentsActivity screen = openAttachments(app);
        Intent started = add(screen, "New Text");
        EditTextAttachmentActivity edit = AppDriver.start(EditTextAttachmentActivity.class, started);
        edit.findViewById(R.id.save).performClick();
        assertEquals("Please enter text.", AppDriver.dialogMessage());
        assertFalse(edit.isFinishing());

        // Offline, saving queues the text in AttachmentsDAO. The list then shows only the queued
        // entry, hence a count of 1 and the default caption "Text".
        Session.getSession().setOfflineMode(true);
        ((EditText) edit.findViewById(R.id.text)).setText("No signal here.");
        saved(screen, started, edit, 1);
        assertEquals("Text;", captions(screen.getListView()));
        // The queued row keeps feature 1's primary id. Its attachment carries no camera position.
        assertEquals("1", AttachmentsDAO.getAllEntries(screen).get(0).getPrimaryId());
        assertNull("no camera position to sync", AttachmentsDAO.getAllEntries(screen).get(0).getAttachment().getCameraPosition());
        TextAttachmentActivity queued = open(screen, 0, TextAttachmentActivity.class);
        assertEquals("No signal here.", ((TextView) queued.findViewById(R.id.text)).getText().toString());

        // offline, deleting it removes the queued row
        deleteRow(screen, 0);
        // Deleting the queued row removes it from the DAO. The wait ends when no entries remain.
        AppDriver.waitFor(() -> AttachmentsDAO.getAllEntries(screen).isEmpty());
    }

    @Test
    public void recordsStopsReplaysPausesAndUploadsARecordingAtOnce() {
        // A 60-second duration keeps playback running while stop and pause are pressed. EMULATE
        // makes the shadow player react to calls made in a wrong state as a device would, instead
        // of throwing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        AttachmentsActivity screen = openAttachments(app);
        Intent started = add(screen, "New Audio");
        EditAudioAttachmentActivity recorder = AppDriver.start(EditAudioAttachmentActivity.class, started);
        // Saving before anything is recorded shows a message and keeps the screen open.
        shadowOf(recorder).clickMenuItem(R.id.action_save);
        assertEquals("Please record audio first.", AppDriver.dialogMessage());

        View stop = recorder.findViewById(R.id.stop), play = recorder.findViewById(R.id.play_pause);
        recorder.findViewById(R.id.record).performClick();
        stop.performClick();
        // Stopping the recording starts its playback, which turns the stop button back on.
        AppDriver.waitFor(stop::isEnabled); // the recording plays back
        stop.performClick(); // stops the playback
        // Runs the posted state changes, so stop reads as disabled once playback has ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stop.isEnabled());
        play.performClick(); // plays again, pauses and plays on
        AppDriver.waitFor(stop::isEnabled);
        // The first press pauses playback and the second plays on.
        play.performClick();
        play.performClick();
        saved(screen, started, recorder, 3);
        assertEquals("Site note;Hydrant photo;Audio;", captions(screen.getListView()));
    }
}
