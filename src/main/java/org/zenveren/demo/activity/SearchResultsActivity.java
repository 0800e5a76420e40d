/*
 * Lists the results of the last search held in Session and returns the chosen result's coordinates
 * to the caller. Session's search-type flag, set by SearchActivity before this screen opens,
 * chooses between the address list and the addresses of the found erf. onListItemClick checks the
 * same flag, so the list shown and the list indexed always agree. Each kind of result uses its own
 * ArrayAdapter that shows one line per address.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.swagger.client.model.ErfWithNADAddressesNadAddresses;
import io.swagger.client.model.NADAddress;

import java.util.List;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.util.AppUtil;

public class SearchResultsActivity extends ListActivity {

    /**
     * Only one of these two lists is filled, depending on the search-type flag.
     */
    List<NADAddress> items;
    List<ErfWithNADAddressesNadAddresses> erfItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        AppUtil.initActivity(this);

        if (Session.getSession().isSearchTypeAddress()) {
            items = Session.getSession().getNadAddresses();
            NADAddressAdapter adapter = new NADAddressAdapter(this, items);
            getListView().setAdapter(adapter);
        } else {
            erfItems = Session.getSession().getErfWithNADAddresses().getNadAddresses();
            // When the erf has no address list, the adapter is cleared and the screen shows no
            // rows.
            if(erfItems != null){
                ErfWithNADAddressesNadAddressesAdapter adapter = new ErfWithNADAddressesNadAddressesAdapter(this, erfItems);
                getListView().setAdapter(adapter);
            }else{
                getListView().setAdapter(null);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Intent intent = new Intent();

        if (Session.getSession().isSearchTypeAddress()) {
            // The adapter wraps this same list, so the tapped position indexes it directly.
            NADAddress selectedItem = items.get(position);
            // The extras are plain doubles stored under "latitude" and "longitude". SearchActivity
            // forwards this intent unchanged to its own caller.
            intent.putExtra("latitude", selectedItem.getCentLatitude().doubleValue());
            intent.putExtra("longitude", selectedItem.getCentLongitude().doubleValue());
        } else {
            ErfWithNADAddressesNadAddresses erfItem = erfItems.get(position);
            intent.putExtra("latitude", erfItem.getCentLatitude().doubleValue());
            intent.putExtra("longitude", erfItem.getCentLongitude().doubleValue());
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Shows each address on one line as street number, street name, suburb and city, separated as
     * "no name, suburb, city".
     */
    public class NADAddressAdapter extends ArrayAdapter<NADAddress> {

        public NADAddressAdapter(Context context, List<NADAddress> addresses) {
            super(context, android.R.layout.simple_list_item_1, addresses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get the data item for this position
            NADAddress item = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
            text1.setText(item.getStreetNo() + " " + item.getStreetName() + ", " + item.getSuburb() + ", " + item.getCity());

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Uses the same one-line format for addresses from an erf search. The two model types share
     * getter names but are separate classes, so each needs its own adapter.
     */
    public class ErfWithNADAddressesNadAddressesAdapter extends ArrayAdapter<ErfWithNADAddressesNadAddresses>{

        public ErfWithNADAddressesNadAddressesAdapter(Context context, List<ErfWithNADAddressesNadAddresses> addresses) {
            super(context, android.R.layout.simple_list_item_1, addresses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ErfWithNADAddressesNadAddresses item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
            text1.setText(item.getStreetNo() + " " + item.getStreetName() + ", " + item.getSuburb() + ", " + item.getCity());

            // Return the completed view to render on screen
            return convertView;

        }
    }
}
