package org.zenveren.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zenveren.demo.activity.Login2Activity;
import org.zenveren.demo.activity.OpenLayersMapActivity;
import org.zenveren.demo.util.AppUtil;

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

    /** Runs the main looper (and the app's background calls) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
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
}
