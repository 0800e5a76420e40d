package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
        shadowOf(screen.getListView()).performItemClick(position);
        return screen;
    }

    /** Presses the active-layer screen's button, goes through the edit-template screen if it opens, and returns to the map. */
    private static void next(OpenLayersMapActivity map, Intent intent, ActiveLayerActivity screen) {
        screen.findViewById(R.id.next).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null) {
            EditTemplateActivity templates = AppDriver.start(EditTemplateActivity.class, started);
            AppDriver.waitFor(() -> templates.getListView().getCount() > 0);
            templates.findViewById(R.id.done).performClick();
            shadowOf(screen).receiveResult(started, shadowOf(templates).getResultCode(), null);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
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
        assertEquals(1, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(0);
        assertEquals("Done", ((Button) screen.findViewById(R.id.next)).getText().toString());
        next(map, intent, screen);
        assertNull(Session.getSession().getCurrentActiveLayer());
        assertEquals("Field Survey", map.getTitle().toString());

        List<?> fields = Session.getSession().getCurrentEditTemplateFields();
        intent = WorkspacesActivityTest.fromLayersMenu(map, R.id.action_active_layer);
        next(map, intent, choose(intent, 1));
        assertEquals(101L, (long) Session.getSession().getCurrentEditTemplate().getEditTemplateId());
        AppDriver.waitFor(() -> Session.getSession().getCurrentEditTemplateFields() != fields);
        assertEquals(16, Session.getSession().getCurrentEditTemplateFields().size());
        assertEquals("Field Survey - Survey Points", map.getTitle().toString());
    }
}
