/*
 * Tests that follow-me on the map posts GPS fixes as track points to the test server, but only
 * while location logging is on and the interval has passed. Each test enables the GPS provider
 * first. logEvery writes the logging preferences directly. fix moves the main looper's clock
 * forward one second, injects a location with fixed accuracy, altitude, speed, bearing and time,
 * and then runs the posted callbacks.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;

import java.time.Duration;

/** The map screen's follow-me logs the user's location to the server when the setting is on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class TrackingTest {
    @Rule
    public AppDriver app = new AppDriver();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Its shadow lets the tests enable the provider and inject fixes.
     */
    private final LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void gpsOn() {
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void logEvery(String seconds) {
        // The interval is stored as a string, as the settings dialog saves it. commit writes at
        // once, so the next fix already sees the values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Settings.KEY_LOG_LOCATION, true)
                .putString(Settings.KEY_LOG_LOCATION_INTERVAL, seconds).commit();
    }

    /** The GPS reports a fix a second after the last one. */
    private void fix(double lat, double lon) {
        // Each fix lands one second later on the looper clock than the one before it; with an
        // interval of "0" that is enough for the fix to be due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = AppDriver.fix(lat, lon);
        location.setAccuracy(5);
        location.setAltitude(1340);
        location.setSpeed(1.5f);
        location.setBearing(90);
        // A fixed time lets the posted "time" be compared exactly.
        location.setTime(1700000000000L);
        shadowOf(gps).simulateLocation(location);
        // Runs the location callbacks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void followMe() {
        app.login().findViewById(R.id.follow_me).performClick();
    }

    @Test
    public void followMePostsTheLocationWhenLoggingIsOn() {
        logEvery("0");
        followMe();
        fix(-25.748, 28.229);

        // Posting happens off the main thread, so the test waits for the point to arrive.
        AppDriver.waitFor(() -> app.server.getTrackPoints().size() == 1);
        JsonObject point = app.server.getTrackPoints().get(0);
        assertEquals("1007", point.get("serial").getAsString());
        assertEquals(Session.getSession().getToken(), point.get("token").getAsString());
        assertEquals(-25.748, point.get("latitude").getAsDouble(), 1e-9);
        assertEquals(28.229, point.get("longitude").getAsDouble(), 1e-9);
        assertEquals(1.5, point.get("speed").getAsDouble(), 1e-9);
        assertEquals(1700000000000L, point.get("time").getAsLong());
    }

    @Test
    public void postsNothingWhenOffOrBeforeTheIntervalHasPassed() throws Exception {
        followMe();
        fix(-25.70, 28.20);                                  // logging off
        logEvery("86400");
        fix(-25.71, 28.21);                                  // on, but not a day since the map opened
        logEvery("0");
        fix(-25.72, 28.22);                                  // due

        AppDriver.waitFor(() -> app.server.getTrackPoints().size() == 1);
        // The pause and the extra idle give any late post a chance to arrive, so the count check
        // can catch a point sent for one of the first two fixes.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.server.getTrackPoints().size());
        assertEquals(-25.72, app.server.getTrackPoints().get(0).get("latitude").getAsDouble(), 1e-9);
    }
}
