/*
 * Tests of the layer choice screen, which lists layers under foldable groups in a RecyclerView.
 * rows() turns the rows on screen into caption strings, and click() finds a row by that exact
 * string. Ticks and opacity changes are checked in the session's layer list, and the map's redraw
 * is checked through the scripts recorded by MapPage. WorkspacesActivityTest provides the ways in
 * and out: opening the screen from the map's layers menu, and handing its result back to the map.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class OtherLayersMultiExpandableActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    /** The rows as the user sees them: caption, and [x] / [ ] for a layer's check box. */
    private static List<String> rows(RecyclerView recycler) {
        // One second of looper time is run, so changes posted to the main thread settle before the
        // rows are read. Only child views attached to the recycler are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            CheckBox box = row.findViewById(R.id.layer_selected);
            rows.add(((TextView) row.findViewById(R.id.layer_name)).getText()
                    + (box.getVisibility() != View.VISIBLE ? "" : box.isChecked() ? " [x]" : " [ ]"));
        }
        return rows;
    }

    private static void click(RecyclerView recycler, String caption) {
        // The caption must match exactly, tick mark included. Otherwise indexOf gives -1,
        // getChildAt returns null and performClick throws.
        recycler.getChildAt(rows(recycler).indexOf(caption)).performClick();
    }

    @Test
    public void hidesALayerByGroupAndChangesAnOpacityThenTheMapRedraws() {
        OpenLayersMapActivity map = app.login();
        Intent intent = WorkspacesActivityTest.fromLayersMenu(map, R.id.action_other_layers);
        OtherLayersMultiExpandableActivity screen = AppDriver.start(OtherLayersMultiExpandableActivity.class, intent);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // At first only "Survey" is unfolded. "Roads" and "Boundaries" are folded.
        assertEquals(Arrays.asList("Survey", "Survey Points [x]", "Roads", "Boundaries"), rows(recycler));
        // Unfolding "Roads" shows "Main" and "Minor". Unfolding "Main" shows "Traffic Lights", and
        // clicking that row unticks the layer.
        click(recycler, "Roads");
        click(recycler, "Main");
        click(recycler, "Traffic Lights [x]");
        assertEquals(Arrays.asList("Survey", "Survey Points [x]", "Roads", "Main", "Traffic Lights [ ]", "Minor",
                "Boundaries"), rows(recycler));
        assertFalse(Session.getSession().getLayers().get(2).getVisibility());  // Traffic Lights

        // Child 1 is the "Survey Points" row.
        recycler.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // "Change Opacity"
        OpacityActivity opacity = AppDriver.start(OpacityActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("Opacity for Survey Points", ((TextView) opacity.findViewById(R.id.header)).getText().toString());
        // The slider starts at the layer's full opacity.
        assertEquals("100%", ((TextView) opacity.findViewById(R.id.status)).getText().toString());
        ((SeekBar) opacity.findViewById(R.id.slider)).setProgress(40);
        assertEquals("40%", ((TextView) opacity.findViewById(R.id.status)).getText().toString());

        // The screen returns RESULT_CANCELED, yet the map still redraws from the changed session
        // layers.
        WorkspacesActivityTest.returnToMap(map, intent, Activity.RESULT_CANCELED);
        // The unticked layer is no longer drawn.
        assertFalse(MapPage.scripts.stream().anyMatch(s -> s.startsWith("addWMSLayerFiltered(811, ")));
        // The slider's 40 reaches the page as an opacity of 0.4.
        assertTrue(MapPage.scripts.stream().anyMatch(s -> s.startsWith("addWMSLayerFiltered(810, ") && s.contains(", 0.4, ")));
    }

    @Test
    public void aGroupClickOnlyFoldsItAndNextChoosesTheActiveLayer() {
        OpenLayersMapActivity map = app.login();
        Intent intent = WorkspacesActivityTest.fromLayersMenu(map, R.id.action_other_layers);
        OtherLayersMultiExpandableActivity screen = AppDriver.start(OtherLayersMultiExpandableActivity.class, intent);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        click(recycler, "Survey");
        // Clicking a group only folds it.
        assertEquals(Arrays.asList("Survey", "Roads", "Boundaries"), rows(recycler));
        // The layer under the folded group keeps its visibility.
        assertTrue(Session.getSession().getLayers().get(1).getVisibility());  // Survey Points

        screen.findViewById(R.id.next).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActiveLayerActivity.class.getName(), next.getComponent().getClassName());
        // When the active layer screen returns OK, this screen finishes and passes RESULT_OK on.
        shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
