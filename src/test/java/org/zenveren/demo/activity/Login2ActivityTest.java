/*
 * Tests the online login screen. A valid login must load the default workspace into the Session
 * (base layer, active layer 810, edit template 101 and its fields) and start the map. A blank user
 * name must be refused on the field and a wrong password by a dialog, with no activity started in
 * either case. A server refusal of the default workspace's layers must end in a dialog, with the
 * submit button enabled again.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;

@RunWith(RobolectricTestRunner.class)
public class Login2ActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void onlineLoginOpensTheDefaultWorkspaceOnTheMap() {
        Login2Activity login = AppDriver.start(Login2Activity.class);
        // The submit button starts out enabled.
        assertTrue(login.findViewById(R.id.submit_button).isEnabled());

        AppDriver.submitLogin(login, AppDriver.USER, AppDriver.PASSWORD);
        // nextStarted gives the intent for the map that the login started.
        Intent next = AppDriver.nextStarted(login);

        Session session = Session.getSession();
        assertEquals("Field Survey", session.getCurrentWorkspace().getWorkspaceName());
        assertEquals("OpenStreetMap", session.getCurrentBaseLayer().getLayerCaption());
        // 810 and 101 are the ids the fixture server gives the default workspace's active layer
        // and edit template.
        assertEquals(810L, (long) session.getCurrentActiveLayer().getLayerId());
        assertEquals(101L, (long) session.getCurrentEditTemplate().getEditTemplateId());
        assertFalse(session.getCurrentEditTemplateFields().isEmpty());
        OpenLayersMapActivity map = AppDriver.start(OpenLayersMapActivity.class, next);
        // The map title starts with the workspace name taken from the session.
        assertEquals("Field Survey - Survey Points", map.getTitle().toString());
    }

    @Test
    public void missingUserNameAndWrongPasswordAreRefused() {
        Login2Activity login = AppDriver.start(Login2Activity.class);
        AppDriver.submitLogin(login, "", AppDriver.PASSWORD);
        // The empty user name is caught on the field itself, before any request is made.
        assertEquals("This field is required",
                ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        AppDriver.submitLogin(login, AppDriver.USER, "wrong");
        // A wrong password is only refused by the server, so the test waits for the dialog.
        AppDriver.waitFor(() -> AppDriver.dialogMessage().equals("Incorrect email or password. Please try again."));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aFailedSwitchToTheDefaultWorkspaceLetsTheUserTryAgain() {
        // The server refuses only this layers request, so the credentials are accepted but the
        // switch to the default workspace fails.
        app.server.refused = "GET params/workspace/1/layers";
        Login2Activity login = AppDriver.start(Login2Activity.class);
        AppDriver.submitLogin(login, AppDriver.USER, AppDriver.PASSWORD);
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith("Could not switch to default workspace."));
        // The button is enabled again so the user can retry.
        assertTrue(login.findViewById(R.id.submit_button).isEnabled());
    }
}
