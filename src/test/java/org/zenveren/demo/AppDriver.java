package org.zenveren.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.zenveren.demo.activity.Login2Activity;
import org.zenveren.demo.activity.OneMapJavascriptInterface;
import org.zenveren.demo.activity.OpenLayersMapActivity;
import org.zenveren.demo.util.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import mapservice.MapServiceStub;

/**
 * Does the host's part for the tests and the start: runs the map-service stand-in, points the app's one
 * server setting at it, grants the permissions as Android's dialog would, and drives screens as a user.
 */
public class AppDriver extends ExternalResource {
    public static final String USER = "surveyor";
    public static final String PASSWORD = "field123";

    public MapServiceStub server;

    @Override
    protected void before() throws Throwable {
        MapPage.scripts.clear();
        server = MapServiceStub.start();
        AppUtil.getApiClient().setBasePath(server.getBaseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The server restarted: the session's token is no longer known. */
    public void restartServer() throws Exception {
        server.stop();
        server = MapServiceStub.start();
        AppUtil.getApiClient().setBasePath(server.getBaseUrl());
    }

    /** Runs the main looper (and the app's background calls) until the condition holds; generous for slow hosts. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The intent of the next screen that the activity started, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types the credentials into the login screen and presses its button. */
    public static void submitLogin(Login2Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit_button).performClick();
    }

    /** Logs the seed user in online and opens the map screen that the login starts. */
    public OpenLayersMapActivity login() {
        Login2Activity login = start(Login2Activity.class);
        submitLogin(login, USER, PASSWORD);
        return start(OpenLayersMapActivity.class, nextStarted(login));
    }

    /** Logs in and plays the map page's load, as the user sees the map. */
    public OpenLayersMapActivity loadedMap() {
        OpenLayersMapActivity map = login();
        MapPage.loaded(map.findViewById(R.id.webView1));
        MapPage.waitForScript("doneLoadingOnlineMap(");
        return map;
    }

    /** Taps the map at the point (the page sends latitude first) and waits until the app has selected what is there. */
    public static void select(OpenLayersMapActivity map, double latitude, double longitude) {
        Session.getSession().setSelectedGeoJsonFeatures(null);
        Session.getSession().getJavascriptInterface(map).mapClicked(latitude, longitude);
        waitFor(() -> Session.getSession().getSelectedGeoJsonFeatures() != null);
    }

    /** The user pans the map until its target is at the point and taps the target; the page answers saveState(). */
    public static void tapTargetAt(OpenLayersMapActivity map, double latitude, double longitude) {
        View target = map.findViewById(R.id.target);
        assertEquals(View.VISIBLE, target.getVisibility());
        target.performClick();
        MapPage.waitForScript("saveState();");
        OneMapJavascriptInterface page = Session.getSession().getJavascriptInterface(map);
        page.setCurrentLatitude(latitude);
        page.setCurrentLongitude(longitude);
        page.notifySaveStateCompleted();
        waitFor(() -> target.getVisibility() == View.GONE);
    }

    /** Presses the screen's button, then the item (which must be enabled) of the popup menu that it shows. */
    public static void popup(Activity screen, int button, int item) {
        screen.findViewById(button).performClick();
        clickPopupItem(item);
    }

    /** Presses the item (which must be enabled) of the popup menu that shows. */
    public static void clickPopupItem(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem choice = popup.getMenu().findItem(item);
        assertTrue(choice.isEnabled());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(choice);
    }

    /** The options menu as the window makes it when the user opens it. */
    public static Menu optionsMenu(Activity screen) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The message of the latest dialog ("" before any). */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits until the latest dialog has the title, and returns it. */
    public static AlertDialog dialog(String title) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Ticks the setting, as the settings screen does. */
    public static void turnOn(String settingKey) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(settingKey, true).commit();
    }

    /** A GPS fix at the point, taken now. */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Sends a request to the server with the session's token, as another client of the service would; the answer. */
    public byte[] send(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Api-Key", Session.getSession().getToken());
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The feature as the server now holds it, or null if the layer has none with that id. */
    public JsonObject serverFeature(long layerId, Object gid) throws IOException {
        String answer = new String(send("GET", "/attributes/" + layerId + "/primaryid/" + gid, null), StandardCharsets.UTF_8);
        JsonArray features = new JsonParser().parse(answer).getAsJsonObject().getAsJsonObject("result")
                .getAsJsonObject("geomResult").getAsJsonArray("features");
        return features.size() == 0 ? null : features.get(0).getAsJsonObject();
    }
}
