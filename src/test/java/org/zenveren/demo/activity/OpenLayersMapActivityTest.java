/*
 * Robolectric tests of the map screen. MapPage is registered as a shadow and collects the scripts
 * run on the page in MapPage.scripts. The tests drive the screen through clicks, menu items,
 * simulated locations and sensor events, and through calls on the JavaScript interface such as the
 * page would make. They then check the scripts, toasts, dialogs and started intents. app.login()
 * gives a logged-in map screen, and app.loadedMap() one whose page has loaded. The follow-me tests
 * also check that location and sensor listeners are removed whenever following ends, whether by
 * button, by panning or by closing the screen.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;
import org.zenveren.demo.helper.Housing;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class OpenLayersMapActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void loadsThePageAndDrawsTheOnlineMapWithItsLayers() {
        OpenLayersMapActivity map = app.login();
        WebView webView = map.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/map.html", shadowOf(webView).getLastLoadedUrl());
        WebSettings page = webView.getSettings(); // online the page loads only pictures from elsewhere
        // All three file-access settings must be off.
        assertFalse(page.getAllowUniversalAccessFromFileURLs() || page.getAllowFileAccessFromFileURLs() || page.getAllowFileAccess());

        // Reporting the page as loaded makes the activity run its setup scripts, ending with
        // doneLoadingOnlineMap.
        MapPage.loaded(webView);
        MapPage.waitForScript("doneLoadingOnlineMap(");
        // Only the first argument of initMap is checked, and initMap must be the first script.
        assertTrue(MapPage.scripts.get(0).startsWith("initMap(1007, "));
        assertTrue(MapPage.scripts.contains("addOSMLayer();"));
        assertTrue(MapPage.scripts.stream().anyMatch(s -> s.startsWith("addWMSLayerFiltered(810, 0, ")));
    }

    @Test
    public void zoomButtonsAndFollowMeWithRotationDriveTheMap() {
        OpenLayersMapActivity map = app.loadedMap();
        map.findViewById(R.id.zoom_in).performClick();
        map.findViewById(R.id.zoom_out).performClick();
        assertTrue(MapPage.scripts.containsAll(Arrays.asList("zoomIn();", "zoomOut();")));

        SensorManager sensors = (SensorManager) map.getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // A rotation vector sensor is added, so follow-me also turns on auto rotation, as the
        // toast shows.
        shadowOf(sensors).addSensor(compass);
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled, so pressing follow-me starts following instead of asking to turn GPS on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.findViewById(R.id.follow_me).performClick();
        assertEquals("Follow Me & Auto Rotate - ON", ShadowToast.getTextOfLatestToast());

        // The first location zooms to 17, centres the map and points the marker north.
        shadowOf(locations).simulateLocation(AppDriver.fix(-25.748, 28.229));
        MapPage.waitForScript("moveToPointAndShowMarker(-25.748, 28.229);");
        assertTrue(MapPage.scripts.containsAll(Arrays.asList(
                "setZoomLevel(17);", "zoomToPoint(-25.748, 28.229);", "rotateMarker(0.0);")));

        // the compass turns a quarter: the map turns with it
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass,
                new float[]{0f, 0f, 0.7071f, 0.7071f, -1f}).build());
        // The map must have been rotated to some angle other than 0.
        assertTrue(MapPage.scripts.stream().anyMatch(s -> s.startsWith("rotateToDegrees(") && !s.equals("rotateToDegrees(0);")));

        map.findViewById(R.id.follow_me).performClick();
        assertEquals("Follow Me - OFF", ShadowToast.getTextOfLatestToast());
        // Turning follow-me off hides the marker and turns the map back to north.
        assertTrue(MapPage.scripts.containsAll(Arrays.asList("hideMarker();", "rotateToDegrees(0);")));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Both the location and sensor listeners are released.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void followMeZoomsBySpeedStopsWhenThePageIsPannedAndAsksForAnOffGps() {
        OpenLayersMapActivity map = app.loadedMap();
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.findViewById(R.id.follow_me).performClick();
        Location fast = AppDriver.fix(-25.75, 28.23);
        fast.setSpeed(30); // 108 km/h
        shadowOf(locations).simulateLocation(fast);
        MapPage.waitForScript("moveToPointAndShowMarker(-25.75, 28.23);");
        // A location without a speed gave zoom 17 in the test above. At 30 m/s the map zooms out
        // to 15.
        assertTrue(MapPage.scripts.contains("setZoomLevel(15);"));

        // the user pans the map: the page says so and follow-me stops
        Session.getSession().getJavascriptInterface(map).mapTouchStart();
        // waitFor polls until the toast appears.
        AppDriver.waitFor(() -> "Follow Me - OFF".equals(ShadowToast.getTextOfLatestToast()));
        // After panning, the location listener is removed as well.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map.findViewById(R.id.follow_me).performClick();
        // With GPS off, pressing follow-me asks to turn it on and registers no listener.
        assertEquals("GPS is turned off. Do you want to turn it on?", AppDriver.dialogMessage());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void followMeEndsWhenTheMapScreenCloses() {
        Login2Activity login = AppDriver.start(Login2Activity.class);
        AppDriver.submitLogin(login, AppDriver.USER, AppDriver.PASSWORD);
        // The map is built through a controller so the test can take it through pause, stop and
        // destroy.
        ActivityController<OpenLayersMapActivity> map = Robolectric.buildActivity(OpenLayersMapActivity.class, AppDriver.nextStarted(login)).setup();
        LocationManager locations = (LocationManager) map.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.get().findViewById(R.id.follow_me).performClick();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        map.pause().stop().destroy();
        // Destroying the screen removes the location listener that follow-me registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void navigateStartsMapsForTheSelectedFeature() {
        OpenLayersMapActivity map = app.loadedMap();
        // Navigate stays disabled until a feature is selected.
        assertFalse(map.findViewById(R.id.navigate).isEnabled());

        // the user taps at hydrant 1 (the page sends latitude first)
        Session.getSession().getJavascriptInterface(map).mapClicked(-25.74803, 28.2291);
        AppDriver.waitFor(() -> map.findViewById(R.id.navigate).isEnabled());
        map.findViewById(R.id.navigate).performClick();
        Intent maps = AppDriver.nextStarted(map);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The destination is the selected feature's point (-25.748, 28.229), not the tapped point
        // (-25.74803, 28.2291).
        assertEquals("http://maps.google.com/maps?daddr=-25.748,28.229", maps.getDataString());
        // Without the maps app installed, the intent names no component, so the system chooses
        // which app opens it.
        assertNull(maps.getComponent());

        PackageInfo googleMaps = new PackageInfo();
        googleMaps.packageName = "com.google.android.apps.maps";
        shadowOf(map.getPackageManager()).installPackage(googleMaps);
        map.findViewById(R.id.navigate).performClick();
        // Once that package is installed, the same press targets its MapsActivity directly.
        assertEquals("com.google.android.maps.MapsActivity", AppDriver.nextStarted(map).getComponent().getClassName());
    }

    @Test
    public void logoutAsksThenResetsTheSessionAndReturnsToLogin() {
        OpenLayersMapActivity map = app.loadedMap();
        shadowOf(map).clickMenuItem(R.id.action_logout);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The looper is run so the dialog's click handling finishes before the session is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling keeps the session token and the screen.
        assertNotNull(Session.getSession().getToken());
        assertFalse(map.isFinishing());

        map.onBackPressed(); // back asks the same
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming clears the token, starts the login screen and finishes the map screen.
        assertNull(Session.getSession().getToken());
        assertEquals(Login2Activity.class.getName(), AppDriver.nextStarted(map).getComponent().getClassName());
        assertTrue(map.isFinishing());
    }

    @Test
    public void optionsMenuShowsItsItemsAndStartsTheirScreens() {
        OpenLayersMapActivity map = app.loadedMap();
        Menu menu = AppDriver.optionsMenu(map);
        // Feature info is disabled while no feature is selected, and upload now is hidden until
        // batch upload is turned on.
        assertFalse(menu.findItem(R.id.action_feature_info).isEnabled());
        assertFalse(menu.findItem(R.id.action_upload_now).isVisible());
        assertTrue(menu.findItem(R.id.action_offline_maps).isEnabled());
        // The force_crash item is hidden in this menu.
        assertFalse(menu.findItem(R.id.force_crash).isVisible());

        shadowOf(map).clickMenuItem(R.id.role_engineer);
        // Choosing the engineer role is stored in the session.
        assertEquals(Housing.HousingRole.ENGINEER, Session.getSession().getHousingRole());
        AppDriver.turnOn(Settings.KEY_BATCH_UPLOAD);
        // The menu is rebuilt so the new setting and role show.
        menu = AppDriver.optionsMenu(map);
        assertTrue(menu.findItem(R.id.role_engineer).isChecked());
        assertTrue(menu.findItem(R.id.action_upload_now).isVisible());
        assertFalse(menu.findItem(R.id.action_upload_now).isEnabled()); // nothing waits

        shadowOf(map).clickMenuItem(R.id.action_gps_info);
        assertEquals(GPSInfoActivity.class.getName(), AppDriver.nextStarted(map).getComponent().getClassName());
        shadowOf(map).clickMenuItem(R.id.action_settings);
        // Each of these menu items starts its own screen.
        assertEquals(SettingsActivity.class.getName(), AppDriver.nextStarted(map).getComponent().getClassName());
    }
}
