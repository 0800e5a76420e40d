/*
 * Displays a fixed locked screen by inflating fragment_housing_inspection_locked; it holds no
 * state or logic.
 */
package org.zenveren.demo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zenveren.demo.R;

/**
 * Shows the locked housing inspection screen
 *
 */
public class HousingInspectionLockedFragment extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.fragment_housing_inspection_locked, container, false);
	}

}
