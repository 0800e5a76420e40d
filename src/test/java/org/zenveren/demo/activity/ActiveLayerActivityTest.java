package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import io.swagger.client.model.Layer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class ActiveLayerActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    /** Starts the active-layer screen from the map's intent and checks the row at the position. */
    private static ActiveLayerActivity choose(Intent intent, int position) {
        ActiveLayerActivity screen = AppDriver.start(ActiveLayerActivity.class, intent);
        // Positions count from 0 and include the "NONE" row. Against the list asserted below,
        // position 1 is Survey Points and 2 is Traffic Lights.
        shadowOf(screen.getListView()).performItemClick(position);
        return screen;
    }

    /** Presses the active-layer screen's button, goes through the edit-template screen if it opens, and returns to the map. */
    private static void next(OpenLayersMapActivity map, Intent intent, ActiveLayerActivity screen) {
        screen.findViewById(R.id.next).performClick();
        // The next intent the screen started. It is null when pressing the button opened no
        // edit-template screen, and then the screen's own result is checked directly.
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null) {
            EditTemplateActivity templates = AppDriver.start(EditTemplateActivity.class, started);
            AppDriver.waitFor(() -> templates.getListView().getCount() > 0);
            templates.findViewById(R.id.done).performClick();
            AppDriver.waitFor(templates::isFinishing);
            // Hands the template screen's result code back to the active-layer screen, as Android
            // would on return. The check below then expects RESULT_OK from the active-layer
            // screen.
            shadowOf(screen).receiveResult(started, shadowOf(templates).getResultCode(), null);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Only this result makes the map take the new active layer. The Session and title checks
        // that follow depend on it.
        shadowOf(map).receiveResult(intent, Activity.RESULT_OK, null);
    }

    @Test
    public void choosingTrafficLightsMakesItTheActiveLayer() {
        OpenLayersMapActivity map = app.login();
        Intent intent = WorkspacesActivityTest.fromLayersMenu(map, R.id.action_active_layer);
        ActiveLayerActivity screen = choose(intent, 2);
        assertEquals("Next >", ((Button) screen.findViewById(R.id.next)).getText().toString());
        next(map, intent, screen);
        assertEquals(811L, (long) Session.getSession().getCurrentActiveLayer().getLayerId());
        assertNull(Session.getSession().getCurrentEditTemplate());  // Traffic Lights can't be edited
        assertEquals("Field Survey - Traffic Lights", map.getTitle().toString());
    }

    @Test
    public void listsVisibleVectorLayersAndNoneClearsTheActiveLayerAndTemplateLoadsAgain() {
        OpenLayersMapActivity map = app.login();
        Intent intent = WorkspacesActivityTest.fromLayersMenu(map, R.id.action_active_layer);
        ActiveLayerActivity screen = AppDriver.start(ActiveLayerActivity.class, intent);
        ListView list = screen.getListView();
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            captions.add(((Layer) list.getItemAtPosition(i)).getLayerCaption());
        }
        assertEquals(Arrays.asList("NONE", "Survey Points", "Traffic Lights", "Wards"), captions);
        // Survey Points, at row 1, starts checked because it is the active layer right after
        // login.
        assertEquals(1, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(0);
        assertEquals("Done", ((Button) screen.findViewById(R.id.next)).getText().toString());
        next(map, intent, screen);
        assertNull(Session.getSession().getCurrentActiveLayer());
        assertEquals("Field Survey", map.getTitle().toString());

        // Keeps the list object itself. The wait below compares by identity, so it ends only when
        // the session holds a newly loaded list.
        List<?> fields = Session.getSession().getCurrentEditTemplateFields();
        intent = WorkspacesActivityTest.fromLayersMenu(map, R.id.action_active_layer);
        next(map, intent, choose(intent, 1));
        assertEquals(101L, (long) Session.getSession().getCurrentEditTemplate().getEditTemplateId());
        AppDriver.waitFor(() -> Session.getSession().getCurrentEditTemplateFields() != fields);
        assertEquals(16, Session.getSession().getCurrentEditTemplateFields().size());
        assertEquals("Field Survey - Survey Points", map.getTitle().toString());
    }

    @Test
    public void doneWaitsForTheTemplatesAndTakesTheChosenOnesFieldsOnlyWhereAllowed() throws Exception {
        app.login();
        app.server.refused = "GET params/layer/810/edittemplates";
        EditTemplateActivity failed = AppDriver.start(EditTemplateActivity.class);
        AppDriver.dialog("Error");
        assertFalse(failed.findViewById(R.id.done).isEnabled());

        app.server.refused = null;
        EditTemplateActivity templates = AppDriver.start(EditTemplateActivity.class);
        ListView list = templates.getListView();
        AppDriver.waitFor(() -> list.getAdapter() != null && templates.findViewById(R.id.done).isEnabled());
        // A real touch goes through the list's own handling, as a finger would. The locked case
        // below shows that such a tap can leave the first row checked.
        tap(list, 2);
        assertEquals(2, list.getCheckedItemPosition());
        templates.findViewById(R.id.done).performClick();
        AppDriver.waitFor(templates::isFinishing);
        assertEquals(102L, (long) Session.getSession().getCurrentEditTemplate().getEditTemplateId());
        assertEquals(2, Session.getSession().getCurrentEditTemplateFields().size());

        // Reflection writes the private field on the very Layer object the session holds, so the
        // next screen sees a locked layer.
        Field canEdit = Layer.class.getDeclaredField("canEditAttributes");  // a layer whose attributes are locked
        canEdit.setAccessible(true);
        canEdit.set(Session.getSession().getCurrentActiveLayer(), false);
        EditTemplateActivity locked = AppDriver.start(EditTemplateActivity.class);
        AppDriver.waitFor(() -> locked.getListView().getAdapter() != null);
        tap(locked.getListView(), 2);
        assertEquals(0, locked.getListView().getCheckedItemPosition());
    }

    /** Taps the row as a finger does. */
    private static void tap(ListView list, int position) {
        // getChildAt counts the rows on screen. Its index equals the adapter position only while
        // the list shows its first row at the top.
        View row = list.getChildAt(position);
        // Coordinates are in the list's space: the row's horizontal centre, and its top plus half
        // its height.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up follows down after 10 ms, well short of a long press, so the gesture reads as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper one second ahead, so that the click the tap posts is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
