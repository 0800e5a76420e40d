/*
 * Robolectric tests for the screen that shows the current GPS reading. Fixes are pushed through
 * the shadow LocationManager, and the test polls the gps_info text until it matches. The provider
 * state is set before the screen starts and may change while it is open, and the text follows both
 * fixes and provider changes.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;

import java.time.Duration;

/**
 * One test opens the screen from the map's menu after logging in, and the other starts it directly
 * with GPS off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class GPSInfoActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * The shared LocationManager whose shadow provides provider state and fixes for both tests.
     */
    private final LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    /**
     * Wraps AppDriver.fix with an accuracy, which the screen shows as a number with one decimal
     * followed by m.
     */
    private static Location fix(double lat, double lon, float accuracy) {
        Location location = AppDriver.fix(lat, lon);
        location.setAccuracy(accuracy);
        return location;
    }

    private static String shown(GPSInfoActivity screen) {
        return ((TextView) screen.findViewById(R.id.gps_info)).getText().toString();
    }

    @Test
    public void showsEachFixAsItArrives() {
        // The provider is enabled before the screen opens, so it starts out waiting for a fix
        // rather than reporting GPS off.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        OpenLayersMapActivity map = app.login();
        shadowOf(map).clickMenuItem(R.id.action_gps_info);
        GPSInfoActivity screen = AppDriver.start(GPSInfoActivity.class, AppDriver.nextStarted(map));
        assertEquals("Waiting for a GPS fix...", shown(screen));

        shadowOf(gps).simulateLocation(fix(-25.748, 28.229, 4));
        // Coordinates are shown with six decimals, so -25.748 appears as -25.748000.
        AppDriver.waitFor(() -> shown(screen).startsWith("Latitude: -25.748000\nLongitude: 28.229000\nAccuracy: 4.0 m"));
        // Moves the main looper clock forward one second before the next fix. The next check shows
        // the new reading replacing the old one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(gps).simulateLocation(fix(-25.75, 28.2345, 12));
        AppDriver.waitFor(() -> shown(screen).startsWith("Latitude: -25.750000\nLongitude: 28.234500\nAccuracy: 12.0 m"));
    }

    @Test
    public void saysWhenGpsIsOffAndOffersToTurnItOn() {
        // With the provider off at start, the screen shows the off message and asks, in a dialog,
        // whether to turn GPS on.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GPSInfoActivity screen = AppDriver.start(GPSInfoActivity.class);
        assertEquals("GPS is turned off.", shown(screen));
        assertEquals("GPS is turned off. Do you want to turn it on?", AppDriver.dialogMessage());

        // Enabling the provider while the screen is open switches it back to waiting. A later fix
        // is then shown as usual.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppDriver.waitFor(() -> shown(screen).equals("Waiting for a GPS fix..."));
        shadowOf(gps).simulateLocation(fix(-25.7, 28.2, 3));
        AppDriver.waitFor(() -> shown(screen).startsWith("Latitude: -25.700000"));
    }
}
