/*
 * Robolectric tests of logging in offline. In the first test, readyMap prepares and downloads
 * "Pretoria" through the real screens, logging in online with the password saved. The login screen
 * with offline mode ticked must then list that map, accept the saved credentials, and start the
 * map screen with the map's GUID. That screen draws the page from tiles and a GeoJSON file stored
 * under the app's files folder. The second test goes through the refusals in order: no ready map,
 * a wrong password, then an empty password after an online login that did not save it. Both tests
 * rely on the Session singleton and the offline map database keeping their state across the
 * activities started in one test.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.db.OfflineMapEntry;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class OfflineLoginTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void opensAPreparedMapOfflineWithTheSavedCredentials() throws Exception {
        // readyMap logs in online with "Save password" ticked, which is what lets the offline
        // login below check the password at all.
        String guid = OfflineMapsActivityTest.readyMap();
        Login2Activity login = AppDriver.start(Login2Activity.class);
        // The username field is filled in from that earlier online login.
        assertEquals(AppDriver.USER, ((EditText) login.findViewById(R.id.username)).getText().toString());
        ((CheckBox) login.findViewById(R.id.offline_mode)).setChecked(true);
        Spinner maps = login.findViewById(R.id.offline_maps);
        // The spinner only becomes visible once offline mode is ticked. The only map prepared,
        // "Pretoria", is selected by default.
        assertEquals(View.VISIBLE, maps.getVisibility());
        assertEquals("Pretoria", ((OfflineMapEntry) maps.getSelectedItem()).getName());

        // The username here is a literal rather than AppDriver.USER, and the login is still
        // accepted and starts the next screen.
        AppDriver.submitLogin(login, "Surveyor", AppDriver.PASSWORD);
        Intent next = AppDriver.nextStarted(login);
        // The chosen map reaches the map screen only through this extra, and the session is
        // switched to offline mode.
        assertEquals(guid, next.getStringExtra("OfflineMapGUID"));
        assertTrue(Session.getSession().isOfflineMode());
        OpenLayersMapActivity map = AppDriver.start(OpenLayersMapActivity.class, next);
        assertEquals("Field Survey - Survey Points", map.getTitle().toString());

        // Clearing the recorded scripts makes index 0 below the first script run after the page
        // reports it has loaded.
        MapPage.scripts.clear();
        MapPage.loaded(map.findViewById(R.id.webView1));
        MapPage.waitForScript("doneLoadingOfflineMap(");
        // The layer URLs join the content URI prefix to the absolute files-dir path. Parsing one
        // back with Uri.getPath therefore yields a real path on disk, which the file checks below
        // rely on.
        String folder = "content://onemap.tileprovider" + map.getFilesDir() + "/offline/" + guid;
        // The page is set up for zoom 17, the highest zoom the map was prepared with.
        assertEquals("initOfflineMap(17);", MapPage.scripts.get(0));
        assertTrue(MapPage.scripts.contains("addOfflineLayer('" + folder + "/tiles/tile_{z}_{y}_{x}.jpg', 17);"));
        assertTrue(MapPage.scripts.contains("addGeoJSONLayer('" + folder + "/activelayer.geojsononly');"));
        // This confirms that a tile named by the same z, y, x pattern the page uses was actually
        // extracted.
        assertTrue(new File(Uri.parse(folder + "/tiles/tile_17_75243_75816.jpg").getPath()).isFile());
        assertTrue(new File(Uri.parse(folder + "/activelayer.geojsononly").getPath()).isFile());
    }

    @Test
    public void refusesOfflineLoginWithoutAReadyMapOrWithOtherCredentials() {
        // preparedMap returns while the list is still polling the map's status, so the map is not
        // ready yet.
        ActivityController<OfflineMapsActivity> list = OfflineMapsActivityTest.preparedMap();
        // Pausing and stopping the list halts its status polling, so the map stays not ready while
        // the login is tried.
        list.pause().stop();
        Login2Activity login = AppDriver.start(Login2Activity.class);
        ((CheckBox) login.findViewById(R.id.offline_mode)).setChecked(true);
        // A map that is not ready is not offered, so the spinner is empty.
        assertEquals(0, ((Spinner) login.findViewById(R.id.offline_maps)).getCount());
        AppDriver.submitLogin(login, AppDriver.USER, AppDriver.PASSWORD);
        assertEquals("You did not select an Offline Map", ShadowToast.getTextOfLatestToast());

        // Restarting and resuming the list restarts the polling, and waitUntilReady runs it until
        // the map reads "Ready".
        OfflineMapsActivityTest.waitUntilReady(list.restart().resume().get());
        login = AppDriver.start(Login2Activity.class);
        ((CheckBox) login.findViewById(R.id.offline_mode)).setChecked(true);
        AppDriver.submitLogin(login, AppDriver.USER, "wrong");
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // After the refusal the submit button is enabled again and no activity was started.
        assertTrue(login.findViewById(R.id.submit_button).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());

        // after an online login that did not save the password, an empty one opens nothing offline
        Login2Activity online = AppDriver.start(Login2Activity.class);
        ((CheckBox) online.findViewById(R.id.save_password)).setChecked(false);
        AppDriver.submitLogin(online, AppDriver.USER, AppDriver.PASSWORD);
        // This confirms the online login went through before the offline attempt.
        AppDriver.nextStarted(online);
        login = AppDriver.start(Login2Activity.class);
        ((CheckBox) login.findViewById(R.id.offline_mode)).setChecked(true);
        AppDriver.submitLogin(login, AppDriver.USER, "");
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
