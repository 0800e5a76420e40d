/*
 * Lets the user of the hosting activity pick a sort order from a single-choice list whose first
 * row is a NONE entry with id 0. The activity supplies the orders and the current one through
 * SortOrderDialogListener. It receives the pick through changeSortOrder only when OK is pressed.
 */
package org.zenveren.demo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import io.swagger.client.model.Index;

import java.util.ArrayList;
import java.util.List;

import org.zenveren.demo.util.GuiUtil;

/**
 * This dialog allows you to choose a sort order from a radio list.
 * 
 */
public class SortOrderDialog extends DialogFragment {

	private SortOrderDialogListener listener;

	private Index currentSortOrder;

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {
			listener = (SortOrderDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SortOrderDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Choose Sort Order");

		final List<Index> sortOrders = new ArrayList<Index>();
		sortOrders.addAll(listener.getSortOrders());
		Index none = new Index();
		none.setIndexDescription("NONE");
		none.setIndexCaption("NONE");
		none.setIndexId(0L);
		// NONE sits at row 0, so listener order i is shown at row i + 1.
		sortOrders.add(0, none);

		// May be null; there is no fallback to NONE here, so pressing OK without tapping a row
		// passes null to changeSortOrder.
		currentSortOrder = listener.getCurrentSortOrder();

		int initial = 0;
		if (currentSortOrder != null) {
			// indexOf matches by equals; when no element matches it returns -1, and
			// setSingleChoiceItems then checks no row.
			initial = sortOrders.indexOf(currentSortOrder);
		}
		ArrayAdapter<Index> adapter = new ArrayAdapter<Index>(getActivity(), android.R.layout.simple_list_item_single_choice, sortOrders);

		builder.setSingleChoiceItems(adapter, initial, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				currentSortOrder = sortOrders.get(which);
			}

		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				listener.changeSortOrder(currentSortOrder);
			}

		});

		builder.setNegativeButton("Cancel", null);

		AlertDialog dialog = builder.create();

		GuiUtil.changeAlertDialogColors(dialog);

		return dialog;
	}

	public interface SortOrderDialogListener {

		public Index getCurrentSortOrder();

		public List<Index> getSortOrders();

		public void changeSortOrder(Index index);

	}

}
