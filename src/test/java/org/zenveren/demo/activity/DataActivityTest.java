package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;

import java.time.Duration;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class DataActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Null until the first openGrid or a test's own login. openGrid then reuses it instead of
     * logging in again.
     */
    private OpenLayersMapActivity map;
    /**
     * The intent the map started the grid with, used to hand the grid's result back to the map.
     */
    private Intent gridIntent;

    private DataActivity openGrid() {
        if (map == null) map = app.login();
        map.findViewById(R.id.data).performClick();
        gridIntent = AppDriver.nextStarted(map);
        DataActivity grid = AppDriver.start(DataActivity.class, gridIntent);
        // The grid is only usable once its first page is loaded.
        AppDriver.waitFor(() -> load(grid) != null);
        return grid;
    }

    /**
     * The latest page the WebView was given. It is null before any load.
     */
    private static ShadowWebView.LoadDataWithBaseURL load(DataActivity grid) {
        return shadowOf((WebView) grid.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
    }

    /** Does what the user does and returns the grid page that the app loads next. */
    private static String after(DataActivity grid, Runnable action) {
        ShadowWebView.LoadDataWithBaseURL before = load(grid);
        action.run();
        // Identity, not content, tells a fresh load apart, so even an identical page counts as
        // new.
        AppDriver.waitFor(() -> load(grid) != null && load(grid) != before);
        return load(grid).data;
    }

    private static String page(DataActivity grid) {
        return ((TextView) grid.findViewById(R.id.page_label)).getText().toString();
    }

    /** Opens a choice dialog from the button, picks the item and presses OK. */
    private static String choose(DataActivity grid, int button, int item) {
        return after(grid, () -> {
            grid.findViewById(button).performClick();
            // The choice dialog may appear only after its options have loaded, so the test waits
            // until it is showing.
            AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = dialog.getListView();
            list.performItemClick(list.getChildAt(item), item, item);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }

    private static void assertRows(String html, String... names) {
        int at = -1;
        for (String name : names) {
            // Each name is searched as a cell's text. indexOf gives -1 for a missing name, which
            // fails the check, since -1 is not greater than the starting -1.
            int next = html.indexOf(">" + name + "<");
            assertTrue(name + " in order", next > at);
            at = next;
        }
        // Splitting on "<tr id=" gives one piece more than the number of rows marked that way.
        // Four rows give 5 pieces, so exactly the named rows must be present.
        assertEquals(names.length, html.split("<tr id=").length - 1);
    }

    @Test
    public void showsTheActiveLayerAndTheChosenRowsInfoAndPlaceOnTheMap() {
        DataActivity grid = openGrid();
        assertEquals("Survey Points", grid.getTitle().toString());
        assertTrue(load(grid).data.contains("<th>Name</th>"));
        assertRows(load(grid).data, "Hydrant Church St", "Valve Church St", "Manhole Park St", "Streetlight Vermeulen St");
        assertEquals("Page 1 of 1", page(grid));
        assertFalse(grid.findViewById(R.id.next).isEnabled());
        assertFalse(grid.findViewById(R.id.info).isEnabled());

        WebView webView = grid.findViewById(R.id.webview);
        ((DataActivity.WebviewInterface) shadowOf(webView).getJavascriptInterface("Android")).rowSelected("3");
        AppDriver.waitFor(() -> grid.findViewById(R.id.info).isEnabled());
        grid.findViewById(R.id.info).performClick();
        Intent info = shadowOf(grid).getNextStartedActivity();
        assertEquals(FeatureInfoPagerActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Manhole Park St", Session.getSession().getSelectedGeoJsonFeatures().get(0).properties().get("name").getAsString());
        // Coming back from the info screen, even cancelled, reloads the grid with feature 3 marked
        // as the selected row.
        String back = after(grid, () -> shadowOf(grid).receiveResult(info, Activity.RESULT_CANCELED, null));
        assertTrue(back.contains("<tr id=\"selected\" class=\"selected\" data-feature-id=\"3\""));

        grid.findViewById(R.id.map).performClick();
        assertTrue(grid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        shadowOf(map).receiveResult(gridIntent, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
        // The map acts on the grid's result through posted work, so the looper runs a second ahead
        // before waiting for the zoom script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapPage.waitForScript("addVectorLayerAndZoom(");
    }

    @Test
    public void pagesThroughMoreRowsThanOnePageAndSearchesText() throws Exception {
        map = app.login();
        // The 22 new poles join 4 starting features, 26 rows in all. Page 2 holds only "Pole 22",
        // so a page takes 25 rows. Pole i lies at longitude 28.23 + i/1000, so Pole 1 sits at
        // 28.231.
        for (int i = 1; i <= 22; i++) addPoint("Pole " + i, 28.23 + i / 1000.0);
        DataActivity grid = openGrid();
        assertEquals("Page 1 of 2", page(grid));
        assertTrue(grid.findViewById(R.id.next).isEnabled());
        assertFalse(grid.findViewById(R.id.previous).isEnabled());

        String second = after(grid, () -> grid.findViewById(R.id.next).performClick());
        assertRows(second, "Pole 22");
        assertEquals("Page 2 of 2", page(grid));
        assertTrue(grid.findViewById(R.id.previous).isEnabled());
        assertFalse(grid.findViewById(R.id.next).isEnabled());
        assertTrue(after(grid, () -> grid.findViewById(R.id.previous).performClick()).contains(">Hydrant Church St<"));
        assertEquals("Page 1 of 2", page(grid));
        // on page 2, a new sort order or filter starts again from the first page
        after(grid, () -> grid.findViewById(R.id.next).performClick());
        choose(grid, R.id.sort, 0);
        assertEquals("Page 1 of 2", page(grid));
        after(grid, () -> grid.findViewById(R.id.next).performClick());
        choose(grid, R.id.filter, 0);
        assertEquals("Page 1 of 2", page(grid));

        // "church" finds "Church St", so the search ignores case. Both matches fit on one page.
        String found = after(grid, () -> search(grid, "church"));
        assertRows(found, "Hydrant Church St", "Valve Church St");
        assertEquals("Page 1 of 1", page(grid));
        after(grid, () -> search(grid, "nowhere"));
        // A search with no matches shows "No results" in place of the page count.
        assertEquals("No results", page(grid));
    }

    private static void search(DataActivity grid, String text) {
        grid.findViewById(R.id.search).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.filter)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sortsAndFiltersWithTheLayersIndexesAndFilters() {
        DataActivity grid = openGrid();
        // Sort index 2, "Newest survey", orders the rows by survey date, newest first, and becomes
        // the session's sort order.
        assertRows(choose(grid, R.id.sort, 2), "Streetlight Vermeulen St", "Valve Church St", "Hydrant Church St", "Manhole Park St");
        assertEquals("Newest survey", Session.getSession().getGridCurrentSortOrder().getIndexCaption());

        // Filter 1 drops "Manhole Park St" and keeps the current sort order.
        assertRows(choose(grid, R.id.filter, 1), "Streetlight Vermeulen St", "Valve Church St", "Hydrant Church St");
        assertRows(choose(grid, R.id.sort, 0), "Hydrant Church St", "Valve Church St", "Streetlight Vermeulen St");
        assertRows(choose(grid, R.id.filter, 0), "Hydrant Church St", "Valve Church St", "Manhole Park St", "Streetlight Vermeulen St");
        // Marks the first filter as the layer's default. Choosing it still lists all four rows.
        grid.getFilters().get(0).setFilterDefault(true);  // as a layer whose "Active only" is its default filter
        assertRows(choose(grid, R.id.filter, 0), "Hydrant Church St", "Valve Church St", "Manhole Park St", "Streetlight Vermeulen St");

        // back from the info screen with a feature to move: the grid closes and searches no more
        Session.getSession().setGridSelectedFeatureId("1");
        grid.findViewById(R.id.info).performClick();
        Intent info = shadowOf(grid).getNextStartedActivity();
        Session.getSession().setMoveMode("CURRENT");
        Dialog before = ShadowDialog.getLatestDialog();
        // With a move pending, an OK result from the info screen closes the grid. No new dialog
        // appears: the latest dialog is the same object as before.
        shadowOf(grid).receiveResult(info, Activity.RESULT_OK, null);
        assertTrue(grid.isFinishing());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedLoadsShowTheirErrorAndLeaveNoPageToGoTo() {
        map = app.login();
        Session.getSession().setGridSelectedFeatureId("3");
        for (String call : new String[]{"filters", "fields"}) {
            app.server.refused = "GET params/layer/810/" + call;
            DataActivity grid = AppDriver.start(DataActivity.class);
            AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith("Could not load " + call + " - "));
            app.server.refused = null;
            assertFalse(grid.findViewById(R.id.last).isEnabled());
            grid.findViewById(R.id.map).performClick();
            assertTrue(grid.isFinishing());
        }
    }

    /** Adds a placed point to layer 810 on the server, as another user of the service would. */
    private void addPoint(String name, double lon) throws Exception {
        String id = new String(app.send("POST", "/attributes/810/primaryid", "{\"properties\":{\"name\":\"" + name + "\"}}"),
                StandardCharsets.UTF_8).replaceAll("(?s).*\"primaryId\"\\s*:\\s*\"(\\d+)\".*", "$1");
        // GeoJSON lists longitude before latitude, so every pole lies at latitude -25.75.
        app.send("PUT", "/spatial/810/primaryid/" + id,
                "{\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + lon + ",-25.75]}}");
    }
}
