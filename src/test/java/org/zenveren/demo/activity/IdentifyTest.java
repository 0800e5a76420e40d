/*
 * Identify is tested by calling the page's mapClicked through the session's JavaScript interface,
 * as the page would. The app's answer is awaited in MapPage.scripts, and the tests then check the
 * session's selection, the highlight script and whether the info and attachments buttons are
 * enabled. The first test also follows the info button into the feature pager. There it checks the
 * pages and the field rows, then starts a move from the second page and watches the map zoom to
 * that feature.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.github.filosganga.geogson.model.Feature;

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

import java.util.List;

/** Identify: a tap on the map selects the active layer's closest features and the info pager shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class IdentifyTest {
    @Rule
    public AppDriver app = new AppDriver();

    /** The page reports a tap (latitude first) and the app's answer comes back. */
    private static void tap(OpenLayersMapActivity map, double latitude, double longitude) {
        // Old scripts are cleared first, so the wait below can only match the answer to this tap.
        MapPage.scripts.clear();
        Session.getSession().getJavascriptInterface(map).mapClicked(latitude, longitude);
        // The answer is either an addVectorLayer(...) highlight when something is hit, or
        // removeVectorLayer(); on a miss.
        AppDriver.waitFor(() -> MapPage.scripts.stream().anyMatch(
                s -> s.startsWith("addVectorLayer(") || s.equals("removeVectorLayer();")));
    }

    private static String fieldText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tapSelectsTheClosestFeaturesAndTheInfoPagerShowsTheirFields() {
        OpenLayersMapActivity map = app.loadedMap();
        // Before any selection the info button is disabled.
        assertFalse(map.findViewById(R.id.info).isEnabled());

        tap(map, -25.74803, 28.2291);
        List<Feature> selected = Session.getSession().getSelectedGeoJsonFeatures();
        // This point lies close to features 1 and 2, which come back in id order.
        assertEquals(2, selected.size());
        assertEquals("1", selected.get(0).id().get());
        assertEquals("2", selected.get(1).id().get());
        String highlight = MapPage.scripts.stream().filter(s -> s.startsWith("addVectorLayer(")).findFirst().get();
        assertTrue(highlight.contains("Hydrant Church St"));
        assertTrue(map.findViewById(R.id.info).isEnabled());

        map.findViewById(R.id.info).performClick();
        Intent infoIntent = AppDriver.nextStarted(map);
        FeatureInfoPagerActivity info = AppDriver.start(FeatureInfoPagerActivity.class, infoIntent);
        // The main looper is idled so that the pager's fragments are attached before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = info.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Feature 2", pager.getAdapter().getPageTitle(1).toString());
        // Fragment 0 is the first page, which holds feature 1.
        ListFragment page = (ListFragment) info.getSupportFragmentManager().getFragments().get(0);
        ListAdapter rows = page.getListAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, page.getListView());
            shown.append(fieldText(row, R.id.name)).append('=').append(fieldText(row, R.id.value)).append(';');
        }
        // Rows must follow the server's field order, so the check is on a prefix of the joined
        // name=value text.
        assertTrue("in the server's order: " + shown, shown.toString().startsWith(
                "Id=1;Name=Hydrant Church St;Condition=Good;Class code=A;Count=1;Depth (m)=1.2;"));

        // Move on the second page: back on the map, the target is put over the second feature
        pager.setCurrentItem(1);
        AppDriver.popup(info, R.id.move, R.id.action_move_current);
        // The info screen's result code is handed to the map, and that is what triggers the zoom
        // onto the feature from the current page.
        shadowOf(map).receiveResult(infoIntent, shadowOf(info).getResultCode(), null);
        // The zoom script takes latitude first and targets feature 2, not the tapped point.
        assertTrue(MapPage.scripts.contains("zoomToPoint(-25.7481, 28.2292);"));
    }

    @Test
    public void aTapFarFromEveryFeatureOrWithoutAnActiveLayerSelectsNothing() {
        // This test starts from a plain login instead of loadedMap; the first tap hits and enables
        // attachments.
        OpenLayersMapActivity map = app.login();
        tap(map, -25.74803, 28.2291);
        assertTrue(map.findViewById(R.id.attachments).isEnabled());

        tap(map, -25.8000, 28.3000);
        // A miss leaves the selection null rather than an empty list, and both buttons are
        // disabled again.
        assertNull(Session.getSession().getSelectedGeoJsonFeatures());
        assertTrue(MapPage.scripts.contains("removeVectorLayer();"));
        assertFalse(map.findViewById(R.id.info).isEnabled());
        assertFalse(map.findViewById(R.id.attachments).isEnabled());

        Session.getSession().setCurrentActiveLayer(null);
        MapPage.scripts.clear();
        // mapClicked is called directly instead of through tap, because without an active layer no
        // script answer comes back to wait for.
        Session.getSession().getJavascriptInterface(map).mapClicked(-25.74803, 28.2291);
        assertEquals("No Active Layer selected.", ShadowToast.getTextOfLatestToast());
        assertNull(Session.getSession().getSelectedGeoJsonFeatures());
    }
}
