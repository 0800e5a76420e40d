/*
 * Lists the properties of one feature from the session's selected GeoJSON features as caption and
 * value rows. onCreate reads the feature's position from the FeatureIndex argument and hands a
 * copy of its properties to the adapter. The adapter turns each entry into a row: the key becomes
 * a caption through AppUtil, and the value becomes text.
 */
package org.zenveren.demo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.filosganga.geogson.model.Feature;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.util.AppUtil;

/**
 * Shows the details of a single feature
 * 
 */
public class FeatureInfoFragment extends ListFragment {

	public final static String FEATURE_INDEX_ARG = "FeatureIndex";

	private int featureIndex;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// ListFragment expects this layout to hold a ListView with id android.R.id.list for
		// setListAdapter to use.
		return inflater.inflate(R.layout.activity_feature_info, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Check if we were passed the feature index
		if (getArguments() != null) {
			// Without arguments featureIndex keeps its default 0, so the first selected feature is
			// shown.
			featureIndex = getArguments().getInt(FEATURE_INDEX_ARG);
		}

		// Get the selected feature from session
		Feature feature = Session.getSession().getSelectedGeoJsonFeatures().get(featureIndex);

		// Set the list adapter
		setListAdapter(new FeatureAdapter(getActivity(), new LinkedHashMap<>(feature.properties())));
	}

	private class FeatureAdapter extends BaseAdapter {

		private Context context;
		private LinkedHashMap<String, JsonElement> properties;

		private FeatureAdapter(Context context, LinkedHashMap<String, JsonElement> properties) {
			this.context = context;
			this.properties = new LinkedHashMap<String, JsonElement>(properties);
			// The adapter works on its own copy, so removing the bbox key here leaves the map
			// passed in untouched; rows follow the map's iteration order.
			this.properties.remove("bbox");
		}

		@Override
		public int getCount() {

			return properties.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.feature_info_item, null);
			}

			String key = mapKeyAtIndex(properties, position);
			String caption = AppUtil.captionForField(key);
			caption = caption.trim();

			JsonElement value = properties.get(key);
			TextView captionTextView = (TextView) convertView.findViewById(R.id.name);
			TextView valueTextView = (TextView) convertView.findViewById(R.id.value);

			captionTextView.setText(Html.fromHtml(caption));

			if (value != null) {
				// Primitives print without JSON quotes, so the string "abc" shows as abc; objects
				// and arrays print as JSON text. A JSON null is not a primitive and prints as
				// null, which the next check turns into an empty value.
				String valueString = value.isJsonPrimitive() ? value.getAsString() : value.toString();
				valueString = valueString.trim();
				if(!valueString.equalsIgnoreCase("null")) {
					valueTextView.setText(valueString);
				} else {
					valueTextView.setText("");
				}
			} else {
				valueTextView.setText(null);
			}

			return convertView;
		}

		private String mapKeyAtIndex(LinkedHashMap<String, JsonElement> properties, int index) {

			// Builds a key array on every call, so each row costs a pass over all keys; position
			// must be below getCount.
			return (String) properties.keySet().toArray()[index];
		}

	}
}
