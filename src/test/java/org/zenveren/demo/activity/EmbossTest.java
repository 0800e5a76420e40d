/*
 * Robolectric tests that drive the photo editor end to end and then check the file the server
 * holds. Each test logs in through the AppDriver rule, selects feature 1, writes a dark JPEG into
 * the cache directory, opens EditImageAttachmentActivity on it, presses save and fetches the
 * stored attachment back. A label is detected by scanning the left half of a strip of rows for any
 * pixel whose red channel is above 200. The dark base colour has red 30, so only drawn text can
 * pass that test. Settings are switched on before the editor opens, and GPS fixes go through the
 * shadow LocationManager, followed by idling the main looper so the editor receives them.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** With embossing on, the photo that the user saves (and the server gets) carries the labels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmbossTest {
    /**
     * JUnit builds a new test instance, and so a new AppDriver, for each test method; it supplies
     * the login, the map helpers and the send calls to the server.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * The application context is used for the cache files, the editor intents and the
     * LocationManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Logs in and identifies feature 1 of layer 810 on the map, whose attachments the photos go to. */
    private void selectFeature1() {
        // The attachment paths below use layer 810 and feature 1, so this point must keep
        // identifying that feature.
        AppDriver.select(app.login(), -25.74803, 28.2291);
    }

    /** Hands the photo editor a dark photo, as the camera and the attachments screen do. */
    private EditImageAttachmentActivity takePhoto(File photo) throws Exception {
        // At 640x480, rows 400 to 480 are the bottom 80 rows and rows 0 to 80 are the top 80,
        // which are the strips that labelled scans.
        Bitmap dark = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.rgb(30, 50, 70));
        // The file has to be fully written and closed before the editor starts, because the intent
        // carries only its path.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            dark.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return AppDriver.start(EditImageAttachmentActivity.class, new Intent(context, EditImageAttachmentActivity.class)
                .putExtra(EditImageAttachmentActivity.EXTRA_FILE_PATH, photo.getPath()));
    }

    /** Saves and returns the photo file that the server now holds as that attachment of feature 1. */
    private byte[] saveAndFetch(EditImageAttachmentActivity editor, int attachmentId) throws Exception {
        // The server is only queried after the editor finishes, so the upload has completed. The
        // caller picks the attachment id: 3 for the first saved photo of a test and 4 for the
        // second.
        editor.findViewById(R.id.save).performClick();
        AppDriver.waitFor(editor::isFinishing);
        return app.send("GET", "/attachments/810/1/" + attachmentId + "/file", null);
    }

    /** Whether the photo has light (label) pixels in the given strip of rows. */
    private static boolean labelled(byte[] jpeg, int fromRow, int toRow) {
        // Only x from 0 to width/2 is checked, so for a 640-wide photo that is columns 0 to 319. A
        // label drawn on the right half would not count.
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        for (int y = fromRow; y < toRow; y++)
            for (int x = 0; x < photo.getWidth() / 2; x++)
                if (Color.red(photo.getPixel(x, y)) > 200) return true;
        return false;
    }

    @Test
    public void savesThePhotoEmbossedWithTheDate() throws Exception {
        // Location capture stays off and no fix is simulated, so only the date label is expected.
        AppDriver.turnOn(Settings.KEY_EMBOSS_PHOTO);
        selectFeature1();
        byte[] saved = saveAndFetch(takePhoto(new File(context.getCacheDir(), "photo.jpg")), 3);
        assertTrue("date label at the bottom left", labelled(saved, 400, 480));
        assertFalse("no location label without a fix", labelled(saved, 0, 80));
    }

    @Test
    public void embossesTheLocationOfTheFixAndLeavesThePhotoAloneWhenOff() throws Exception {
        selectFeature1();
        File photo = new File(context.getCacheDir(), "plain.jpg");
        EditImageAttachmentActivity editor = takePhoto(photo);
        // The bytes are read before saving so they can be compared with the upload. Equality shows
        // that with embossing off the editor sends the file unchanged.
        byte[] taken = Files.readAllBytes(photo.toPath());
        assertArrayEquals(taken, saveAndFetch(editor, 3));

        // Both settings change mid-test, and a new editor is opened afterwards so that it sees
        // them.
        AppDriver.turnOn(Settings.KEY_EMBOSS_PHOTO);
        AppDriver.turnOn(Settings.KEY_CAPTURE_IMAGE_LOCATION);
        LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the editor opens, and the fix is simulated once it is
        // open, so the fix reaches an editor that is already listening.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        editor = takePhoto(new File(context.getCacheDir(), "located.jpg"));
        Location fix = AppDriver.fix(-25.748, 28.229);
        // An accuracy of 4 m passes without a prompt, whereas the 40 m fix in the next test brings
        // up a Warning dialog on save.
        fix.setAccuracy(4);
        shadowOf(gps).simulateLocation(fix);
        // Runs the queued location callback on the main thread before save is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Attachment 3 already holds the plain photo, so this one is fetched as 4.
        byte[] saved = saveAndFetch(editor, 4);
        assertTrue("location label at the top left", labelled(saved, 0, 80));
    }

    @Test
    public void embossesAndAimsAPhotoKeptDespiteAPoorFixAndStopsTheGpsOnBack() throws Exception {
        AppDriver.turnOn(Settings.KEY_EMBOSS_PHOTO);
        AppDriver.turnOn(Settings.KEY_CAPTURE_IMAGE_LOCATION);
        selectFeature1();
        LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        EditImageAttachmentActivity editor = takePhoto(new File(context.getCacheDir(), "rough.jpg"));
        Location fix = AppDriver.fix(-25.749, 28.229); // 110 m south of feature 1
        // This fix is poor enough that save asks for confirmation, which the test answers below.
        fix.setAccuracy(40);
        shadowOf(gps).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.save).performClick();
        // The positive button keeps the photo despite the poor fix; without this click the editor
        // would not finish.
        AppDriver.dialog("Warning").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // continue anyway
        AppDriver.waitFor(editor::isFinishing);
        assertTrue("location label at the top left", labelled(app.send("GET", "/attachments/810/1/3/file", null), 0, 80));
        // The attachment's metadata is JSON. Its result.cameraPosition.angle must be 0 within 1
        // degree, which the test reads as facing north toward the feature.
        String info = new String(app.send("GET", "/attachments/810/1/3", null), StandardCharsets.UTF_8);
        assertEquals("faces north, to the feature", 0, new JsonParser().parse(info).getAsJsonObject().getAsJsonObject("result")
                .getAsJsonObject("cameraPosition").get("angle").getAsDouble(), 1);

        // A separate editor is built on a path that is never written, set up through resume, then
        // closed with back and torn down. Afterward, no location listener may remain registered.
        ActivityController<EditImageAttachmentActivity> left = Robolectric.buildActivity(EditImageAttachmentActivity.class,
                new Intent(context, EditImageAttachmentActivity.class).putExtra(EditImageAttachmentActivity.EXTRA_FILE_PATH, "none.jpg")).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        assertTrue("GPS stopped", shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }
}
