/*
 * Tests of the offline maps list screen, plus the helpers that other test classes use to reach a
 * prepared or ready map. preparedMap chains the steps. loginSavingPassword logs in online,
 * openOfflineMaps sets the page's view and opens the list, and openNewMap opens the new map
 * screen. After "prepare", the list is resumed so it polls the map's status. waitUntilReady
 * advances the main looper until the first row reads "Ready". The state of each map is read from
 * the second text line of the first row through detail. The failure tests make the server behind
 * the AppDriver rule refuse or stop during the download.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.db.OfflineMapsDAO;
import org.zenveren.demo.util.AppUtil;

import java.io.File;
import java.io.FileReader;
import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class OfflineMapsActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void refreshesStatusThenDownloadsExtractsAndDeletesAMap() throws Exception {
        ActivityController<OfflineMapsActivity> list = preparedMap();
        OfflineMapsActivity screen = list.get();
        // The first status answer after preparing reports half the tiles, shown with the tile
        // count.
        AppDriver.waitFor(() -> detail(screen).endsWith(" - 50.0% (154 tiles)"));

        waitUntilReady(screen);
        assertTrue(detail(screen).endsWith(" - Ready (154 tiles)"));
        String guid = OfflineMapsDAO.getAllEntries(screen).get(0).getGuid();
        long rowId = OfflineMapsDAO.getAllEntries(screen).get(0).getRowId();
        // The entry is found both by GUID and by row id, and both give the same tile count.
        assertEquals(154, OfflineMapsDAO.getEntry(screen, guid).getTileCount());
        assertEquals(154, OfflineMapsDAO.getEntry(screen, rowId).getTileCount());
        // A ready map is unzipped into files/offline/<guid>, with one file per tile in "tiles".
        File folder = new File(screen.getFilesDir(), "offline/" + guid);
        assertEquals(154, new File(folder, "tiles").list().length);
        // The active layer's features are saved beside the tiles as one GeoJSON object whose
        // "features" array holds 4 items.
        JsonObject items = new JsonParser().parse(new FileReader(new File(folder, "activelayer.geojsononly"))).getAsJsonObject();
        assertEquals(4, items.getAsJsonArray("features").size());

        ListView rows = screen.getListView();
        // A row view is made through the adapter and handed straight to the long-click listener,
        // as a long press on row 0 would.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        AppDriver.clickPopupItem(R.id.action_offlinemap_delete);
        assertEquals("Are you sure you want to delete Pretoria?", AppDriver.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the delete and its toast complete before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pretoria deleted.", ShadowToast.getTextOfLatestToast());
        // Both the extracted folder and the downloaded zip beside it must be gone.
        assertFalse(folder.exists() || new File(folder.getPath() + ".zip").exists());
        assertTrue(OfflineMapsDAO.getAllEntries(screen).isEmpty());
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void aRefusedDownloadOrStatusShowsTheErrorAndEndsTheWait() throws Exception {
        // statusDone leaves the list with the status already at 100 % but the download not yet
        // sent.
        ActivityController<OfflineMapsActivity> list = statusDone();
        // Once the server restarts, the download call is answered with 401 Unauthorized, which the
        // dialog shows.
        app.restartServer();
        AppDriver.waitFor(() -> AppDriver.dialogMessage().equals("401 Unauthorized")); // the download is refused
        assertTrue(detail(list.get()).endsWith(" - Download failed"));
        // The "Please wait" progress dialog must be closed once the error shows.
        assertFalse(waitShown());

        // The first dialog is kept so the wait below can tell when a new one has appeared.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Restarting the list sends a new status call, which the restarted server refuses in the
        // same way.
        list.pause().stop().restart().resume(); // the status is refused
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals("401 Unauthorized", AppDriver.dialogMessage());
    }

    @Test
    public void aDownloadThatCannotReachTheServerShowsTheErrorAndEndsTheWait() throws Exception {
        ActivityController<OfflineMapsActivity> list = statusDone();
        // With the server stopped, the download cannot connect, and the dialog shows the client's
        // "Failed to connect" message.
        app.server.stop();
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith("Failed to connect"));
        assertTrue(detail(list.get()).endsWith(" - Download failed"));
        assertFalse(waitShown());
    }

    /** A prepared map whose status has answered 100 %; the list downloads it when the main thread next runs. */
    private static ActivityController<OfflineMapsActivity> statusDone() throws InterruptedException {
        ActivityController<OfflineMapsActivity> list = preparedMap();
        // The first status answer gives 50 %, so the second "Refreshing status" call is the one
        // answered at 100 %.
        AppDriver.waitFor(() -> detail(list.get()).endsWith(" - 50.0% (154 tiles)"));
        // Log lines are counted under the activity's canonical class name. runOneTask runs the
        // main thread one task at a time, so it stops right after that second call instead of
        // going on into the download.
        while (ShadowLog.getLogsForTag(OfflineMapsActivity.class.getCanonicalName()).stream()
                .filter(log -> log.msg.startsWith("Refreshing status")).count() < 2) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the next status call
        }
        awaitCalls();
        return list;
    }

    /** Waits, without running the main thread, until the app's server calls have answered. */
    static void awaitCalls() throws InterruptedException {
        while (AppUtil.getApiClient().getHttpClient().dispatcher().runningCallsCount() > 0) Thread.sleep(10);
    }

    /** A "Please wait" dialog shows. */
    static boolean waitShown() {
        // Every shown dialog is checked, not just the latest, because an alert may have opened on
        // top of the progress dialog.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Logs in online with "Save password" ticked (as the offline login later needs) and opens the map. */
    static OpenLayersMapActivity loginSavingPassword() {
        Login2Activity login = AppDriver.start(Login2Activity.class);
        ((CheckBox) login.findViewById(R.id.save_password)).setChecked(true);
        AppDriver.submitLogin(login, AppDriver.USER, AppDriver.PASSWORD);
        // The intent started by the login is opened as the map screen.
        return AppDriver.start(OpenLayersMapActivity.class, AppDriver.nextStarted(login));
    }

    /** The page shows wards 58 and 59 at zoom 15; the user opens "Offline maps" from the options menu. */
    static ActivityController<OfflineMapsActivity> openOfflineMaps(OpenLayersMapActivity map) {
        // The view is set on the JavaScript interface as the page would report it: zoom 15 around
        // -25.75, 28.235, in a box 0.03 wide and 0.02 high.
        OneMapJavascriptInterface page = Session.getSession().getJavascriptInterface(map);
        page.setCurrentZoomLevel(15);
        page.setCurrentLatitude(-25.75);
        page.setCurrentLongitude(28.235);
        page.setBoundsLeft(28.22);
        page.setBoundsRight(28.25);
        page.setBoundsTop(-25.74);
        page.setBoundsBottom(-25.76);
        // The menu item makes the activity ask the page to save its state. The test waits for that
        // script and reports completion itself, after which the list screen is started.
        shadowOf(map).clickMenuItem(R.id.action_offline_maps);
        MapPage.waitForScript("saveState(");
        page.notifySaveStateCompleted();
        // setup runs the list through create, start and resume. The controller is returned so
        // callers can pause and restart the list.
        return Robolectric.buildActivity(OfflineMapsActivity.class, AppDriver.nextStarted(map)).setup();
    }

    /** Presses "add" on the list and waits until the new map's screen has loaded the area layers. */
    static NewOfflineMapActivity openNewMap(OfflineMapsActivity list) {
        list.findViewById(R.id.add_map).performClick();
        NewOfflineMapActivity screen = AppDriver.start(NewOfflineMapActivity.class, AppDriver.nextStarted(list));
        // The area field only gets an adapter once the area layers have loaded, so this waits for
        // that.
        AppDriver.waitFor(() -> ((AutoCompleteTextView) screen.findViewById(R.id.ac_area_value)).getAdapter() != null);
        return screen;
    }

    /** Prepares "Pretoria" (zoom 14 to 17) and comes back to the list, which starts refreshing its status. */
    static ActivityController<OfflineMapsActivity> preparedMap() {
        ActivityController<OfflineMapsActivity> list = openOfflineMaps(loginSavingPassword());
        NewOfflineMapActivity screen = openNewMap(list.get());
        ((EditText) screen.findViewById(R.id.map_name)).setText("Pretoria");
        ((Spinner) screen.findViewById(R.id.max_zoom_spinner)).setSelection(2);
        // The list is paused and stopped while the new map screen works, as it would be in the
        // background.
        list.pause().stop();
        screen.findViewById(R.id.prepare).performClick();
        // The screen finishes itself once the prepare request has been handled.
        AppDriver.waitFor(screen::isFinishing);
        // Resuming the list starts its status polling.
        return list.restart().resume();
    }

    /** Runs the list's status refreshes (one every 2 s) until the map is downloaded and unzipped. */
    static void waitUntilReady(OfflineMapsActivity list) {
        AppDriver.waitFor(() -> {
            // Each check advances 500 ms of looper time, so four checks pass one 2 s refresh.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return detail(list).contains("Ready");
        });
    }

    /** A ready offline map "Pretoria", prepared and downloaded through the screens; its GUID. */
    static String readyMap() {
        ActivityController<OfflineMapsActivity> list = preparedMap();
        waitUntilReady(list.get());
        // Only one map was prepared, so the first entry is it.
        return OfflineMapsDAO.getAllEntries(list.get()).get(0).getGuid();
    }

    private static String detail(OfflineMapsActivity list) {
        ListView rows = list.getListView();
        // An empty list gives "", so the endsWith and contains checks in waitFor simply fail
        // instead of throwing.
        if (rows.getAdapter().getCount() == 0) return "";
        View row = rows.getAdapter().getView(0, null, rows);
        // text2 is the second line of the row, which carries the status and tile count.
        return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
    }
}
