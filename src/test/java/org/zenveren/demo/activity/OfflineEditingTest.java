/*
 * Tests editing while offline. openOffline logs in with the offline box ticked on a prepared map
 * and waits for the page to finish loading. The page's selection is simulated with
 * offlineFeaturesSelected, fed with JSON read from the map's activelayer.geojsononly file. Each
 * create, edit, move or delete rewrites that file and queues a row in OfflineUpdatesDAO. At the
 * next online login, once the WiFi dialog is confirmed, the queued rows are sent and a "Success:
 * n, Failed: m" summary is shown. The results are then read from layer 810 on the test server.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.db.OfflineUpdateEntry;
import org.zenveren.demo.db.OfflineUpdatesDAO;

import java.io.File;
import java.io.FileReader;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class OfflineEditingTest {
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * The offline map's directory name under files/offline, set by openOffline; the file helpers
     * need openOffline to have run first.
     */
    private String guid;
    /**
     * The map activity opened offline, shared by the helpers below.
     */
    private OpenLayersMapActivity map;

    @Test
    public void editsOfflineAreKeptAndSentToTheServerAtTheNextOnlineLogin() throws Exception {
        openOffline();
        String created = create("Offline valve", -25.747, 28.233);
        select("1");
        AppDriver.popup(map, R.id.edit, R.id.action_feature_edit);
        FeatureEditActivity edit = AppDriver.start(FeatureEditActivity.class, AppDriver.nextStarted(map));
        ((EditText) FeatureEditActivityTest.at(edit, "Depth (m)", 1)).setText("");
        save(edit, "Hydrant Church Street");
        select("2");
        AppDriver.popup(map, R.id.edit, R.id.action_feature_move);
        AppDriver.tapTargetAt(map, -25.749, 28.231);
        select(created); // the new one, moved before it is sent
        AppDriver.popup(map, R.id.edit, R.id.action_feature_move);
        AppDriver.tapTargetAt(map, -25.746, 28.234);
        select("4");
        AppDriver.popup(map, R.id.edit, R.id.action_feature_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // Six rows are expected: the create queues two (AddFeature and EditGeometry), then one
        // each for the edit, the two moves and the delete.
        AppDriver.waitFor(() -> OfflineUpdatesDAO.getAllEntries(map).size() == 6);
        assertEquals("[AddFeature, EditGeometry, EditFeature, EditGeometry, EditGeometry, DELETE]", OfflineUpdatesDAO.getAllEntries(map)
                .stream().map(OfflineUpdateEntry::getUpdateType).collect(Collectors.toList()).toString());
        assertEquals("Hydrant Church Street", name(fileFeature("1")));
        // The move is already written to the file, in GeoJSON order with longitude first.
        assertEquals("Valve Church St [28.231,-25.749]", name(fileFeature("2")) + " " + xy(fileFeature("2")));
        MapPage.scripts.clear();
        MapPage.loaded(map.findViewById(R.id.webView1));
        MapPage.waitForScript("doneLoadingOfflineMap(");
        // After a reload the page is told about the offline changes again, and five such calls are
        // expected.
        assertEquals(5, MapPage.scripts.stream().filter(s -> s.startsWith("offlineFeatureChanged(")).count());

        Login2Activity login = AppDriver.start(Login2Activity.class);
        AppDriver.submitLogin(login, AppDriver.USER, AppDriver.PASSWORD);
        // An online login with rows queued first asks about WiFi, and confirming it starts the
        // sync.
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith("A WiFi network is not currently available."));
        press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith("Success: "));
        assertEquals("Success: 6, Failed: 0", AppDriver.dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.nextStarted(login);
        assertTrue(OfflineUpdatesDAO.getAllEntries(login).isEmpty());
        // The new feature reaches the server as gid 5, at the position of its later move.
        assertEquals("Offline valve [28.234,-25.746]", name(app.serverFeature(810, 5)) + " " + xy(app.serverFeature(810, 5)));
        assertEquals("Hydrant Church Street", name(app.serverFeature(810, 1)));
        assertTrue(app.serverFeature(810, 1).getAsJsonObject("properties").get("depth").isJsonNull());
        assertEquals("[28.231,-25.749]", xy(app.serverFeature(810, 2)));
        // The deleted feature is no longer on the server.
        assertNull(app.serverFeature(810, 4));
    }

    @Test
    public void anEmptyTapOfflineLeavesNothingToEditMoveOrDelete() throws Exception {
        openOffline();
        select("1");
        // An empty list from the page replaces the earlier selection, so all three edit actions
        // must be disabled.
        Session.getSession().getJavascriptInterface(map).offlineFeaturesSelected("[]");
        map.findViewById(R.id.edit).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int item : new int[]{R.id.action_feature_edit, R.id.action_feature_move, R.id.action_feature_delete}) {
            assertFalse(menu.findItem(item).isEnabled());
        }
    }

    @Test
    public void aFeatureCreatedAndDeletedOfflineIsNeverSent() throws Exception {
        openOffline();
        select(create("Short-lived", -25.747, 28.233));
        AppDriver.popup(map, R.id.edit, R.id.action_feature_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // The page is still told of the delete, but the queued add and its later delete cancel
        // out, so nothing is left to send.
        assertTrue(MapPage.scripts.stream().anyMatch(s -> s.startsWith("offlineFeatureChanged('DeleteFeature', ")));
        assertTrue(OfflineUpdatesDAO.getAllEntries(map).isEmpty());
        // The file is back to the fixture's four features.
        assertEquals(4, features().size());
    }

    @Test
    public void anEditOfAFeatureCreatedOfflineThatFailsIsKeptWithTheServersIdAndSentLater() throws Exception {
        openOffline();
        select(create("Offline valve", -25.747, 28.233));
        AppDriver.popup(map, R.id.edit, R.id.action_feature_edit);
        save(AppDriver.start(FeatureEditActivity.class, AppDriver.nextStarted(map)), "Offline valve 2");
        // The server refuses only attribute updates, so of the three queued rows the add and the
        // move succeed and the edit fails.
        app.server.refused = "PUT attributes"; // the edit fails, the add and the move go through
        assertEquals("Success: 2, Failed: 1", syncAtOnlineLogin());
        OfflineUpdateEntry left = OfflineUpdatesDAO.getAllEntries(map).get(0);
        // The row is read again by its row id, which shows the stored row now carries the server's
        // id 5 instead of the offline one.
        left = OfflineUpdatesDAO.getEntry(map, left.getRowId());
        assertEquals("EditFeature 810 5", left.getUpdateType() + " " + left.getLayerId() + " " + left.getPrimaryId());
        app.server.refused = null;
        // With the refusal lifted, the one row left is sent at the next login.
        assertEquals("Success: 1, Failed: 0", syncAtOnlineLogin());
        assertEquals("Offline valve 2", name(app.serverFeature(810, 5)));
    }

    private String syncAtOnlineLogin() {
        Login2Activity login = AppDriver.start(Login2Activity.class);
        AppDriver.submitLogin(login, AppDriver.USER, AppDriver.PASSWORD);
        // Confirming the WiFi dialog starts the sync, and the summary is read from the dialog
        // titled "Sync Completed".
        AppDriver.dialog("WiFi not available").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String summary = shadowOf(AppDriver.dialog("Sync Completed")).getMessage().toString();
        press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.nextStarted(login);
        return summary;
    }

    private void openOffline() {
        // readyMap provides a prepared offline map and gives its guid, which the file helpers use.
        guid = OfflineMapsActivityTest.readyMap();
        Login2Activity login = AppDriver.start(Login2Activity.class);
        ((CheckBox) login.findViewById(R.id.offline_mode)).setChecked(true);
        AppDriver.submitLogin(login, AppDriver.USER, AppDriver.PASSWORD);
        map = AppDriver.start(OpenLayersMapActivity.class, AppDriver.nextStarted(login));
        // The page's load is simulated, and the test waits until the app has sent the offline map
        // to it.
        MapPage.loaded(map.findViewById(R.id.webView1));
        MapPage.waitForScript("doneLoadingOfflineMap(");
    }

    /** New object at the target placed at the point, named in the form, saved. */
    /** Creates a feature offline and gives its id (the file's last feature). */
    private String create(String name, double lat, double lon) throws Exception {
        AppDriver.popup(map, R.id.edit, R.id.action_feature_new);
        AppDriver.tapTargetAt(map, lat, lon);
        Intent form = AppDriver.nextStarted(map);
        FeatureEditActivity edit = AppDriver.start(FeatureEditActivity.class, form);
        save(edit, name);
        // The form's result intent is handed back to the map, which then adds the new feature to
        // the file; its id is taken from the file's last feature.
        shadowOf(map).receiveResult(form, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        JsonArray features = features();
        return features.get(features.size() - 1).getAsJsonObject().get("id").getAsString();
    }

    private void save(FeatureEditActivity edit, String name) {
        ViewGroup form = edit.findViewById(R.id.form_layout);
        ((EditText) form.getChildAt(1)).setText(name); // the name: the template's first field, after its caption
        edit.findViewById(R.id.save).performClick();
        // Saving finishes the form, so the test waits for that before going on.
        AppDriver.waitFor(edit::isFinishing);
    }

    /** The page found the feature with this id where the user tapped. */
    private void select(String id) throws Exception {
        // The feature's JSON from the file is wrapped in an array, as the page would report it,
        // and the test waits until the session holds the selection.
        Session.getSession().getJavascriptInterface(map).offlineFeaturesSelected("[" + fileFeature(id) + "]");
        AppDriver.waitFor(() -> Session.getSession().getSelectedGeoJsonFeatures() != null);
    }

    private JsonArray features() throws Exception {
        // The file is parsed again on each call, so the result always reflects the latest offline
        // write.
        return new JsonParser().parse(new FileReader(new File(map.getFilesDir(), "offline/" + guid + "/activelayer.geojsononly")))
                .getAsJsonObject().getAsJsonArray("features");
    }

    private JsonObject fileFeature(String id) throws Exception {
        for (JsonElement f : features()) {
            if (id.equals(f.getAsJsonObject().get("id").getAsString())) return f.getAsJsonObject();
        }
        // An unknown id fails the test straight away.
        throw new AssertionError("no feature " + id);
    }

    private static String name(JsonObject feature) {
        return feature.getAsJsonObject("properties").get("name").getAsString();
    }

    private static String xy(JsonObject feature) {
        // The result is the coordinates array as text, longitude first, for example
        // [28.231,-25.749].
        return feature.getAsJsonObject("geometry").get("coordinates").toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The main looper is idled so that work posted by the click runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
