/*
 * Tests for switching workspaces from the map's layers popup. Picking a row in WorkspacesActivity
 * changes the session's active layer, edit template and template fields, shows a toast and
 * finishes. returnToMap then hands the result back to the map, checks that the web page reloads
 * and plays the page load, and MapPage.scripts records what the map runs. A second test checks the
 * order of the layer list and that a refused switch leaves both the screen and the workspace as
 * they were.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class WorkspacesActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    /** Presses the map's layers button and the given item of its popup menu; returns the started screen's intent. */
    static Intent fromLayersMenu(OpenLayersMapActivity map, int item) {
        AppDriver.popup(map, R.id.layers, item);
        return AppDriver.nextStarted(map);
    }

    /** Feeds the screen's result to the map, checks that the map loads its page again and plays the page's load. */
    static void returnToMap(OpenLayersMapActivity map, Intent intent, int resultCode) {
        WebView webView = map.findViewById(R.id.webView1);
        // The map loads its page again with a new WebViewClient, so keeping the old one lets the
        // test prove the reload.
        WebViewClient before = shadowOf(webView).getWebViewClient();
        // Cleared so the checks afterwards see only the scripts from this reload.
        MapPage.scripts.clear();
        shadowOf(map).receiveResult(intent, resultCode, null);
        assertNotSame("the map reloads", before, shadowOf(webView).getWebViewClient());
        MapPage.loaded(webView);
        // Returns once the reloaded page has run doneLoadingOnlineMap.
        MapPage.waitForScript("doneLoadingOnlineMap(");
    }

    @Test
    public void switchesToHousingProjectsAndReloadsTheMap() {
        OpenLayersMapActivity map = app.login();
        Intent intent = fromLayersMenu(map, R.id.action_workspace);
        WorkspacesActivity screen = AppDriver.start(WorkspacesActivity.class, intent);
        ListView list = screen.getListView();
        assertEquals("Housing Projects", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(android.R.id.text1)).getText().toString());
        // Row 0 is checked when the screen opens; Housing Projects is row 1.
        assertEquals(0, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(1);
        AppDriver.waitFor(screen::isFinishing);
        assertEquals("Switched to workspace: Housing Projects", ShadowToast.getTextOfLatestToast());
        Session session = Session.getSession();
        // The session now holds Housing's layer, its template and that template's fields.
        assertEquals(820L, (long) session.getCurrentActiveLayer().getLayerId());
        assertEquals(201L, (long) session.getCurrentEditTemplate().getEditTemplateId());
        assertEquals("address", session.getCurrentEditTemplateFields().get(0).getEditTemplateFieldField().getFieldName());

        // The map reloads even though the result is RESULT_CANCELED.
        returnToMap(map, intent, Activity.RESULT_CANCELED);
        assertEquals("Housing Projects - Housing", map.getTitle().toString());
        // After the reload the map adds the filtered WMS layer for 820 and none for 810.
        assertTrue(MapPage.scripts.stream().anyMatch(s -> s.startsWith("addWMSLayerFiltered(820, ")));
        assertFalse(MapPage.scripts.stream().anyMatch(s -> s.startsWith("addWMSLayerFiltered(810, ")));

        // Traffic's active layer has no default template: Housing's template does not stay on
        WorkspacesActivity traffic = AppDriver.start(WorkspacesActivity.class, fromLayersMenu(map, R.id.action_workspace));
        // Row 2 is the Traffic workspace named in the comment above.
        shadowOf(traffic.getListView()).performItemClick(2);
        AppDriver.waitFor(traffic::isFinishing);
        assertEquals(811L, (long) session.getCurrentActiveLayer().getLayerId());
        assertNull(session.getCurrentEditTemplate());
    }

    @Test
    public void layersAreOrderedUnderNoneAndARefusedSwitchKeepsTheWorkspace() throws Exception {
        OpenLayersMapActivity map = app.login();
        List<String> captions = new ArrayList<>();
        // The test expects "None" first and the rest in this fixed order.
        for (Layer layer : Session.getSession().getLayers()) {
            captions.add(layer.getLayerCaption());
        }
        assertEquals(Arrays.asList("None", "Survey Points", "Traffic Lights", "Speed Humps", "Wards",
                "Service base map", "OpenStreetMap"), captions);

        // After the restart the switch is refused, as the error dialog awaited below shows.
        app.restartServer();
        WorkspacesActivity screen = AppDriver.start(WorkspacesActivity.class, fromLayersMenu(map, R.id.action_workspace));
        shadowOf(screen.getListView()).performItemClick(1);
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith("Could not switch workspaces."));
        // On a refused switch the screen stays open and the current workspace is unchanged.
        assertFalse(screen.isFinishing());
        assertEquals("Field Survey", Session.getSession().getCurrentWorkspace().getWorkspaceName());
    }
}
