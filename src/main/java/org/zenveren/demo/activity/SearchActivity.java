/*
 * Lets the user search for a location either by street address or by city plus erf number, and a
 * spinner chooses which form is shown. The spinner's starting choice comes from the "SearchType"
 * intent extra. search() checks the visible form's fields, shows a progress dialog and starts an
 * asynchronous AddressesApi call. The callbacks dismiss the dialog, then either show the error or
 * store the results in Session and open SearchResultsActivity. When that screen returns OK, its
 * data is passed back to this screen's caller; currentSearchType, set by searchTypeChanged,
 * decides which branch search() takes.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AddressesApi;
import io.swagger.client.model.OKResponseAddressSearch;
import io.swagger.client.model.OKResponseAddressSearchResult;
import io.swagger.client.model.OKResponseAddressStandNo;
import io.swagger.client.model.OKResponseAddressStandNoResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

public class SearchActivity extends Activity {

    private static final String TAG = SearchActivity.class.getName();

    /**
     * These strings serve as the spinner labels and as the values compared in searchTypeChanged
     * and search. Callers pass one of them as the "SearchType" extra.
     */
    public static final String SEARCH_TYPE_STREET_ADDRESS = "Street Address";
    public static final String SEARCH_TYPE_ERF_NO = "Erf No";

    private static final int REQ_SEARCH_RESULTS = 100;

    private ViewGroup addressLayout;
    private ViewGroup erfLayout;
    private Spinner searchTypeSpinner;

    private EditText addressField;
    private Button searchButton;

    private EditText cityField;
    private EditText erfField;
    private EditText portionField;

    /**
     * Starts as the street address type, but searchTypeChanged overwrites it at the end of
     * onCreate.
     */
    private String currentSearchType = SEARCH_TYPE_STREET_ADDRESS;
    private List<String> searchTypes = new ArrayList<String>();

    /**
     * Shared by both search branches and their callbacks. It is set when a search starts and
     * dismissed by whichever callback fires.
     */
    private ProgressDialog progressDialog;

    /**
     * The order of the adds fixes the spinner positions: 0 is street address and 1 is erf no.
     * onItemSelected maps a position back through this list.
     */
    public SearchActivity() {
        searchTypes.add(SEARCH_TYPE_STREET_ADDRESS);
        searchTypes.add(SEARCH_TYPE_ERF_NO);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        AppUtil.initActivity(this);

        // Session is restored from the bundle only when one is passed in, which happens when the
        // activity is being recreated.
        if (savedInstanceState!=null) {
            Session session = (Session) savedInstanceState.getSerializable("Session");
            Session.restore(session);
        }

        addressLayout = (ViewGroup)findViewById(R.id.address_layout);
        erfLayout = (ViewGroup)findViewById(R.id.erf_layout);
        searchTypeSpinner = (Spinner)findViewById(R.id.search_type);
        addressField = (EditText)findViewById(R.id.address_field);
        searchButton = (Button)findViewById(R.id.search_button);

        cityField = (EditText) findViewById(R.id.city_field);
        erfField = (EditText) findViewById(R.id.erf_field);
        portionField = (EditText) findViewById(R.id.portion_field);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked on search");
                search();
            }
        });

        ArrayAdapter<String> searchTypesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, searchTypes);
        searchTypeSpinner.setAdapter(searchTypesAdapter);
        // Selects the spinner row that matches the extra. With the list above, "Erf No" gives
        // index 1.
        searchTypeSpinner.setSelection(searchTypes.indexOf(getIntent().getStringExtra("SearchType")));

        searchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                searchTypeChanged(searchTypes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arrayAdapter) {

            }
        });
        // Called directly so that the right form is shown and focused before any spinner event
        // arrives.
        searchTypeChanged(getIntent().getStringExtra("SearchType"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides both forms, then shows and focuses the one whose label matches ignoring case. A label
     * that matches neither leaves both forms hidden, but it is still stored as currentSearchType.
     */
    private void searchTypeChanged(String selectedItem) {

        addressLayout.setVisibility(View.GONE);
        erfLayout.setVisibility(View.GONE);

        if (selectedItem.equalsIgnoreCase(SEARCH_TYPE_STREET_ADDRESS)) {
            addressLayout.setVisibility(View.VISIBLE);
            GuiUtil.focus(this, addressField);
        } else if (selectedItem.equalsIgnoreCase(SEARCH_TYPE_ERF_NO)) {
            erfLayout.setVisibility(View.VISIBLE);
            GuiUtil.focus(this, cityField);
        }

        this.currentSearchType = selectedItem;
    }


    private void search() {

        Log.d(TAG, "Performing search");

        if (currentSearchType.equalsIgnoreCase(SEARCH_TYPE_STREET_ADDRESS)) {

            final String address = addressField.getText().toString();

            // Blank or whitespace-only input stops here with a warning, before any dialog is shown
            // or call is made.
            if (address.trim().length()==0) {
                GuiUtil.showWarning(this, "Please enter an address.");
                return;
            }

            // runOnUiThread runs the block at once when called on the main thread, which is where
            // the search button click arrives.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(SearchActivity.this, "Searching", "Please wait...", true);
                }
            });

            AddressesApi addressesApi;

            try {
                addressesApi = new AddressesApi(AppUtil.getApiClient());

                // Returns straight away, and the result arrives later through one of the callbacks
                // below. That is why the dialog is dismissed in the handlers and not here.
                addressesApi.addressSearchAsync(address, 1l, 50l, new ApiCallback<OKResponseAddressSearch>() {
                    @Override
                    public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                        onSearchAddressFailed(e.getMessage());
                    }

                    @Override
                    public void onSuccess(OKResponseAddressSearch result, int i, Map<String, List<String>> map) {
                        onSearchAddressCompleted(result.getResult());
                    }

                    @Override
                    public void onUploadProgress(long l, long l1, boolean b) {

                    }

                    @Override
                    public void onDownloadProgress(long l, long l1, boolean b) {

                    }
                });
            } catch (ApiException e) {
                // A failure while setting up the call is logged and shown as a warning. Failures
                // reported by the server come through onFailure instead.
                Log.e(TAG, e.getMessage(), e);
                GuiUtil.showWarning(this, e.getMessage());
            }

        } else if (currentSearchType.equalsIgnoreCase(SEARCH_TYPE_ERF_NO)) {

            String city = cityField.getText().toString();
            String erf = erfField.getText().toString();
            String portion = portionField.getText().toString();

            // City and erf number are required, while the portion may be left blank.
            if (city.trim().length()==0) {
                GuiUtil.showWarning(this, "Please enter a city or township.");
                return;
            }

            if (erf.trim().length()==0) {
                GuiUtil.showWarning(this, "Please enter erf no.");
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(SearchActivity.this, "Searching", "Please wait...", true);
                }
            });

            String fullErf = city + " " + erf;

            // A portion of "0", with surrounding spaces ignored, is sent as empty, the same as
            // leaving it blank. For example, " 0 " becomes "".
            if (portion.trim().equalsIgnoreCase("0"))
                portion = "";

            try {
                AddressesApi erfNumbersApi = new AddressesApi(AppUtil.getApiClient());

                // City, erf number and portion are sent as separate arguments.
                erfNumbersApi.addressStandSearchAsync(city, erf, portion, new ApiCallback<OKResponseAddressStandNo>() {
                    @Override
                    public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                        onSearchErfFailed(e.getMessage());
                    }

                    @Override
                    public void onSuccess(OKResponseAddressStandNo result, int i, Map<String, List<String>> map) {
                        onSearchErfCompleted(result.getResult());
                    }

                    @Override
                    public void onUploadProgress(long l, long l1, boolean b) {

                    }

                    @Override
                    public void onDownloadProgress(long l, long l1, boolean b) {

                    }
                });

            } catch (ApiException e) {
                Log.e(TAG, e.getMessage(), e);
                GuiUtil.showWarning(this, e.getMessage());
            }
        }
    }

    /**
     * Dismisses the dialog on the main thread and marks Session as an address search, so that
     * SearchResultsActivity shows the address list. It then stores the addresses and opens the
     * results screen for a result.
     */
    public void onSearchAddressCompleted(OKResponseAddressSearchResult result) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });

        Intent intent = new Intent(this, SearchResultsActivity.class);
        Session.getSession().setSearchTypeAddress(true);
        Session.getSession().setNadAddresses(result.getNadAddresses());
        startActivityForResult(intent, REQ_SEARCH_RESULTS);
    }

    /**
     * reason is final so the Runnable can capture it. The dismissal and the error message both run
     * on the main thread.
     */
    public void onSearchAddressFailed(final String reason) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                GuiUtil.showError(SearchActivity.this, reason);
            }
        });

    }

    /**
     * Works like the address path, but sets the flag to false and stores the stand record, whose
     * address list SearchResultsActivity reads.
     */
    public void onSearchErfCompleted(OKResponseAddressStandNoResult result) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });

        Intent intent = new Intent(this, SearchResultsActivity.class);
        Session.getSession().setSearchTypeAddress(false);
        Session.getSession().setErfWithNADAddresses(result.getStand());
        startActivityForResult(intent, REQ_SEARCH_RESULTS);
    }

    public void onSearchErfFailed(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                GuiUtil.showError(SearchActivity.this, reason);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The data intent from SearchResultsActivity carries the latitude and longitude extras,
        // and it is passed on unchanged.
        if (requestCode==REQ_SEARCH_RESULTS && resultCode== Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
