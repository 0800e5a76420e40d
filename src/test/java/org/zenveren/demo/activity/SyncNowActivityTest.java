/*
 * Tests for the attachment upload queue. With batch upload on, a saved attachment goes into
 * AttachmentsDAO instead of being sent. SyncNowActivity then uploads the queue and shows a "Upload
 * Completed" dialog that counts successes and failures. It drops entries that were sent, along
 * with their files, and keeps failed ones until the user discards them. The sync helper starts the
 * activity from whatever intent its caller last started and accepts the WiFi prompt. The second
 * test fills the queue directly through queue().
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Settings;
import org.zenveren.demo.db.AttachmentEntry;
import org.zenveren.demo.db.AttachmentsDAO;

import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.AttachmentsCollectionUploaded;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class SyncNowActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * This is the app's own context, so the DAO calls here see the same queue the activities use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the upload screen that the activity started and goes on over the mobile network. */
    static SyncNowActivity sync(Activity caller) {
        SyncNowActivity sync = AppDriver.start(SyncNowActivity.class, AppDriver.nextStarted(caller));
        // In these tests every upload first shows "WiFi not available"; pressing its positive
        // button lets the upload continue.
        AppDriver.dialog("WiFi not available").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return sync;
    }

    @Test
    public void uploadsAnAttachmentQueuedWithBatchUploadOn() {
        // This is turned on before the attachments screen opens, so saving queues the note; the
        // toast below confirms it.
        AppDriver.turnOn(Settings.KEY_BATCH_UPLOAD);
        AttachmentsActivity screen = AttachmentsActivityTest.openAttachments(app);
        Intent started = AttachmentsActivityTest.add(screen, "New Text");
        EditTextAttachmentActivity edit = AppDriver.start(EditTextAttachmentActivity.class, started);
        ((EditText) edit.findViewById(R.id.text)).setText("Hydrant leaks.");
        AttachmentsActivityTest.saved(screen, started, edit, 3);
        assertEquals("Added to upload queue.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AttachmentsDAO.getAllEntries(context).size());
        Menu menu = AppDriver.optionsMenu(screen);
        // With one entry queued, the Upload now item is both visible and enabled.
        assertTrue(menu.findItem(R.id.action_upload_now).isVisible() && menu.findItem(R.id.action_upload_now).isEnabled());

        shadowOf(screen).clickMenuItem(R.id.action_upload_now);
        SyncNowActivity sync = sync(screen);
        AlertDialog done = AppDriver.dialog("Upload Completed");
        assertEquals("Success: 1, Failed: 0", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once OK is pressed, the sync screen finishes, and the queue is then empty.
        AppDriver.waitFor(sync::isFinishing);
        assertFalse(AttachmentsDAO.hasAttachments(context));

        // The old adapter is kept so the wait below can tell when the list has been rebuilt after
        // the sync's RESULT_OK reaches the screen.
        ListAdapter queued = screen.getListView().getAdapter();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppDriver.waitFor(() -> screen.getListView().getAdapter() != queued);
        AttachmentsCollection uploaded = (AttachmentsCollection) screen.getListView().getAdapter().getItem(2);
        assertEquals(3L, (long) uploaded.getAttachmentId());
        // The listed caption is "Text", not the typed note.
        assertEquals("Text", uploaded.getCaption());
    }

    /**
     * Queues a text attachment whose file holds the caption, with an upload date of now. The file
     * is returned so callers can check that it is deleted once sent.
     */
    private File queue(String primaryId, String caption) throws Exception {
        File file = File.createTempFile("note", ".txt", context.getFilesDir());
        Files.write(file.toPath(), caption.getBytes());
        AttachmentsCollection attachment = new AttachmentsCollection();
        attachment.setType(AttachmentsCollection.TypeEnum.TEXT);
        attachment.setHeader("text/plain");
        attachment.setCaption(caption);
        attachment.setUploaded(new AttachmentsCollectionUploaded());
        attachment.getUploaded().setDate(DateTime.now());
        AttachmentsDAO.insertEntry(context, new AttachmentEntry(810, primaryId, attachment, file.getPath()));
        return file;
    }

    @Test
    public void keepsWhatFailsUntilDiscardedAndSaysWhenTheQueueIsEmpty() throws Exception {
        // The counts and the single entry left show that the server accepts id "1" and rejects
        // "99".
        File sent = queue("1", "Kept note");
        queue("99", "Orphan note");
        OpenLayersMapActivity map = app.login();
        // Logging in with a non-empty queue asks "Upload Attachments"; accepting it starts the
        // sync from the map.
        AppDriver.dialog("Upload Attachments").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sync(map);
        AlertDialog done = AppDriver.dialog("Upload Completed");
        assertEquals("Success: 1, Failed: 1", shadowOf(done).getMessage().toString());
        assertEquals("Upload failed for Orphan note", ShadowToast.getTextOfLatestToast());
        assertFalse(sent.exists());
        List<AttachmentEntry> left = AttachmentsDAO.getAllEntries(context);
        assertEquals(1, left.size());
        assertEquals("99", left.get(0).getPrimaryId());

        // The negative button leads to "Discard Failed Photos", and accepting that empties the
        // queue.
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.dialog("Discard Failed Photos").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> !AttachmentsDAO.hasAttachments(context));

        shadowOf(map).clickMenuItem(R.id.action_upload_now);
        // This goes without sync(), because with nothing queued the screen only shows a toast.
        AppDriver.start(SyncNowActivity.class, AppDriver.nextStarted(map));
        assertEquals("Queue is empty - Nothing to upload", ShadowToast.getTextOfLatestToast());
    }
}
