/*
 * Shows the session's selected housing unit and offers only the steps its housing role may take
 * next. showFeature reads the selected GeoJSON feature and writes its stage and a text summary of
 * its fields. It then uses the role and the stage's request and approval flags to choose which
 * buttons to show, or shows the locked view. Each button, the date picker or the decline prompt
 * starts one HousingAction on the current stage behind a progress dialog. That action's completed
 * or failed callback closes the dialog, and after success showFeature redraws the screen. The
 * session is saved with the instance state so that the selection survives when the activity is
 * recreated.
 */
package org.zenveren.demo.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.filosganga.geogson.model.Feature;
import com.google.gson.JsonElement;

import java.util.Calendar;
import java.util.HashMap;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.fragment.HousingInspectionLockedFragment;
import org.zenveren.demo.helper.Housing;
import org.zenveren.demo.helper.HousingAction;
import org.zenveren.demo.helper.HousingStage;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

/**
 * Shows the selected housing unit's stage and status and offers the step that the session's housing
 * role may take at that point; locked when the role has nothing to do.
 */
public class HousingStatusActivity extends FragmentActivity
        implements View.OnClickListener, HousingAction.HousingActionListener, DatePickerDialog.OnDateSetListener {

    /**
     * Feature-level property names, listed first in the summary in this order. Each is labelled
     * with its field caption, and empty or missing values are skipped by appendLine.
     */
    private static final String[] FEATURE_FIELDS = {Housing.PROJ_NAME, Housing.ADDRESS, Housing.STAND_NO,
            Housing.PORTION_NO, Housing.UNIT_NO, Housing.CONTRACTOR, Housing.SUF_STATUS, Housing.START_DATE, Housing.COMPLETED_DATE};

    // the stage's own fields (suffixes after the stage's prefix) and their labels
    private static final String[][] STAGE_FIELDS = {
            {Housing.SUF_ENGINEERING_REQUESTED, "Engineer inspection requested"},
            {Housing.SUF_ENGINEERING_REQUESTED_DATE, "Requested on"},
            {Housing.SUF_ENGINEERING_REQUESTED_USER, "Requested by"},
            {Housing.SUF_ENGINEERING_SCHEDULED_DATE, "Engineer inspection scheduled"},
            {Housing.SUF_ENGINEERING_APPROVED, "Engineer approved"},
            {Housing.SUF_ENGINEERING_APPROVED_DATE, "Approved on"},
            {Housing.SUF_ENGINEERING_APPROVED_USER, "Approved by"},
            {Housing.SUF_ENGINEERING_DECLINED, "Engineer declined"},
            {Housing.SUF_ENGINEERING_DECLINED_DATE, "Declined on"},
            {Housing.SUF_ENGINEERING_DECLINED_USER, "Declined by"},
            {Housing.SUF_ENGINEERING_DECLINED_REASON, "Reason"},
            {Housing.SUF_DEPARTMENT_INSPECTION_REQUESTED, "Department inspection requested"},
            {Housing.SUF_DEPARTMENT_INSPECTION_REQUESTED_DATE, "Requested on"},
            {Housing.SUF_DEPARTMENT_INSPECTION_SCHEDULED_DATE, "Department inspection scheduled"},
            {Housing.SUF_DEPARTMENT_APPROVED, "Department approved"},
            {Housing.SUF_DEPARTMENT_APPROVED_DATE, "Approved on"},
            {Housing.SUF_DEPARTMENT_APPROVED_USER, "Approved by"},
            {Housing.SUF_DEPARTMENT_DECLINED, "Department declined"},
            {Housing.SUF_DEPARTMENT_DECLINED_DATE, "Declined on"},
            {Housing.SUF_DEPARTMENT_DECLINED_USER, "Declined by"},
            {Housing.SUF_DEPARTMENT_DECLINED_REASON, "Reason"},
            {Housing.SUF_PAYMENT_REF, "Payment reference"},
            {Housing.SUF_PAYMENT_DATE, "Payment date"},
            {Housing.SUF_STATUS, "Stage status"}};

    private TextView stageText;
    private TextView statusText;
    private Button startButton;
    private Button requestButton;
    private Button scheduleButton;
    private Button approveButton;
    private Button declineButton;
    private View lockedView;
    /**
     * Opened by startAction before every HousingAction and dismissed by housingActionCompleted or
     * housingActionFailed.
     */
    private ProgressDialog progressDialog;

    /**
     * The session's selected feature, read again on each showFeature. value and isTrue read its
     * properties.
     */
    private Feature feature;
    /**
     * The feature's stage, or PROPOSED_DWELLING when stageWithName returns null for its stage
     * property. It is passed to every HousingAction and supplies the prefix that the stage's own
     * fields are read under.
     */
    private HousingStage stage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_housing_status);
        // Locks the screen to the orientation stored in the session.
        AppUtil.initActivity(this);

        // Restores the session saved in onSaveInstanceState before showFeature reads its
        // selection.
        if(savedInstanceState != null) {
            Session.restore((Session)savedInstanceState.getSerializable("Session"));
        }

        stageText = (TextView) findViewById(R.id.stage);
        statusText = (TextView) findViewById(R.id.status);
        startButton = (Button) findViewById(R.id.start_construction);
        requestButton = (Button) findViewById(R.id.request_inspection);
        scheduleButton = (Button) findViewById(R.id.schedule);
        approveButton = (Button) findViewById(R.id.approve);
        declineButton = (Button) findViewById(R.id.decline);
        lockedView = findViewById(R.id.locked);
        // All five buttons share this activity as their listener, and onClick tells them apart by
        // identity.
        for (Button button : new Button[]{startButton, requestButton, scheduleButton, approveButton, declineButton}) {
            button.setOnClickListener(this);
        }

        showFeature();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("Session", Session.getSession());
        super.onSaveInstanceState(outState);
    }

    private void showFeature() {
        Session session = Session.getSession();
        // There must be a selection: the index must fall within the list of selected features, or
        // get throws.
        feature = session.getSelectedGeoJsonFeatures().get(session.getSelectedFeatureIndex());

        // A stage that is missing or not recognised is shown as a proposed dwelling. For such a
        // unit no stage fields are listed and every flag below is false.
        stage = HousingStage.stageWithName(value(Housing.STAGE));
        boolean proposed = stage == null;
        if (proposed) {
            stage = HousingStage.PROPOSED_DWELLING;
        }
        stageText.setText("Stage: " + stage.getName());

        StringBuilder status = new StringBuilder();
        for (String name : FEATURE_FIELDS) {
            appendLine(status, AppUtil.captionForField(name), value(name));
        }
        // Stage fields are listed only when the feature named its stage. They are read as the
        // stage's prefix plus each suffix.
        if (!proposed) {
            for (String[] field : STAGE_FIELDS) {
                appendLine(status, field[1], value(stage.getFieldPrefix() + field[0]));
            }
        }
        statusText.setText(status);

        Housing.HousingRole role = session.getHousingRole();
        // Each flag is set only when its prefixed field holds "true", in any letter case.
        boolean engineerRequested = !proposed && isTrue(Housing.SUF_ENGINEERING_REQUESTED);
        boolean engineerApproved = !proposed && isTrue(Housing.SUF_ENGINEERING_APPROVED);
        boolean departmentRequested = !proposed && isTrue(Housing.SUF_DEPARTMENT_INSPECTION_REQUESTED);
        boolean departmentApproved = !proposed && isTrue(Housing.SUF_DEPARTMENT_APPROVED);

        // A contractor can start a proposed unit, or request the engineer once on a started unit.
        // An engineer can inspect after that request until approval. An inspector can inspect only
        // after engineer approval and a department request, until department approval. For
        // example, an inspector on a unit that is engineer-approved but has no department request
        // gets no button and sees the locked view.
        boolean canStart = role == Housing.HousingRole.CONTRACTOR && proposed;
        boolean canRequest = role == Housing.HousingRole.CONTRACTOR && !proposed && !engineerRequested;
        boolean canInspect = (role == Housing.HousingRole.ENGINEER && engineerRequested && !engineerApproved)
                || (role == Housing.HousingRole.INSPECTOR && engineerRequested && engineerApproved
                    && departmentRequested && !departmentApproved);

        startButton.setVisibility(canStart ? View.VISIBLE : View.GONE);
        requestButton.setVisibility(canRequest ? View.VISIBLE : View.GONE);
        scheduleButton.setVisibility(canInspect ? View.VISIBLE : View.GONE);
        approveButton.setVisibility(canInspect ? View.VISIBLE : View.GONE);
        declineButton.setVisibility(canInspect ? View.VISIBLE : View.GONE);

        // The locked view shows when no step applies to the role.
        boolean locked = !canStart && !canRequest && !canInspect;
        lockedView.setVisibility(locked ? View.VISIBLE : View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only when absent, so a redraw after an action, or a fragment the
        // fragment manager restored on recreation, does not add a second one.
        if (locked && fragmentManager.findFragmentById(R.id.locked) == null) {
            fragmentManager.beginTransaction().add(R.id.locked, new HousingInspectionLockedFragment()).commit();
        }
    }

    private String value(String name) {
        JsonElement element = feature.properties().get(name);
        // A missing property and a JSON null both give null, which appendLine skips and isTrue
        // treats as false.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private boolean isTrue(String suffix) {
        // Anything other than "true" in some letter case, including null, counts as false.
        return "true".equalsIgnoreCase(value(stage.getFieldPrefix() + suffix));
    }

    private static void appendLine(StringBuilder text, String label, String value) {
        // Lines with a null or empty value are left out of the summary entirely.
        if (value != null && value.length() > 0) {
            text.append(label).append(": ").append(value).append('\n');
        }
    }

    private HousingAction startAction() {
        // The dialog stays up until one of the HousingAction callbacks dismisses it. Each caller
        // invokes exactly one action method on the returned object.
        progressDialog = ProgressDialog.show(this, null, "Please wait...", true);
        return new HousingAction(this, this, stage);
    }

    /**
     * Read from the session on every call, so it follows the current session's role.
     */
    private boolean isEngineer() {
        return Session.getSession().getHousingRole() == Housing.HousingRole.ENGINEER;
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            startAction().startConstruction();
        } else if (v == requestButton) {
            startAction().requestEngineerInspection();
        } else if (v == scheduleButton) {
            // The picker opens on today's date and hands the chosen date to onDateSet. Its months
            // are zero-based, like Calendar's.
            Calendar c = Calendar.getInstance();
            new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        } else if (v == approveButton) {
            // canInspect shows approve and decline only to the engineer and the inspector, so a
            // non-engineer here acts for the department.
            if (isEngineer()) {
                startAction().engineerApprove(new HashMap<String, JsonElement>());
            } else {
                startAction().departmentApprove();
            }
        } else if (v == declineButton) {
            promptDecline();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Only the date fields are set, so the time of day stays at the moment getInstance was
        // called.
        c.set(year, month, dayOfMonth);
        if (isEngineer()) {
            startAction().engineerSchedule(c.getTime());
        } else {
            startAction().departmentSchedule(c.getTime());
        }
    }

    private void promptDecline() {
        final EditText reasonField = new EditText(this);
        reasonField.setHint("Reason");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Decline")
                .setView(reasonField)
                .setPositiveButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank or whitespace-only reason shows a toast, and no action starts,
                        // so no progress dialog opens.
                        String reason = reasonField.getText().toString().trim();
                        if (reason.length() == 0) {
                            Toast.makeText(HousingStatusActivity.this, "A reason is required.", Toast.LENGTH_SHORT).show();
                        } else if (isEngineer()) {
                            startAction().engineerDecline(reason, new HashMap<String, JsonElement>());
                        } else {
                            startAction().departmentDecline(reason);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        // The colours are changed after show(), once the dialog's views exist.
        GuiUtil.changeAlertDialogColors(dialog);
    }

    @Override
    public void housingActionCompleted() {
        progressDialog.dismiss();
        // RESULT_OK tells the calling screen that the unit's status changed. showFeature then
        // rebuilds the text and buttons for the new state.
        setResult(RESULT_OK);
        showFeature();
    }

    @Override
    public void housingActionFailed() {
        progressDialog.dismiss();
        // The screen keeps its previous state, so the user can retry with the same buttons.
        GuiUtil.showError(this, "Could not update the housing status.");
    }
}
