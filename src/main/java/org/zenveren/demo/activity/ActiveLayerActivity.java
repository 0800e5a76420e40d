/*
 * Lets the user pick which visible, non-base vector layer in the shared Session becomes the active
 * layer, or choose a "NONE" entry to clear it. onCreate builds the filtered list with the
 * placeholder at position 0, checks the row of the current active layer, and keeps the button
 * label in step with the selection. Pressing the button either clears the active layer and
 * finishes, or stores the chosen layer and opens EditTemplateActivity. A RESULT_OK from that
 * editor also finishes this activity with RESULT_OK.
 */
package org.zenveren.demo.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import io.swagger.client.model.Layer;

import java.util.ArrayList;
import java.util.List;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.util.AppUtil;

/**
 * Activity to allow user to select an active layer.
 */
public class ActiveLayerActivity extends ListActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the template editor's result.
     */
    private static final int REQ_EDIT_TEMPLATE = 100;

    /**
     * Position 0 is always the "NONE" placeholder, so list positions index straight into this
     * list.
     */
    private List<Layer> selectableLayers;

    private Button nextButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_active_layer);
        AppUtil.initActivity(this);

        //
        // components
        //

        this.nextButton = (Button) findViewById(R.id.next);
        this.nextButton.setOnClickListener(this);

        //
        // set up the list view with our choices
        //

        this.determineSelectableLayers();
        MyLayerAdapter adapter = new MyLayerAdapter(this, this.selectableLayers);

        getListView().setAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A result of -1 means there is no active layer, or it no longer passes the filter (for
        // example it was hidden). That case falls back to row 0, "NONE".
        int cal = this.selectableLayers.indexOf(Session.getSession().getCurrentActiveLayer());
        if (cal < 0) {
            cal = 0;
        }
        getListView().setItemChecked(cal, true);

        // Runs after the initial check so the label matches it, e.g. "Done" when row 0 is checked.
        this.updateButtons();

    }


    /**
     * Determine which layers are eligible to be the "active" layers.  The following rules
     * apply:
     * <ul>
     *   <li>The layer must not be a base map layer</li>
     *   <li>The layer must be visible</li>
     *   <li>The layer must be a vector layer</li>
     * </ul>
     */
    private void determineSelectableLayers() {

        this.selectableLayers = new ArrayList<>();
        // The placeholder supplies only its caption; it never reaches the Session, because
        // choosing position 0 stores null instead.
        Layer none = new Layer();
        none.setLayerCaption("NONE");
        this.selectableLayers.add(none);

        List<Layer> temp = Session.getSession().getLayers();
        for(Layer l : temp) {
            // A layer is skipped if it fails any one of the three tests.
            if (!l.getIsBaseLayer() && l.getVisibility() && l.getLayerType() == Layer.LayerTypeEnum.VECTOR) {
                this.selectableLayers.add(l);
            }
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Runs after the list has moved its single check to the clicked row, so the label reflects
        // the new choice.
        this.updateButtons();
    }


    @Override
    public void onClick(View v) {

        if (v == this.nextButton) {

            //
            // set the active layer
            //

            int pos = getListView().getCheckedItemPosition();
            if (pos == 0) {
                //
                // "NONE" selected: clear the active layer and finish.
                //
                Session.getSession().setCurrentActiveLayer(null);
                setResult(RESULT_OK);
                finish();
            }
            else {
                Layer selectedLayer = this.selectableLayers.get(pos);
                // Reference comparison. Re-choosing the current layer keeps its selected features
                // and edit template. A different layer resets the feature index to -1 and clears
                // both features and template.
                if (selectedLayer != Session.getSession().getCurrentActiveLayer()) {
                    Session.getSession().setCurrentActiveLayer(selectedLayer);
                    Session.getSession().setSelectedFeatureIndex(-1);
                    Session.getSession().setSelectedFeatures(null);
                    Session.getSession().setCurrentEditTemplate(null);
                }


                //
                // navigate to the edit template activity
                //
                Intent intent = new Intent(this, EditTemplateActivity.class);
                // The editor's outcome arrives in onActivityResult under REQ_EDIT_TEMPLATE.
                startActivityForResult(intent, REQ_EDIT_TEMPLATE);
            }
        }
    }


    /**
     * Shows "Done" when nothing or "NONE" is selected, otherwise "Next >".
     */
    private void updateButtons() {

        int curSel = getListView().getCheckedItemPosition();
        // Covers -1 (no row checked) and 0 (the "NONE" row); both make the button finish rather
        // than advance.
        if (curSel <= 0) {
            // no selection, change "next" to "done"
            this.nextButton.setText("Done");
        }
        else {
            this.nextButton.setText("Next >");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancel, leaves this list open so the user can choose again.
        if (requestCode == REQ_EDIT_TEMPLATE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }


    //
    // adapter showing each layer's caption in a single-choice list row
    //
    public class MyLayerAdapter extends ArrayAdapter<Layer> {

        public MyLayerAdapter(Context context, List<Layer> objects) {

            // The same single-choice row layout is inflated in getView, so each row has the
            // checkable text1 view.
            super(context, android.R.layout.simple_list_item_single_choice, objects);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            Layer selectable = getItem(position);

            // Recycled rows are reused as they are; only their caption text is replaced below.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            } else {
                view = convertView;
            }

            TextView titleText = (TextView) view.findViewById(android.R.id.text1);
            titleText.setText(selectable.getLayerCaption());

            return view;
        }

    }

}
