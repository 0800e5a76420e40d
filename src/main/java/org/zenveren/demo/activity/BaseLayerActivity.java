/*
 * Lists the session's base layers as a single-choice list with the current base layer checked. A
 * tap stores that layer as the session's base layer and returns RESULT_OK.
 */
package org.zenveren.demo.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.swagger.client.model.Layer;

import java.util.ArrayList;
import java.util.List;

import org.zenveren.demo.Session;
import org.zenveren.demo.util.AppUtil;

/**
 * Activity to allow user to select the base layer (including "None").
 */
public class BaseLayerActivity extends ListActivity {

    private List<Layer> baseLayers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.initActivity(this);

        if(savedInstanceState != null) {
            Session.restore((Session)savedInstanceState.getSerializable("Session"));
        }

        Session session = Session.getSession();
        Layer current = session.getCurrentBaseLayer();
        // Stays -1, leaving nothing checked, when there is no current base layer or it is not
        // among the listed ones.
        int checked = -1;
        for (Layer layer : session.getLayers()) {
            if (layer.getIsBaseLayer()) {
                // Layers are matched by id, not by object. The index is taken before adding, so it
                // is the layer's position in baseLayers. For example, base layers A and C with C
                // current give baseLayers [A, C] and checked 1.
                if (current != null && layer.getLayerId().equals(current.getLayerId())) {
                    checked = baseLayers.size();
                }
                baseLayers.add(layer);
            }
        }

        // Layer.toString() is its caption
        getListView().setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, baseLayers));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (checked >= 0) {
            getListView().setItemChecked(checked, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("Session", Session.getSession());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Session.getSession().setCurrentBaseLayer(baseLayers.get(position));
        setResult(RESULT_OK);
        finish();
    }
}
