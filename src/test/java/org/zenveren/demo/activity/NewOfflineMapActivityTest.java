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
        assertEquals("Level 14  (1:16000)", ((TextView) screen.findViewById(R.id.min_zoom_level)).getText().toString());

        ((EditText) screen.findViewById(R.id.map_name)).setText(" Pretoria ");
        Spinner zoom = screen.findViewById(R.id.max_zoom_spinner);
        assertEquals("Level 18  (1:1000)", zoom.getSelectedItem().toString());
        zoom.setSelection(2);
        ((Spinner) screen.findViewById(R.id.quality_spinner)).setSelection(7);
        screen.findViewById(R.id.prepare).performClick();
        AppDriver.waitFor(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        OfflineMapEntry entry = OfflineMapsDAO.getAllEntries(screen).get(0);
        assertEquals("Pretoria", entry.getName());
        assertEquals(154, entry.getTileCount());
        assertEquals(17, entry.getMaxZoom());
        assertEquals(28.22, entry.getBoundsleft(), 1e-9);
        assertFalse(entry.isPrepared());
        assertTrue(entry.getSessionCurrentActiveLayer().contains("\"layerId\":810"));
    }

    @Test
    public void areaOfAWardAndRefusalsOfNoNameOrTooManyTiles() {
        OfflineMapsActivity list = OfflineMapsActivityTest.openOfflineMaps(OfflineMapsActivityTest.loginSavingPassword()).get();
        NewOfflineMapActivity screen = OfflineMapsActivityTest.openNewMap(list);
        Spinner zoom = screen.findViewById(R.id.max_zoom_spinner);

        screen.findViewById(R.id.prepare).performClick();
        assertEquals("Please provide a name for the offline map.", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.map_name)).setText("Everything");
        zoom.setSelection(5);
        screen.findViewById(R.id.prepare).performClick();
        AppDriver.waitFor(() -> AppDriver.dialogMessage().matches("You are about to generate \\d+ tiles\\. The maximum allowed is 6000\\..*"));
        assertTrue(OfflineMapsDAO.getAllEntries(screen).isEmpty());

        screen.findViewById(R.id.rad_map_area_select).performClick();
        assertEquals(813L, (long) ((Layer) ((Spinner) screen.findViewById(R.id.spn_area_layer)).getSelectedItem()).getLayerId());
        AutoCompleteTextView ward = screen.findViewById(R.id.ac_area_value);
        assertEquals(2, ward.getAdapter().getCount());
        ward.setText("Sunny");
        AppDriver.waitFor(() -> ward.getAdapter().getCount() == 1);
        assertEquals("Sunnyside", ward.getAdapter().getItem(0).toString());
        ListView suggestions = new ListView(screen);
        suggestions.setAdapter(ward.getAdapter());
        ward.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        zoom.setSelection(2);
        screen.findViewById(R.id.prepare).performClick();
        AppDriver.waitFor(screen::isFinishing);
        assertEquals(77, OfflineMapsDAO.getAllEntries(screen).get(0).getTileCount());
    }
}
