/*
 * Tests choosing the map's base layer. The helper picks a row from the layers menu's screen, which
 * finishes at once, and hands its result to the map. The map's evaluated scripts, kept by MapPage,
 * then show which layers it drew.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class BaseLayerActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    /** Chooses the base layer at the position from the map's layers menu and lets the map reload. */
    private static void chooseBaseLayer(OpenLayersMapActivity map, String caption, int position) {
        Intent intent = WorkspacesActivityTest.fromLayersMenu(map, R.id.action_base_layer);
        BaseLayerActivity screen = AppDriver.start(BaseLayerActivity.class, intent);
        ListView list = screen.getListView();
        // The adapter's items print their captions, so each position is checked against the
        // caption expected there.
        assertEquals(caption, list.getAdapter().getItem(position).toString());
        shadowOf(list).performItemClick(position);
        // A click on a row finishes the screen at once, with no separate button.
        assertTrue(screen.isFinishing());
        WorkspacesActivityTest.returnToMap(map, intent, shadowOf(screen).getResultCode());
    }

    @Test
    public void choosingNoneDrawsTheMapWithoutABaseLayerAndOsmBringsItBack() {
        OpenLayersMapActivity map = app.login();
        chooseBaseLayer(map, "None", 0);
        // The "None" choice is a layer whose id is -1.
        assertEquals(-1L, (long) Session.getSession().getCurrentBaseLayer().getLayerId());
        // Without a base layer no OSM script runs, yet the vector layer 810 is still added.
        assertFalse(MapPage.scripts.contains("addOSMLayer();"));
        assertTrue(MapPage.scripts.stream().anyMatch(s -> s.startsWith("addWMSLayerFiltered(810, ")));

        chooseBaseLayer(map, "Service base map", 1);
        // The service's own base map is layer 2, drawn with the same filtered WMS script as layer
        // 810.
        assertTrue(MapPage.scripts.stream().anyMatch(s -> s.startsWith("addWMSLayerFiltered(2, ")));

        chooseBaseLayer(map, "OpenStreetMap", 2);
        assertEquals("OpenStreetMap", Session.getSession().getCurrentBaseLayer().getLayerCaption());
        // MapPage keeps each script it sees, so this check also covers every script evaluated
        // since the first choice.
        assertTrue(MapPage.scripts.contains("addOSMLayer();"));
    }
}
