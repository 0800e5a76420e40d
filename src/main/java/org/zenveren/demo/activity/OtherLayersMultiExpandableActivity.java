/*
 * Builds a tree of the session's non-base map layers, grouped by slash-separated group paths, and
 * shows it in an expandable RecyclerView list. loadData must run before the adapter is created,
 * because the adapter is filled from rootGroup's children. Tapping a layer row flips its
 * visibility, and tapping a group row opens or closes it. A long press on a layer offers an
 * opacity screen, and the layer is handed to that screen through Session. The Next button opens
 * ActiveLayerActivity, and an OK result from it finishes this screen with OK as well.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.oissela.software.multilevelexpindlistview.MultiLevelExpIndListAdapter;

import io.swagger.client.model.Layer;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.activity.adapter.LayerAdapter;
import org.zenveren.demo.activity.adapter.LayerData;
import org.zenveren.demo.activity.adapter.LayerGroupData;
import org.zenveren.demo.util.AppUtil;

public class OtherLayersMultiExpandableActivity extends Activity implements View.OnClickListener {

    /**
     * Request code that onActivityResult uses to recognise the result coming back from
     * ActiveLayerActivity.
     */
    private static final int REQ_ACTIVE_LAYER = 100;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    private LayerAdapter adapter;

    private Button nextButton;

    /**
     * Synthetic root named "Other Layers". Only its children are added to the adapter, so the root
     * itself never appears as a row.
     */
    private LayerGroupData rootGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_layers_multi_expandable);

        AppUtil.initActivity(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Must run before the adapter is filled, since rootGroup stays null until loadData sets
        // it.
        loadData();

        this.adapter = new LayerAdapter();
        adapter.addAll(rootGroup.getChildren());
        recyclerView.setAdapter(adapter);

        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Maps the tapped row view to its adapter position, which indexes the flattened
                // list of currently expanded items.
                int equivPosition = recyclerView.getChildPosition(view);
                MultiLevelExpIndListAdapter.ExpIndData data = adapter.getItemAt(equivPosition);

                if (data instanceof LayerData) {

                    Layer layer = ((LayerData) data).getLayer();

                    // The visibility change is made on the Layer object itself, and the checkbox
                    // is then set from the new value so the model and the row agree.
                    layer.setVisibility(!layer.getVisibility());
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.layer_selected);
                    checkBox.setChecked(layer.getVisibility());

                } else {

                    // An odd number of toggles leaves the group in the opposite state
                    adapter.toggleGroup(equivPosition);
                    adapter.toggleGroup(equivPosition);
                    adapter.toggleGroup(equivPosition);
                }
            }
        });

        // Expand, collapse, expand leaves the first top-level group expanded when the screen
        // opens. Position 0 is a group, because loadData never adds a layer directly to the root.
        adapter.expandGroup(0);
        adapter.collapseGroup(0);
        adapter.expandGroup(0);

        adapter.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

                int position = recyclerView.getChildPosition(view);

                MultiLevelExpIndListAdapter.ExpIndData data = adapter.getItemAt(position);

                if (data instanceof LayerData) {

                    // Declared final so that the menu-item listener below can capture it.
                    final Layer layer = ((LayerData) data).getLayer();

                    contextMenu.setHeaderTitle(layer.getLayerCaption());
                    MenuItem menuItem = contextMenu.add("Change Opacity");
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            showOpacityScreen(layer);
                            return true;
                        }
                    });
                }
            }
        });

    }

    private void showOpacityScreen(Layer layer) {
        // OpacityActivity receives the layer through Session, not through the intent.
        Session.getSession().setSelectedLayer(layer);
        startActivity(new Intent(this, OpacityActivity.class));
    }

    /**
     * For each non-base layer, this walks or creates one group per path segment under rootGroup
     * and adds the layer to the last group. For example, "Water/Pipes" gives root > Water > Pipes,
     * with the layer placed under Pipes.
     */
    private void loadData() {

        this.rootGroup = new LayerGroupData("Other Layers");

        for (Layer layer: Session.getSession().getLayers()) {
            if (!layer.getIsBaseLayer()) {
                String layerGroup = layer.getLayerGroup();
                String[] groups = layerGroup.split("/");
                LayerGroupData currentLayerGroup = rootGroup;
                for(String group: groups) {
                    currentLayerGroup = getSubGroup(currentLayerGroup, group);
                }
                LayerData layerData = new LayerData(layer);
                currentLayerGroup.addChild(layerData);
            }
        }
    }

    /**
     * Returns the child group of parentGroup whose name matches ignoring case, or creates and
     * appends a new one. The loop does not break, so if several groups match, the last one wins.
     * For example, "water" reuses an existing "Water" group.
     */
    private LayerGroupData getSubGroup(LayerGroupData parentGroup, String groupName) {

        LayerGroupData group = null;
        for (MultiLevelExpIndListAdapter.ExpIndData subData: parentGroup.getChildren()) {
            if (subData instanceof LayerGroupData) {
                LayerGroupData subGroup = (LayerGroupData) subData;
                if (subGroup.getName().equalsIgnoreCase(groupName))
                    group = subGroup;
            }
        }


        if (group==null) {
            group = new LayerGroupData(groupName);
            parentGroup.addChild(group);
        }

        return group;
    }

    @Override
    public void onClick(View view) {

        if (view==nextButton) {

            Intent intent = new Intent(this, ActiveLayerActivity.class);
            startActivityForResult(intent, REQ_ACTIVE_LAYER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Passes OK on without data and closes this screen. Any other result leaves this screen
        // open.
        if (requestCode==REQ_ACTIVE_LAYER && resultCode== Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
