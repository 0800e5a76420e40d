/*
 * Tests of the search screen in its two modes, street address and erf, of its results screen, and
 * of how the map marks the chosen result. Robolectric does not deliver activity results by itself,
 * so pick() hands them along by hand: from the results screen to the search screen, then to the
 * map. The server behind the AppDriver rule answers the searches, and stopping it gives a
 * connection error. Missing fields are refused before any request is sent, in the order address,
 * city or township, then erf number.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class SearchActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Presses search and opens the results screen that the search starts. */
    private static SearchResultsActivity search(SearchActivity search) {
        search.findViewById(R.id.search_button).performClick();
        // The results screen is opened from the intent the search started.
        return AppDriver.start(SearchResultsActivity.class, AppDriver.nextStarted(search));
    }

    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
    }

    /** Presses search and waits for the message dialog with that title. */
    private static String messageAfterSearch(SearchActivity search, String title) {
        // Earlier dialogs are cleared, so one left from an earlier press is not read again.
        ShadowAlertDialog.reset();
        search.findViewById(R.id.search_button).performClick();
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(AppDriver.dialog(title)).getMessage());
    }

    /** Picks a result: the results screen, then the search screen, hand it back to the map. */
    private static void pick(OpenLayersMapActivity map, Intent searchIntent, SearchActivity search,
                             SearchResultsActivity results, int position) {
        ListView list = results.getListView();
        shadowOf(list).performItemClick(position);
        // Tapping a result finishes the results screen with its result.
        assertTrue(results.isFinishing());
        shadowOf(search).receiveResult(new Intent(search, SearchResultsActivity.class),
                shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        assertTrue(search.isFinishing());
        // The map receives the search screen's result as if it came back from searchIntent.
        shadowOf(map).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    @Test
    public void streetAddressSearchListsMatchesAndTheMapMarksThePick() {
        OpenLayersMapActivity map = app.loadedMap();
        AppDriver.popup(map, R.id.search, R.id.action_search_address);
        Intent searchIntent = AppDriver.nextStarted(map);
        SearchActivity search = AppDriver.start(SearchActivity.class, searchIntent);
        assertEquals(View.VISIBLE, search.findViewById(R.id.address_layout).getVisibility());
        // The address mode shows only the address fields.
        assertEquals(View.GONE, search.findViewById(R.id.erf_layout).getVisibility());

        // Partial lower-case text matches two addresses.
        type(search, R.id.address_field, "12 church");
        SearchResultsActivity results = search(search);
        ListView list = results.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("12 Church Street, Arcadia, Pretoria", row(list, 0));
        assertEquals("12A Church Street, Arcadia, Pretoria", row(list, 1));

        pick(map, searchIntent, search, results, 0);
        // Picking the first result zooms to 17, centres on it and places a result marker.
        assertTrue(MapPage.scripts.contains("setZoomLevel(17);"));
        assertTrue(MapPage.scripts.contains("zoomToPoint(-25.7482, 28.2291);"));
        assertTrue(MapPage.scripts.contains("showResultMarker(-25.7482, 28.2291);"));
        // The pick also counts as a selected feature, so navigate is enabled.
        assertTrue(map.findViewById(R.id.navigate).isEnabled());
    }

    @Test
    public void erfSearchFindsEveryPortionInTheCity() {
        OpenLayersMapActivity map = app.login();
        AppDriver.popup(map, R.id.search, R.id.action_search_erf);
        Intent searchIntent = AppDriver.nextStarted(map);
        SearchActivity search = AppDriver.start(SearchActivity.class, searchIntent);
        assertEquals(View.GONE, search.findViewById(R.id.address_layout).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.erf_layout).getVisibility());

        type(search, R.id.city_field, "Pretoria");
        type(search, R.id.erf_field, "1234");
        // The city, erf and portion fields are all filled in before searching.
        type(search, R.id.portion_field, "0");
        SearchResultsActivity results = search(search);
        ListView list = results.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The second result is the 12A address, which the pick below marks.
        assertEquals("12A Church Street, Arcadia, Pretoria", row(list, 1));

        pick(map, searchIntent, search, results, 1);
        // The 12A result is marked at its own point, slightly apart from the first test's pick.
        assertTrue(MapPage.scripts.contains("showResultMarker(-25.7483, 28.2293);"));
    }

    @Test
    public void missingFieldsAreRefusedAndUnknownPlacesFindNothing() {
        app.login();
        // The screen is started directly in street address mode through the "SearchType" extra.
        SearchActivity search = AppDriver.start(SearchActivity.class,
                new Intent().putExtra("SearchType", SearchActivity.SEARCH_TYPE_STREET_ADDRESS));
        // An empty address is refused with a warning before any request is sent.
        assertEquals("Please enter an address.", messageAfterSearch(search, "Warning"));
        type(search, R.id.address_field, "99 Nowhere Road");
        // An unknown address gives an empty results list, not a message.
        assertEquals(0, search(search).getListView().getAdapter().getCount());

        ((Spinner) search.findViewById(R.id.search_type)).setSelection(1);
        // The looper is run so the spinner's change to erf mode takes effect before the layouts
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.erf_layout).getVisibility());
        // The city is checked before the erf number.
        assertEquals("Please enter a city or township.", messageAfterSearch(search, "Warning"));
        type(search, R.id.city_field, "Centurion");
        assertEquals("Please enter erf no.", messageAfterSearch(search, "Warning"));
        type(search, R.id.erf_field, "1234");
        // With every field filled in, the request is sent, and the stopped server shows up as an
        // "Error" dialog.
        app.server.stop();
        assertTrue(messageAfterSearch(search, "Error").contains("Failed to connect"));
    }
}
