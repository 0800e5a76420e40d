/*
 * Tests the new offline map screen, reached through helpers from OfflineMapsActivityTest after a
 * login that saves the password. The area to store is either the map's current bounds or a value
 * picked from an area layer's features. Tiles are counted between the minimum zoom shown and the
 * chosen maximum zoom. A count above the limit is refused, and a successful prepare stores an
 * OfflineMapEntry that is not yet marked prepared, together with the session's active layer.
 * Refusals and server errors must leave the DAO empty and the screen open.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.swagger.client.model.Layer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.db.OfflineMapEntry;
import org.zenveren.demo.db.OfflineMapsDAO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class NewOfflineMapActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void preparesTheAreaShownOnTheMapAsAnOfflineMap() {
        OfflineMapsActivity list = OfflineMapsActivityTest.openOfflineMaps(OfflineMapsActivityTest.loginSavingPassword()).get();
        NewOfflineMapActivity screen = OfflineMapsActivityTest.openNewMap(list);
        // The minimum zoom is fixed by the map's current view and shown as text only.
        assertEquals("Level 14  (1:32000)", ((TextView) screen.findViewById(R.id.min_zoom_level)).getText().toString());

        ((EditText) screen.findViewById(R.id.map_name)).setText(" Pretoria ");
        Spinner zoom = screen.findViewById(R.id.max_zoom_spinner);
        assertEquals("Level 18  (1:2000)", zoom.getSelectedItem().toString());
        // Spinner index 2 is stored as maximum zoom 17.
        zoom.setSelection(2);
        ((Spinner) screen.findViewById(R.id.quality_spinner)).setSelection(7);
        screen.findViewById(R.id.prepare).performClick();
        AppDriver.waitFor(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        OfflineMapEntry entry = OfflineMapsDAO.getAllEntries(screen).get(0);
        assertEquals("Pretoria", entry.getName());
        // 154 tiles cover the map's current bounds from level 14 up to 17.
        assertEquals(154, entry.getTileCount());
        assertEquals(17, entry.getMaxZoom());
        assertEquals(28.22, entry.getBoundsLeft(), 1e-9);
        // The entry is saved before any tiles are fetched, so it is not yet prepared.
        assertFalse(entry.isPrepared());
        // The session's active layer is stored as JSON, which here holds layer 810.
        assertTrue(entry.getSessionCurrentActiveLayer().contains("\"layerId\":810"));
    }

    @Test
    public void areaOfAWardAndRefusalsOfNoNameOrTooManyTiles() {
        OfflineMapsActivity list = OfflineMapsActivityTest.openOfflineMaps(OfflineMapsActivityTest.loginSavingPassword()).get();
        NewOfflineMapActivity screen = OfflineMapsActivityTest.openNewMap(list);
        Spinner zoom = screen.findViewById(R.id.max_zoom_spinner);

        screen.findViewById(R.id.prepare).performClick();
        // A missing name is refused by a toast before any count is made.
        assertEquals("Please provide a name for the offline map.", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.map_name)).setText("Everything");
        // Index 5 gives a maximum zoom high enough to exceed the 6000-tile limit, so the refusal
        // dialog appears and nothing is saved.
        zoom.setSelection(5);
        screen.findViewById(R.id.prepare).performClick();
        AppDriver.waitFor(() -> AppDriver.dialogMessage().matches("You are about to generate \\d+ tiles\\. The maximum allowed is 6000\\..*"));
        assertTrue(OfflineMapsDAO.getAllEntries(screen).isEmpty());

        screen.findViewById(R.id.rad_map_area_select).performClick();
        // Choosing an area makes layer 813 the default area layer, with two values to pick from.
        assertEquals(813L, (long) ((Layer) ((Spinner) screen.findViewById(R.id.spn_area_layer)).getSelectedItem()).getLayerId());
        AutoCompleteTextView ward = screen.findViewById(R.id.ac_area_value);
        assertEquals(2, ward.getAdapter().getCount());
        ward.setText("Sunny");
        // Typing filters the suggestions asynchronously, so the test waits until only one is left.
        AppDriver.waitFor(() -> ward.getAdapter().getCount() == 1);
        assertEquals("Sunnyside", ward.getAdapter().getItem(0).toString());
        ListView suggestions = new ListView(screen);
        suggestions.setAdapter(ward.getAdapter());
        // The item listener is called directly, with a ListView carrying the dropdown's adapter,
        // as a tap in the suggestion list would call it.
        ward.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        zoom.setSelection(2);
        screen.findViewById(R.id.prepare).performClick();
        AppDriver.waitFor(screen::isFinishing);
        // At the same zoom index the ward's area gives 77 tiles, against 154 for the whole map
        // bounds.
        assertEquals(77, OfflineMapsDAO.getAllEntries(screen).get(0).getTileCount());
    }

    @Test
    public void anotherAreaLayerLoadsItsOwnValuesAndDropsTheChosenArea() {
        OfflineMapsActivity list = OfflineMapsActivityTest.openOfflineMaps(OfflineMapsActivityTest.loginSavingPassword()).get();
        NewOfflineMapActivity screen = OfflineMapsActivityTest.openNewMap(list);
        ((Spinner) screen.findViewById(R.id.max_zoom_spinner)).setSelection(2);
        ((EditText) screen.findViewById(R.id.map_name)).setText("Suburbs");
        screen.findViewById(R.id.rad_map_area_select).performClick();
        AutoCompleteTextView ward = screen.findViewById(R.id.ac_area_value);
        ListView suggestions = new ListView(screen);
        suggestions.setAdapter(ward.getAdapter());
        ward.getOnItemClickListener().onItemClick(suggestions, null, 1, 0); // Sunnyside
        ward.setText("Sunnyside");
        // the user picks the suburbs instead: their values are asked for (the layer's two fields give none to pick)
        Spinner areaLayer = screen.findViewById(R.id.spn_area_layer);
        areaLayer.setSelection(1);
        // The selection listener is invoked directly, so the change of layer is handled before the
        // wait.
        areaLayer.getOnItemSelectedListener().onItemSelected(areaLayer, null, 1, 1);
        // The new layer's values are fetched while the wait indicator is shown, so the test waits
        // until it is gone.
        AppDriver.waitFor(() -> !OfflineMapsActivityTest.waitShown());
        // The value picked for the previous layer is dropped and its text cleared.
        assertEquals("", ward.getText().toString());

        screen.findViewById(R.id.prepare).performClick();
        AppDriver.waitFor(screen::isFinishing);
        assertEquals(154, OfflineMapsDAO.getAllEntries(screen).get(0).getTileCount()); // the bounds: no area is chosen
    }

    @Test
    public void aRefusedCountOrPrepareShowsTheErrorAndSavesNothing() throws Exception {
        OfflineMapsActivity list = OfflineMapsActivityTest.openOfflineMaps(OfflineMapsActivityTest.loginSavingPassword()).get();
        NewOfflineMapActivity screen = OfflineMapsActivityTest.openNewMap(list);
        ((EditText) screen.findViewById(R.id.map_name)).setText("Pretoria");
        ((Spinner) screen.findViewById(R.id.max_zoom_spinner)).setSelection(2);
        Session.getSession().setCurrentEditTemplate(null); // the count goes straight on to the prepare
        screen.findViewById(R.id.prepare).performClick();
        // Calls are awaited here so that the count has finished before the server is restarted.
        OfflineMapsActivityTest.awaitCalls(); // the tiles are counted
        // After the restart the prepare request is answered 401 Unauthorized, which the dialog
        // reports with a prefix.
        app.restartServer();
        AppDriver.waitFor(() -> AppDriver.dialogMessage().equals("Could not prepare map - 401 Unauthorized"));

        // On the second try the count itself is refused, so the dialog shows the bare server
        // message.
        screen.findViewById(R.id.prepare).performClick();
        AppDriver.waitFor(() -> AppDriver.dialogMessage().equals("401 Unauthorized"));
        // After the error the wait indicator is hidden, the screen stays open and no entry is
        // stored.
        assertFalse(OfflineMapsActivityTest.waitShown());
        assertFalse(screen.isFinishing());
        assertTrue(OfflineMapsDAO.getAllEntries(screen).isEmpty());
    }
}
