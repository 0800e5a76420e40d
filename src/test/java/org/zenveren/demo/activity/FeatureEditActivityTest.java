/*
 * Robolectric tests for creating, editing, moving and deleting point features of layer 810 through
 * the map's edit popup and FeatureEditActivity. Each test loads the map, drives the form through
 * caption lookups in its form_layout, and checks the result on the server with serverFeature or in
 * the Session selection. Child activities such as the colour picker, scanner and template chooser
 * are not run by the system. The test starts them from the recorded intent where needed and hands
 * their result back with receiveResult. The helpers at the end stand in for the user: they tap the
 * target, pick dates and times, type keys, and keep sending GPS fixes while the edit-radius check
 * runs.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Create, edit, move and delete a point feature of the active layer (810) from the map's edit menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class FeatureEditActivityTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own AppDriver.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Set by each test and read by startNewObject, which needs the map to open its popup and tap
     * its target.
     */
    private OpenLayersMapActivity map;

    @Test
    public void createsAPointFeatureWithEveryKindOfField() throws Exception {
        map = app.loadedMap();
        // This fix is what the form stores as gps_lat and gps_lon, which is why the expected
        // values below are -25.7601 and 28.2502.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(AppDriver.fix(-25.7601, 28.2502));
        Intent formIntent = startNewObject();
        FeatureEditActivity form = openForm(formIntent);
        assertEquals("New Object", form.getTitle().toString());

        set(form, "Name", "Hydrant Schoeman St");
        ((Spinner) at(form, "Condition", 1)).setSelection(2);
        set(form, "Count", "7");
        set(form, "Cost", "12.50");
        ((CheckBox) at(form, "Active", 1)).setChecked(false);
        // Offset 2 is the button after the field's value view. DatePickerDialog months count from
        // 0, so 2 is March, and the stored value is 2024-03-15.
        pick(at(form, "Survey date", 2), 2024, 2, 15);
        // For a date-time field, offset 2 is a LinearLayout holding the date button at child 0 and
        // the time button at child 1.
        pick(((LinearLayout) at(form, "Recorded at", 2)).getChildAt(0), 2024, 2, 15);
        pick(((LinearLayout) at(form, "Recorded at", 2)).getChildAt(1), 8, 30);
        at(form, "Marker colour", 2).performClick();
        // The form's startActivity is only recorded, so the picker is started by hand from the
        // same intent.
        Intent colourIntent = AppDriver.nextStarted(form);
        ColorPickerActivity picker = AppDriver.start(ColorPickerActivity.class, colourIntent);
        ((GridView) picker.findViewById(R.id.palette)).performItemClick(null, 0, 0);
        // Palette item 0 is returned to the form as its activity result, and that is saved as
        // #F44336.
        shadowOf(form).receiveResult(colourIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        at(form, "Asset tag", 2).performClick();
        Intent scan = AppDriver.nextStarted(form);
        // resolveActivity returns null when no activity in the package manager matches the intent,
        // so this checks that the scan intent can be handled.
        assertNotNull("the scanner is declared", form.getPackageManager().resolveActivity(scan, 0));
        // The scan result comes back under Intents.Scan.RESULT, and the form stores it as
        // asset_tag SP-0005.
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "SP-0005"));
        form.findViewById(R.id.save).performClick();
        AppDriver.waitFor(form::isFinishing);

        // The new feature gets id 5, the next after the layer's existing features 1 to 4.
        JsonObject p = app.serverFeature(810, 5).getAsJsonObject("properties");
        assertEquals("Hydrant Schoeman St", p.get("name").getAsString());
        // The comparison covers several things: 12.50 typed comes back as 12,50; an unchecked box
        // comes back as f; Condition index 2 comes back as Poor. Code and surveyor are not set by
        // the test.
        assertEquals("Poor|A|7|12,50|f|2024-03-15|#F44336|SP-0005|-25.7601|28.2502|surveyor", String.join("|",
                str(p, "condition"), str(p, "code"), str(p, "count"), str(p, "cost"), str(p, "active"), str(p, "survey_date"),
                str(p, "colour"), str(p, "asset_tag"), str(p, "gps_lat"), str(p, "gps_lon"), str(p, "surveyor")));
        // The time picked at 08:30 is stored with three digits of milliseconds followed by 000.
        assertTrue(str(p, "recorded_at"), str(p, "recorded_at").matches("2024-03-15 08:30:00\\.\\d{3}000")); // microseconds
        // Coordinates are in longitude, latitude order and come from the target tap, not from the
        // GPS fix.
        assertEquals("[28.25,-25.76]", app.serverFeature(810, 5).getAsJsonObject("geometry").get("coordinates").toString());
        // back on the map, the new object is found and selected at the target
        shadowOf(map).receiveResult(formIntent, Activity.RESULT_CANCELED, null);
        AppDriver.waitFor(() -> Session.getSession().getSelectedGeoJsonFeatures() != null);
        assertEquals("5", Session.getSession().getSelectedGeoJsonFeatures().get(0).id().get());
    }

    @Test
    public void editsTheSelectedFeaturesAttributes() throws Exception {
        map = app.loadedMap();
        // Gives feature 4 a timestamp with a fraction. The form below shows it without the
        // fraction, and the saved value must keep the same seconds.
        app.send("PUT", "/attributes/810/primaryid/4", "{\"properties\": {\"recorded_at\": \"2018-05-09 07:15:00.250000\"}}");
        AppDriver.select(map, -25.7550, 28.2400);
        AppDriver.popup(map, R.id.edit, R.id.action_feature_edit);
        FeatureEditActivity form = openForm(AppDriver.nextStarted(map));
        assertEquals("Edit Object", form.getTitle().toString());
        // Offset 1 is the value view right after the caption.
        assertEquals("2018/05/09 07:15:00", ((TextView) at(form, "Recorded at", 1)).getText().toString());
        assertEquals("Streetlight Vermeulen St", ((TextView) at(form, "Name", 1)).getText().toString());
        assertEquals("SL-0004", ((TextView) at(form, "Asset tag", 1)).getText().toString());

        set(form, "Name", "Streetlight Vermeulen Street");
        form.findViewById(R.id.save).performClick();
        AppDriver.waitFor(form::isFinishing);
        // A successful save finishes the form with RESULT_OK for the map.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JsonObject p = app.serverFeature(810, 4).getAsJsonObject("properties");
        assertEquals("Streetlight Vermeulen Street", p.get("name").getAsString());
        // Fields the user did not touch are sent back with their loaded values.
        assertEquals("3", str(p, "count"));
        assertEquals("2018-05-09", str(p, "survey_date"));
        assertTrue(str(p, "recorded_at"), str(p, "recorded_at").startsWith("2018-05-09 07:15:00."));
    }

    @Test
    public void withTheEditRadiusOnOnlyAUserNearTheFeatureMayEditIt() {
        // The setting is turned on before the map loads, so the form sees it when it opens.
        AppDriver.turnOn(Settings.KEY_EDIT_RADIUS_ENABLED); // 50 m
        map = app.loadedMap();
        AppDriver.select(map, -25.7550, 28.2400);
        AppDriver.popup(map, R.id.edit, R.id.action_feature_edit);
        FeatureEditActivity near = openForm(AppDriver.nextStarted(map));
        // With the fix 11 m away, inside the radius, the form stays open. The dialog check below
        // also rules out the location-failure message.
        fixDuringRadiusCheck(-25.7551, 28.2400); // 11 m away
        assertFalse(near.isFinishing());
        assertFalse(AppDriver.dialogMessage().startsWith("Could not determine your location"));

        // The same feature stays selected, so a second form is opened for it.
        AppDriver.popup(map, R.id.edit, R.id.action_feature_edit);
        FeatureEditActivity far = openForm(AppDriver.nextStarted(map));
        fixDuringRadiusCheck(-25.7650, 28.2400); // 1.1 km away
        // A fix outside the radius closes the form and shows a toast.
        AppDriver.waitFor(far::isFinishing);
        assertEquals("Not close enough to edit point", ShadowToast.getTextOfLatestToast());

        FeatureEditActivity created = openForm(startNewObject()); // measured to the new object, not to the selected one
        // This fix is about 11 m from the new object's target at -25.7600, 28.2500, which is
        // inside the radius, so the form stays open.
        fixDuringRadiusCheck(-25.7601, 28.2500);
        assertFalse(created.isFinishing());
    }

    @Test
    public void movesTheSelectedFeatureToTheTarget() throws Exception {
        map = app.loadedMap();
        AppDriver.select(map, -25.7500, 28.2350);
        AppDriver.popup(map, R.id.edit, R.id.action_feature_move);
        // Choosing move puts the session into move mode CURRENT before the target is tapped.
        assertEquals("CURRENT", Session.getSession().getMoveMode());
        AppDriver.tapTargetAt(map, -25.7520, 28.2360);
        AppDriver.waitFor(() -> "Location updated.".equals(ShadowToast.getTextOfLatestToast()));
        // Feature 3 now sits at the tapped point, in longitude, latitude order.
        assertEquals("[28.236,-25.752]", app.serverFeature(810, 3).getAsJsonObject("geometry").get("coordinates").toString());
    }

    @Test
    public void deletesTheSelectedFeatureAfterConfirming() throws Exception {
        map = app.loadedMap();
        AppDriver.select(map, -25.7550, 28.2400);
        AppDriver.popup(map, R.id.edit, R.id.action_feature_delete);
        assertEquals("Are you sure you want to delete the selected object?", AppDriver.dialogMessage());
        // Nothing is deleted until the positive button of the confirmation dialog is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> "Object deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(app.serverFeature(810, 4));
        // A deleted feature must also leave the session with no selection.
        assertNull(Session.getSession().getSelectedGeoJsonFeatures());
    }

    @Test
    public void templateChoiceAndRequiredFieldGuardTheNewObject() throws Exception {
        map = app.loadedMap();
        FeatureEditActivity form = openForm(startNewObject());
        shadowOf(form).clickMenuItem(R.id.action_edit_template);
        Intent templateIntent = AppDriver.nextStarted(form);
        EditTemplateActivity templates = AppDriver.start(EditTemplateActivity.class, templateIntent);
        ListView list = templates.getListView();
        // The list is filled asynchronously. Position 1 is checked as the current template before
        // the test picks position 2.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getCheckedItemPosition() == 1);
        shadowOf(list).performItemClick(2);
        templates.findViewById(R.id.done).performClick();
        AppDriver.waitFor(templates::isFinishing);
        // Position 2 corresponds to edit template 102, which is stored in the session once Done is
        // pressed.
        assertEquals(102L, (long) Session.getSession().getCurrentEditTemplate().getEditTemplateId());
        // The template activity returns no data, so the form has to read the new template from the
        // session.
        shadowOf(form).receiveResult(templateIntent, shadowOf(templates).getResultCode(), null);
        // The form is rebuilt for the new template, which gives six views in form_layout and Fair
        // as the default Condition.
        AppDriver.waitFor(() -> ((ViewGroup) form.findViewById(R.id.form_layout)).getChildCount() == 6);
        assertEquals("Fair", ((Spinner) at(form, "Condition", 1)).getSelectedItem());

        // Name is required and left empty, so saving shows a message and neither finishes the form
        // nor creates feature 5.
        form.findViewById(R.id.save).performClick();
        AppDriver.waitFor(() -> AppDriver.dialogMessage().equals("Please provide a value for Name"));
        assertFalse(form.isFinishing());
        assertNull(app.serverFeature(810, 5));
    }

    @Test
    public void fieldsTakeOnlyWhatTheirKindAllows() {
        map = app.loadedMap();
        FeatureEditActivity form = openForm(startNewObject());
        // The letters are rejected and the digit is appended, which turns the field's text into
        // 14.
        type((TextView) at(form, "Count", 1), KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_X);
        assertEquals("14", ((TextView) at(form, "Count", 1)).getText().toString());
        // DEL removes the previous text, B is taken as b, and X is not accepted.
        type((TextView) at(form, "Class code", 1), KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_X);
        assertEquals("b", ((TextView) at(form, "Class code", 1)).getText().toString());
        // The digits and the period are accepted and the trailing M is dropped, which gives 2.5.
        type((TextView) at(form, "Depth (m)", 1), KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_M);
        assertEquals("2.5", ((TextView) at(form, "Depth (m)", 1)).getText().toString());
        pick(((LinearLayout) at(form, "Recorded at", 2)).getChildAt(1), 8, 30); // a time before any date: today's
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + " 08:30:00", ((TextView) at(form, "Recorded at", 1)).getText().toString());
    }

    @Test
    public void editMenuActsOnOneSelectedFeatureOnly() {
        map = app.loadedMap();
        // With nothing selected, only New object is enabled in the edit popup.
        map.findViewById(R.id.edit).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(menu.findItem(R.id.action_feature_new).isEnabled());
        for (int item : new int[]{R.id.action_feature_edit, R.id.action_feature_move, R.id.action_feature_delete}) {
            assertFalse(menu.findItem(item).isEnabled());
        }
        // This point hits two features, so Edit cannot choose one by itself.
        AppDriver.select(map, -25.74803, 28.2291);
        assertEquals(2, Session.getSession().getSelectedGeoJsonFeatures().size());
        AppDriver.popup(map, R.id.edit, R.id.action_feature_edit);
        // Instead of the form, the map starts FeatureInfoPagerActivity so the user can swipe to
        // the right feature.
        assertEquals("Multiple objects at point. Swipe to select the feature you want to edit.", ShadowToast.getTextOfLatestToast());
        assertEquals(FeatureInfoPagerActivity.class.getName(), AppDriver.nextStarted(map).getComponent().getClassName());
    }

    // ---- the user's and the page's part ----

    /** Edit menu, New object: the target shows over the map's centre; tapping it opens the form there. */
    private Intent startNewObject() {
        // The target is tapped at -25.7600, 28.2500. The recorded intent is returned without
        // starting the form, so callers decide when to open it.
        AppDriver.popup(map, R.id.edit, R.id.action_feature_new);
        AppDriver.tapTargetAt(map, -25.7600, 28.2500);
        return AppDriver.nextStarted(map);
    }

    /** Opens the date (year, month, day) or time (hour, minute) dialog with the button, sets it and presses OK. */
    private static void pick(View button, int... value) {
        button.performClick();
        // The click is expected to show a DatePickerDialog or a TimePickerDialog; both are
        // AlertDialogs, and value supplies three numbers or two respectively.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog instanceof DatePickerDialog) {
            ((DatePickerDialog) dialog).updateDate(value[0], value[1], value[2]);
        } else {
            ((TimePickerDialog) dialog).updateTime(value[0], value[1]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button posts its click, as on a device
    }

    /** GPS fixes at the point, until the form's edit-radius check (its progress dialog) is over. */
    private static void fixDuringRadiusCheck(double latitude, double longitude) {
        // The progress dialog is captured first, so the loop can tell when this particular check
        // is over.
        Dialog check = ShadowDialog.getLatestDialog();
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A fix is sent again on every poll, so the form receives one whenever its location
        // request becomes active.
        AppDriver.waitFor(() -> {
            shadowOf(gps).simulateLocation(AppDriver.fix(latitude, longitude));
            return !check.isShowing();
        });
        // Runs whatever the form posted after the check, such as finishing it or showing a toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the keys at the end of the text field, as on a hardware keyboard. */
    private static void type(TextView view, int... keys) {
        // Focus and a caret at the end make each key append to the existing text and pass through
        // the field's input rules.
        view.requestFocus();
        ((EditText) view).setSelection(view.length());
        for (int key : keys) {
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    private FeatureEditActivity openForm(Intent intent) {
        FeatureEditActivity form = AppDriver.start(FeatureEditActivity.class, intent);
        // The form builds its fields asynchronously, so lookups must wait until form_layout has
        // children.
        AppDriver.waitFor(() -> ((ViewGroup) form.findViewById(R.id.form_layout)).getChildCount() > 0);
        return form;
    }

    /** The view {@code offset} places after the field's caption on the form. */
    static View at(FeatureEditActivity form, String caption, int offset) {
        ViewGroup layout = form.findViewById(R.id.form_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            // Captions are matched with a trailing colon, and the offset counts children of
            // form_layout, so offset 1 is the value view and offset 2 the button after it.
            if (v instanceof TextView && (caption + ":").equals(((TextView) v).getText().toString())) {
                return layout.getChildAt(i + offset);
            }
        }
        // Fails the test with the caption when the form has no such field.
        throw new AssertionError("no field " + caption);
    }

    private static void set(FeatureEditActivity form, String caption, String text) {
        ((TextView) at(form, caption, 1)).setText(text);
    }

    private static String str(JsonObject o, String name) {
        // Returns null for a missing or JSON-null property. Otherwise it returns the value as a
        // string, so the number 7 becomes "7".
        return o.get(name) == null || o.get(name).isJsonNull() ? null : o.get(name).getAsString();
    }
}
