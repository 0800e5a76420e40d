/*
 * Shows a single-choice list of filters supplied by the hosting activity, with a NONE entry
 * prepended, and reports the chosen one back. onAttach casts the activity to FilterDialogListener,
 * and onCreateDialog pulls the filter list and the current filter from it. The OK button calls
 * changeFilter with the last row tapped, or with the preselected filter if no row was tapped.
 * Cancel does nothing, so the activity only hears about confirmed choices.
 */
package org.zenveren.demo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.zenveren.demo.api.model.Filter;
import org.zenveren.demo.util.GuiUtil;

/**
 * Dialog that allows you to choose a filter from a radio list.
 *
 */

public class FilterDialog extends DialogFragment {

    /**
     * Set in onAttach, which runs before onCreateDialog, so the builder and the button handlers
     * can call it.
     */
    private FilterDialogListener listener;

    final List<Filter> filters = new ArrayList<Filter>();

    /**
     * Starts as the listener's filter, falling back to NONE, and is overwritten by each row tap;
     * OK sends whatever it holds.
     */
    private Filter currentFilter;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            listener = (FilterDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Choose Filter");

        filters.addAll(listener.getFilters());
        Filter none = new Filter();
        none.setFilterCaption("NONE");
        none.setFilterDescription("NONE");
        none.setFilterId(0L);
        // Inserting at 0 shifts every listener filter down one place, so a filter at listener
        // position 3 appears at row 4.
        filters.add(0, none);

        currentFilter = listener.getCurrentFilter();
        if (currentFilter == null) {
            currentFilter = filters.get(0);
        }

        int initial = 0;
        if (currentFilter != null) {
            initial = getFilterIndex(currentFilter.getFilterId());
        }

        ArrayAdapter<Filter> adapter = new ArrayAdapter<Filter>(getActivity(), android.R.layout.simple_list_item_single_choice, filters);

        builder.setSingleChoiceItems(adapter, initial, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        currentFilter = filters.get(which);
                    }

                });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        listener.changeFilter(currentFilter);
                    }

                });

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();

        GuiUtil.changeAlertDialogColors(dialog);

        return dialog;
    }

    /**
     * Linear search by id; an id not in the list gives 0, which preselects NONE.
     */
    private int getFilterIndex(long filterId) {

        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);
            if (filter.getFilterId() == filterId) {
                return i;
            }
        }

        return 0;
    }

    public interface FilterDialogListener {

        public Filter getCurrentFilter();

        public List<Filter> getFilters();

        public void changeFilter(Filter filter);

    }

}
