/*
 * Robolectric tests that drive the housing status screen through the real app. Each test logs in,
 * switches to the workspace whose active layer is 820, picks a role in the map's options menu,
 * selects a unit by its coordinates and opens the status screen from the edit popup. The tests
 * then check which action buttons are visible, or whether the locked fragment is shown. They also
 * read the unit back from the test server with serverFeature to confirm what each button wrote.
 * The coordinates pick fixture units: 28.2410 leads to gid 1, 28.2420 to gid 2 and 28.2430 to gid
 * 3.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.fragment.HousingInspectionLockedFragment;

/**
 * MapPage is installed as a Robolectric shadow so the map's page can be driven from the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class HousingStatusActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own AppDriver.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /** Logs in and switches to workspace 2 "Housing Projects" through the layers menu and the workspaces screen. */
    private OpenLayersMapActivity housingMap() {
        OpenLayersMapActivity map = app.login();
        Intent workspaces = WorkspacesActivityTest.fromLayersMenu(map, R.id.action_workspace);
        WorkspacesActivity screen = AppDriver.start(WorkspacesActivity.class, workspaces);
        // Item positions are zero-based, so position 1 is the second workspace.
        shadowOf(screen.getListView()).performItemClick(1);
        // The workspaces screen finishes once the switch is done, and the map only gets its result
        // after that.
        AppDriver.waitFor(screen::isFinishing);
        // The switch itself is checked through the session below, so a cancelled result with no
        // data is enough to hand control back to the map.
        shadowOf(map).receiveResult(workspaces, Activity.RESULT_CANCELED, null);
        // Layer 820 is the layer that serverUnit reads from, so the later server checks depend on
        // this switch.
        assertEquals(820L, (long) Session.getSession().getCurrentActiveLayer().getLayerId());
        return map;
    }

    /** Chooses the role in the options menu, taps the feature and opens the edit menu's "Edit object". */
    private HousingStatusActivity open(OpenLayersMapActivity map, int roleItem, double lon, double lat) {
        shadowOf(map).clickMenuItem(roleItem);
        // select takes latitude first, so this method's (lon, lat) arguments are passed in swapped
        // order.
        AppDriver.select(map, lat, lon);
        AppDriver.popup(map, R.id.edit, R.id.action_feature_edit);
        // The status screen is started with the exact intent the map fired, so it receives the
        // same extras the app would send.
        return AppDriver.start(HousingStatusActivity.class, AppDriver.nextStarted(map));
    }

    private static boolean shows(Activity screen, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean locked(HousingStatusActivity screen) {
        // Both conditions must hold: a visible container without a HousingInspectionLockedFragment
        // in it does not count as locked.
        return shows(screen, R.id.locked) && screen.getSupportFragmentManager()
                .findFragmentById(R.id.locked) instanceof HousingInspectionLockedFragment;
    }

    private static String stage(Activity screen) {
        return ((TextView) screen.findViewById(R.id.stage)).getText().toString();
    }

    /** The unit's properties as the server now holds them. */
    private JsonObject serverUnit(int gid) throws Exception {
        // The test reads from the server rather than the screen, so a passing check proves the
        // change was sent.
        return app.serverFeature(820, gid).getAsJsonObject("properties");
    }

    @Test
    public void contractorStartsConstructionOfAProposedDwelling() throws Exception {
        HousingStatusActivity screen = open(housingMap(), R.id.role_contractor, 28.2410, -25.7450);
        assertEquals("Stage: Proposed dwelling", stage(screen));
        assertTrue(((TextView) screen.findViewById(R.id.status)).getText().toString().contains("14 Jacob Mare St"));
        assertFalse(locked(screen));

        screen.findViewById(R.id.start_construction).performClick();
        // The test waits for the new stage text instead of asserting at once, because the update
        // only shows after the server round trip.
        AppDriver.waitFor(() -> stage(screen).equals("Stage: Earthworks"));
        JsonObject unit = serverUnit(1);
        assertEquals("Earthworks", unit.get("stage").getAsString());
        // The start date is today's local date in yyyy-MM-dd form, as written by the start button.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), unit.get("start_dte").getAsString());
        // RESULT_OK tells the map that the unit changed.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // the contractor's next step at the new stage
        assertTrue(shows(screen, R.id.request_inspection));
        assertFalse(shows(screen, R.id.start_construction));
    }

    @Test
    public void eachRoleActsOnlyWhereItHasAStepAndIsLockedElsewhere() {
        OpenLayersMapActivity map = housingMap();
        // proposed dwelling: only the contractor starts; an engineer has nothing to do
        assertTrue(locked(open(map, R.id.role_engineer, 28.2410, -25.7450)));
        // engineer inspection requested: the engineer may act, the contractor and the inspector may not
        HousingStatusActivity engineer = open(map, R.id.role_engineer, 28.2420, -25.7455);
        // Once the engineer has a step to take, the screen is not locked and shows all three
        // engineer actions.
        assertFalse(locked(engineer));
        assertTrue(shows(engineer, R.id.schedule) && shows(engineer, R.id.approve) && shows(engineer, R.id.decline));
        assertTrue(locked(open(map, R.id.role_contractor, 28.2420, -25.7455)));
        assertTrue(locked(open(map, R.id.role_inspector, 28.2420, -25.7455)));
        // department inspection requested after the engineer's approval: only the inspector acts
        assertFalse(locked(open(map, R.id.role_inspector, 28.2430, -25.7460)));
        assertTrue(locked(open(map, R.id.role_engineer, 28.2430, -25.7460)));
        // declined by the engineer: the contractor may request the inspection again
        HousingStatusActivity contractor = open(map, R.id.role_contractor, 28.2440, -25.7465);
        assertTrue(shows(contractor, R.id.request_inspection));
        assertFalse(locked(contractor));
    }

    @Test
    public void declineNeedsAReasonAndRecordsIt() throws Exception {
        HousingStatusActivity screen = open(housingMap(), R.id.role_engineer, 28.2420, -25.7455);
        screen.findViewById(R.id.decline).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is pressed with the reason left empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> "A reason is required.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the decline flag is still absent on the server, which shows that
        // nothing was written.
        assertTrue(serverUnit(2).get("ew_e_dclne") == null);

        screen.findViewById(R.id.decline).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Walls crooked");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a decline the engineer has no step left, so the screen switches to the locked
        // fragment.
        AppDriver.waitFor(() -> locked(screen));
        JsonObject unit = serverUnit(2);
        assertTrue(unit.get("ew_e_dclne").getAsBoolean());
        assertEquals("Walls crooked", unit.get("ew_e_reson").getAsString());
        assertEquals("Sam Surveyor", unit.get("ew_e_dlusr").getAsString());
        // The request flag is cleared, so the contractor has to request the inspection again, as
        // the role test expects.
        assertFalse(unit.get("ew_e_reqst").getAsBoolean());
        assertTrue(((TextView) screen.findViewById(R.id.status)).getText().toString().contains("Reason: Walls crooked"));
    }

    @Test
    public void approvalsLeadTheUnitToTheNextStage() throws Exception {
        OpenLayersMapActivity map = housingMap();
        // the engineer's approval asks for the department inspection
        HousingStatusActivity engineer = open(map, R.id.role_engineer, 28.2420, -25.7455);
        engineer.findViewById(R.id.approve).performClick();
        AppDriver.waitFor(() -> locked(engineer));
        JsonObject unit = serverUnit(2);
        // The engineer's approval sets both its own approval flag and the department request flag,
        // but leaves the stage unchanged.
        assertTrue(unit.get("ew_e_aprvd").getAsBoolean() && unit.get("ew_d_reqst").getAsBoolean());
        assertEquals("Earthworks", unit.get("stage").getAsString());

        // the inspector's approval closes the stage and moves on to the next one
        HousingStatusActivity inspector = open(map, R.id.role_inspector, 28.2430, -25.7460);
        // Unit 3 is at Foundations, so the inspector's approval below must move it one stage on,
        // to Wallplate.
        assertEquals("Stage: Foundations", stage(inspector));
        inspector.findViewById(R.id.approve).performClick();
        AppDriver.waitFor(() -> stage(inspector).equals("Stage: Wallplate"));
        unit = serverUnit(3);
        assertEquals("Wallplate", unit.get("stage").getAsString());
        assertTrue(unit.get("fo_d_aprvd").getAsBoolean());
        assertEquals("Sam Surveyor", unit.get("fo_d_apusr").getAsString());
        // After closing the stage the inspector has nothing left at Wallplate, so the screen
        // locks.
        assertTrue(locked(inspector));
    }
}
