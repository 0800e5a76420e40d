/*
 * Tests the screen that takes a typed latitude and longitude. A valid pair finishes the screen
 * with RESULT_OK. Passed back to the map, that result makes the map zoom to the point and mark it.
 * Invalid input sets an error on the field at fault, leaves the screen open and sets no result
 * intent.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class CoordinateActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    private static void type(Activity screen, String latitude, String longitude) {
        ((EditText) screen.findViewById(R.id.latitude)).setText(latitude);
        ((EditText) screen.findViewById(R.id.longitude)).setText(longitude);
    }

    @Test
    public void aTypedCoordinateIsZoomedToAndMarkedOnTheMap() {
        OpenLayersMapActivity map = app.loadedMap();
        // The search button opens a popup menu, and its coordinate item starts the screen.
        // AppDriver.nextStarted then returns that intent.
        AppDriver.popup(map, R.id.search, R.id.action_search_coordinate);
        Intent request = AppDriver.nextStarted(map);
        assertEquals(CoordinateActivity.class.getName(), request.getComponent().getClassName());

        CoordinateActivity screen = AppDriver.start(CoordinateActivity.class, request);
        // The spaces around both values are dropped, as the scripts below show the bare numbers.
        type(screen, " -25.7461", "28.1881 ");
        screen.findViewById(R.id.go).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The map reads the coordinate from the result intent. It zooms to level 17 at the point,
        // places the result marker and enables navigation to it.
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(MapPage.scripts.containsAll(Arrays.asList("setZoomLevel(17);",
                "zoomToPoint(-25.7461, 28.1881);", "showResultMarker(-25.7461, 28.1881);")));
        assertTrue(map.findViewById(R.id.navigate).isEnabled());
    }

    @Test
    public void emptyOrUnreadableValuesShowAnErrorAndReturnNothing() {
        CoordinateActivity screen = AppDriver.start(CoordinateActivity.class);
        EditText latitude = screen.findViewById(R.id.latitude);
        EditText longitude = screen.findViewById(R.id.longitude);

        // An empty latitude is required. The valid longitude gets no error.
        type(screen, "", "28.1881");
        screen.findViewById(R.id.go).performClick();
        assertEquals("This field is required", latitude.getError().toString());
        assertNull(longitude.getError());

        type(screen, "-25.7461", "east");
        // The keyboard's Go action on the longitude field checks the input just as the button
        // does. The error moves to the longitude alone.
        longitude.onEditorAction(EditorInfo.IME_ACTION_GO); // the keyboard's Go does the same
        assertNull(latitude.getError());
        assertEquals("Not a valid coordinate", longitude.getError().toString());

        // A latitude of -95 lies outside -90 to 90, so the value is read as a number but rejected.
        type(screen, "-95", "28.1881"); // beyond a pole
        screen.findViewById(R.id.go).performClick();
        assertEquals("Not a valid coordinate", latitude.getError().toString());

        // None of the three attempts finished the screen or set a result intent.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getResultIntent());
    }
}
