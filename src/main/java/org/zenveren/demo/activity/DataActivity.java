/*
 * Shows the attribute records of the session's active layer as a paged HTML grid in a WebView,
 * with search, filter and sort choices kept per layer in the shared Session. On creation it chains
 * three loads: layer indexes, then filters, then fields. Only the last one runs the first search,
 * so the sort-order and filter lists exist before any query is sent. Each search sends the
 * session's start index, the current filter id and, when set, a sort index, then renders the
 * returned features through a Mustache template and updates the page controls. Row taps come back
 * from page script through a bridge that stores the selected feature id, which the info and map
 * buttons use to hand one feature to the feature-info screen or back to the caller.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.github.filosganga.geogson.model.Feature;
import com.google.gson.JsonElement;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttributesBasicApi;
import io.swagger.client.api.ParametersApi;
import io.swagger.client.model.Field;
import io.swagger.client.model.Index;
import io.swagger.client.model.Layer;
import io.swagger.client.model.OKResponseAttributes;
import io.swagger.client.model.OKResponseAttributesResult;
import io.swagger.client.model.OKResponseAttributesResultFields;
import io.swagger.client.model.OKResponseParamsLayerIndexes;
import io.swagger.client.model.OKResponseParamsLayerIndexesResult;
import io.swagger.client.model.ResultInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.api.OneMapServiceFactory;
import org.zenveren.demo.api.model.Filter;
import org.zenveren.demo.api.model.LayerFieldsResponse;
import org.zenveren.demo.api.model.LayerFiltersResponse;
import org.zenveren.demo.dialog.FilterDialog;
import org.zenveren.demo.dialog.SortOrderDialog;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataActivity extends Activity implements SortOrderDialog.SortOrderDialogListener, FilterDialog.FilterDialogListener, View.OnClickListener {
	// Constants
	private static final String TAG = DataActivity.class.getCanonicalName();
	/**
	 * Page length requested from the server; the paging arithmetic in onClick uses the page length
	 * the server reports back in ResultInfo.
	 */
	private static final long RESULTS_PER_PAGE = 25;
	/**
	 * Used both as the request code for the feature-info screen and as the "GridAction" extra that
	 * showFeatureMap returns to the caller.
	 */
	private static final int REQUEST_FEATURE_INFO = 100;

	// Members
	private ProgressDialog progressDialog;
	/**
	 * Holds the grid start index, sort order, per-layer filters, per-layer search strings and
	 * selected feature id that this activity reads and writes.
	 */
	private Session session = Session.getSession();
    /**
     * Null until the index load succeeds; the sort dialog reads it through getSortOrders.
     */
    private List<Index> sortOrdersList;
    /**
     * Null until the filter load succeeds; getDefaultFilter iterates it, so it must be set before
     * a search falls back to the default filter.
     */
    private List<Filter> filtersList;

    // UI
	private WebView webView;
	private TextView pageLabel;
	private Button previousButton, firstButton;
	private Button lastButton, nextButton;
	private ImageButton infoButton, mapButton;
	private ImageButton searchButton, filterButton, sortButton;
	private Layer activeLayer;
	/**
	 * Paging info of the last page shown; the previous, next and last handlers read it, and those
	 * buttons stay disabled until updatePagingStatus has stored it.
	 */
	private ResultInfo resultInfo;
	/**
	 * Features of the page currently shown, replaced by each buildGridHtml; a selected id only
	 * resolves to a feature while its row is on this page.
	 */
	private List<Feature> features = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		createGUI();
		
		AppUtil.initActivity(this);
		// Must be read before the title is set and before loadSortOrders, which both use it.
		activeLayer = Session.getSession().getCurrentActiveLayer();
		setTitle(activeLayer.getLayerCaption());

		// Hide any keyboard for entering search strings
		hideKeyboard();
		
		// Load what sort orders can be used
		loadSortOrders();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the activity returns to the foreground, not just on first start.
		Session.getSession().setDisplayMode(Session.DisplayMode.Grid);
	}

	/**
	 * Inflates the layout and looks up every view again; onClick calls it before each paging
	 * search, so the WebView and buttons are new instances and navigation is reset until results
	 * arrive.
	 */
	private void createGUI() {
		setContentView(R.layout.activity_data);

		previousButton = (Button) findViewById(R.id.previous);
		firstButton = (Button) findViewById(R.id.first);
		lastButton = (Button) findViewById(R.id.last);
		nextButton = (Button) findViewById(R.id.next);
		pageLabel = (TextView) findViewById(R.id.page_label);
		infoButton = (ImageButton) findViewById(R.id.info);
		mapButton = (ImageButton) findViewById(R.id.map);
		searchButton = (ImageButton) findViewById(R.id.search);
		filterButton = (ImageButton) findViewById(R.id.filter);
		sortButton = (ImageButton) findViewById(R.id.sort);
		
		infoButton.setOnClickListener(this);
		mapButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		sortButton.setOnClickListener(this);
		firstButton.setOnClickListener(this);
		lastButton.setOnClickListener(this);
		
		webView = (WebView) findViewById(R.id.webview);
		
		// Previous, next and last stay disabled until updatePagingStatus sees a result; first is
		// left enabled.
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		lastButton.setEnabled(false);
		
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		pageLabel.setText("");
	}

	@Override
	public void onClick(View v) {
		// Start indexes are 1-based record numbers. For example, on page 3 with a page length of
		// 25, previous gives (3-2)*25+1 = 26, the first record of page 2.
		if (v == previousButton) {
			// Work out start index
			long startIndex = ((resultInfo.getCurrentPage() - 2) * resultInfo.getPageLength()) + 1;
			session.setGridStartIndex(startIndex);
			
			// Redo the grid
			createGUI();
			search(getCurrentSearch());
		} else if (v == nextButton) {
			// Work out start index
			long startIndex = ((resultInfo.getCurrentPage()) * resultInfo.getPageLength()) + 1;
			session.setGridStartIndex(startIndex);
			
			// Redo the grid
			createGUI();
			search(getCurrentSearch());
		} else if (v == firstButton) {
			// Work out start index
			long startIndex = 1;
			session.setGridStartIndex(startIndex);
			
			// Redo the grid
			createGUI();
			search(getCurrentSearch());
		} else if (v == lastButton) {
			// Work out start index
			long startIndex = ((resultInfo.getTotalPages() - 1) * resultInfo.getPageLength()) + 1;
			session.setGridStartIndex(startIndex);
			
			// Redo the grid
			createGUI();
			search(getCurrentSearch());
		} else if (v == infoButton) {
			showFeatureInfo();
		} else if (v == mapButton) {
			// If the selected row is on the current page, the feature is returned to the caller;
			// otherwise the grid just closes.
			String selectedFeatureId = session.getGridSelectedFeatureId();
			if (selectedFeatureId != null) {
				Feature feature = getSelectedFeature(selectedFeatureId);
				if (feature != null) {
					showFeatureMap();
				} else {
					showMap();
				}
			} else {
				showMap();
			}
		} else if (v == searchButton) {
			// Show search field
			showSearchDialog();
		} else if (v == filterButton) {
			// Launch the fiter dialog
			showFilterDialog();
		} else if (v == sortButton) {
			// Show the sort orders dialog
			showSortDialog();
		}
	}

	private void showFilterDialog() {
		
		// The activity implements FilterDialog.FilterDialogListener; getFilters, getCurrentFilter
		// and changeFilter below serve that interface.
		DialogFragment dialogFragment = new FilterDialog();
		dialogFragment.show(getFragmentManager(), "FilterDialog");
		
	}

	private void showSortDialog() {
		
		DialogFragment dialogFragment = new SortOrderDialog();
		dialogFragment.show(getFragmentManager(), "SortOrderDialog");
		
	}

	/**
	 * Stores the string per layer so later paging and refreshes reuse it through getCurrentSearch.
	 * A missing sort order, or one with index id 0, selects the unsorted query. updateButtons runs
	 * right away, not after the results arrive.
	 */
	private void search(String searchString) {

		session.getSelectedSearchStrings().put(activeLayer.getLayerId(), searchString);
		
		Index sortOrder = session.getGridCurrentSortOrder();
		if (sortOrder == null || sortOrder.getIndexId() == 0) {
			searchUnsorted(searchString);
		} else {
			searchSorted(searchString);
		}

		updateButtons();
	}

	private void updateButtons() {
		
		// Posted to the UI thread because the JavaScript bridge also calls this method, and
		// WebView calls bridge methods off the UI thread. Map is always enabled; info is enabled
		// only while a row is selected.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean selected = session.getGridSelectedFeatureId() != null;
				infoButton.setEnabled(selected);
				mapButton.setEnabled(true);
			}
		});
	}

	private void searchSorted(String searchString) {
		// Replaces the progressDialog field; the callback dismisses whatever dialog the field
		// holds when it runs.
		progressDialog = ProgressDialog.show(this, "Searching (Sorted)", "Please wait...", true);

		try {
			AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());
			long layerId = activeLayer.getLayerId();
			// Not null here, because search only routes to this method when a sort order with a
			// non-zero id is set.
			long sortOrder = session.getGridCurrentSortOrder().getIndexId();
			Filter filter = getCurrentFilter();
			// A filter id of 0 is sent when no filter applies, the same value changeFilter treats
			// as "none".
			long filterId = filter == null ? 0 : filter.getFilterId();
			long start = session.getGridStartIndex();
			
			// The callbacks post their UI work through runOnUiThread before touching dialogs and
			// views.
			api.attributesSortedSearchSortedAsync(layerId, sortOrder, filterId, searchString, "no", start, RESULTS_PER_PAGE, new ApiCallback<OKResponseAttributes>() {

				@Override
				public void onFailure(final ApiException e, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							GuiUtil.showWarning(DataActivity.this, e.getMessage());
						}
					});
				}

				@Override
				public void onSuccess(final OKResponseAttributes response, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							hideKeyboard();
							
							buildGrid(response.getResult());
							updatePagingStatus(response.getResultInfo());
						}
					});
				}

				@Override
				public void onUploadProgress(long arg0, long arg1, boolean arg2) {
					// Not used
				}

				@Override
				public void onDownloadProgress(long arg0, long arg1, boolean arg2) {
					// Not used
				}
			});
		} catch (ApiException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	
	}

	/**
	 * Same flow as searchSorted, but without a sort index.
	 */
	private void searchUnsorted(String searchString) {
		progressDialog = ProgressDialog.show(this, "Searching (Unsorted)", "Please wait...", true);

		try {
			AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());
			long layerId = activeLayer.getLayerId();
			Filter filter = getCurrentFilter();
			long filterId = filter == null ? 0 : filter.getFilterId();
			long start = session.getGridStartIndex();
			
			api.attributesSortedSearchUnsortedAsync(layerId, filterId, searchString, "no", start, RESULTS_PER_PAGE, false, new ApiCallback<OKResponseAttributes>() {

				@Override
				public void onFailure(final ApiException e, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							GuiUtil.showWarning(DataActivity.this, e.getMessage());
						}
					});
				}

				@Override
				public void onSuccess(final OKResponseAttributes response, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							hideKeyboard();
							
							buildGrid(response.getResult());
							updatePagingStatus(response.getResultInfo());
						}
					});
				}

				@Override
				public void onUploadProgress(long arg0, long arg1, boolean arg2) {
					// Not used
				}

				@Override
				public void onDownloadProgress(long arg0, long arg1, boolean arg2) {
					// Not used
				}
			});
		} catch (ApiException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	
	}

	/**
	 * Keeps resultInfo for the paging handlers. For example, page 1 of 3 disables previous and
	 * first and enables next and last; page 3 of 3 does the reverse. With zero results the label
	 * reads "No results", and the buttons follow the server's current and total page numbers.
	 */
	private void updatePagingStatus(ResultInfo resultInfo) {
		this.resultInfo = resultInfo;
		
		// Setup page label
		if (resultInfo.getTotalResults() > 0) {
			String text = "Page " + resultInfo.getCurrentPage() + " of " + resultInfo.getTotalPages();
			pageLabel.setText(text);
		} else {
			pageLabel.setText("No results");
		}
		
		// Setup button status
		boolean active = resultInfo.getCurrentPage() > 1;
		previousButton.setEnabled(active);
		firstButton.setEnabled(active);
		
		active = resultInfo.getCurrentPage() < resultInfo.getTotalPages();
		nextButton.setEnabled(active);
		lastButton.setEnabled(active);
	}

	private void buildGrid(OKResponseAttributesResult result) {
		String html = buildGridHtml(result);
		populateWebview(html);
	}
	
	/**
	 * Each feature becomes a row whose values follow the order of the result's fields, so cells
	 * line up with the header. Rows are numbered from 1. A feature whose id matches the selected
	 * id, ignoring case, gets the css class and row id "selected" instead of its number. The
	 * counter still advances, so the row after a selected third row is "4".
	 */
	private String buildGridHtml(OKResponseAttributesResult result) {
		String template = loadGridTemplate();
		Template compiledTemplate = Mustache.compiler().compile(template);

		List<OKResponseAttributesResultFields> fields = result.getFields();
		// The features field is replaced here so that getSelectedFeature searches the page now
		// shown.
		features = result.getGeomResult().getFeatures();
		GridData gridData = new GridData();
		gridData.fields = fields;
		
		// Check to see if we have a selected feature
		String selectedFeatureId = session.getGridSelectedFeatureId();
		long rowNumber = 1;
		
		for (Feature feature : features) {
			GridRow gridRow = new GridRow();
			// Every feature needs an id; get() throws when the id is absent.
			String id = feature.id().get();
			gridRow.featureId = id;
			gridRow.rowId = Long.toString(rowNumber++);
			if (selectedFeatureId != null && selectedFeatureId.equalsIgnoreCase(id)) {
				// Selected feature
				gridRow.cssClass = "selected";
				gridRow.rowId = "selected";
			}

			LinkedHashMap<String, JsonElement> props = new LinkedHashMap<>(feature.properties());
			for (OKResponseAttributesResultFields field : fields) {

				// A property that is missing or JSON null becomes an empty cell; any other value
				// is rendered with getAsString.
				JsonElement jsonElement = props.get(field.getFieldName());
				String strValue;
				if (jsonElement != null && !jsonElement.isJsonNull()) {
					strValue = jsonElement.getAsString();
				} else {
					strValue = "";
				}

				gridRow.values.add(strValue);
			}

			gridData.rows.add(gridRow);
		}
		
		// jmustache resolves the template's names against the fields of GridData and GridRow.
		return compiledTemplate.execute(gridData);
	}
	
	private void populateWebview(String html) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

		// Page script reaches rowSelected through the name "Android".
		webView.addJavascriptInterface(new WebviewInterface(this), "Android");
		// With the asset base URL, relative references in the template resolve against the app's
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/" , html, "text/html", "UTF-8", "");
	}
	
	/**
	 * Reads the asset line by line and adds back the newline that readLine strips. On any failure
	 * it logs and returns whatever was read, possibly an empty string, which is then compiled as
	 * the template.
	 */
	private String loadGridTemplate() {
		StringBuilder htmlString = new StringBuilder();
        
        try {
            InputStream is = getAssets().open("grid_template.html"); 
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));                
            String str;
            while ((str = reader.readLine()) != null) 
            {               
                htmlString.append(str).append("\n");
            }
            
        } catch(Exception ex) {
        	Log.e(TAG, ex.getMessage(), ex);
        }
        
        return htmlString.toString();
	}

	/**
	 * Template model: the header fields plus one GridRow per feature.
	 */
	private class GridData {
		public List<OKResponseAttributesResultFields> fields;
		public List<GridRow> rows = new ArrayList<>();
	}

	/**
	 * Values are in the same order as GridData.fields; rowId and cssClass mark the selected row.
	 */
	private class GridRow {
		public String featureId;
		public String rowId;
		public String cssClass = "";
		public List<String> values = new ArrayList<>();
	}

	/**
	 * Exposed to the page's script; its only method records which row was tapped.
	 */
	class WebviewInterface {
		Context context;

		WebviewInterface(Context context) {
			this.context = context;
		}

		/**
		 * Storing the id lets the info and map buttons find the feature, and lets the next
		 * buildGridHtml mark its row as selected.
		 */
		@JavascriptInterface
		public void rowSelected(String featureId) {
			Log.d(TAG,"Row selected: " + featureId);
			session.setGridSelectedFeatureId(featureId);
			updateButtons();
		}
	}

	/**
	 * First step of the load chain; on failure sortOrdersFailed shows the error, and no filters,
	 * fields or search follow.
	 */
	private void loadSortOrders() {
		progressDialog = ProgressDialog.show(this, "Loading Indexes", "Please wait...", true);

		try {
			ParametersApi api = new ParametersApi(AppUtil.getApiClient());
			long layerId = activeLayer.getLayerId();
			api.layerIndexesAsync(layerId, new ApiCallback<OKResponseParamsLayerIndexes>() {

				@Override
				public void onFailure(final ApiException e, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							sortOrdersFailed(e.getMessage());
						}
					});
				}

				@Override
				public void onSuccess(final OKResponseParamsLayerIndexes response, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							sortOrdersCompleted(response.getResult());
						}
					});
				}

				@Override
				public void onUploadProgress(long arg0, long arg1, boolean arg2) {
					// Not needed
				}

				@Override
				public void onDownloadProgress(long arg0, long arg1, boolean arg2) {
					// Not needed
				}
			});
		} catch (ApiException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * A sort order already in the session is kept; the default is chosen only when none is set. It
	 * then continues the chain with loadFilters.
	 */
	public void sortOrdersCompleted(OKResponseParamsLayerIndexesResult result) {
		progressDialog.dismiss();
		
		sortOrdersList = result.getIndexes();

		Index sortOrder = session.getGridCurrentSortOrder();
		if (sortOrder == null) {
			setDefaultSortOrder();
		}
		
		loadFilters();
		
	}

	private void loadFilters() {
		progressDialog = ProgressDialog.show(this, "Loading Filters", "Please wait...", true);

		long layerId = activeLayer.getLayerId();
		// Retrofit on Android runs these callbacks on the main thread, so the dialog is dismissed
		// here without runOnUiThread.
		Call<LayerFiltersResponse> call = OneMapServiceFactory.createParametersService().getLayerFilters(layerId);
		call.enqueue(new Callback<LayerFiltersResponse>() {
			@Override
			public void onResponse(Call<LayerFiltersResponse> call, Response<LayerFiltersResponse> response) {
				progressDialog.dismiss();
				if (!response.isSuccessful()) {
					// A non-success HTTP status is routed into onFailure, so it shows the same
					// error as a network failure and stops the chain.
					onFailure(call, new Exception(response.message()));
					return;
				}
				LayerFiltersResponse body = response.body();
				filtersList = body.getResult().getFilters();
				loadFields();
			}

			@Override
			public void onFailure(Call<LayerFiltersResponse> call, Throwable t) {
				progressDialog.dismiss();
				GuiUtil.showError(DataActivity.this, "Could not load filters - " + t.getMessage());
			}
		});
	}

	/**
	 * Last step of the chain: stores the layer's fields in the Session, then runs the first search
	 * with the layer's saved search string.
	 */
	private void loadFields() {
		progressDialog = ProgressDialog.show(this, "Loading Fields", "Please wait...", true);

		long layerId = activeLayer.getLayerId();
		Call<LayerFieldsResponse> call = OneMapServiceFactory.createParametersService().getLayerFields(layerId);
		call.enqueue(new Callback<LayerFieldsResponse>() {
			@Override
			public void onResponse(Call<LayerFieldsResponse> call, Response<LayerFieldsResponse> response) {
				progressDialog.dismiss();
				if (!response.isSuccessful()) {
					onFailure(call, new Exception(response.message()));
					return;
				}
				LayerFieldsResponse body = response.body();
				List<Field> fields = body.getResult().getFields();
				Session.getSession().setSelectedFeatureFields(fields);
				String currentSearch = getCurrentSearch();
				search(currentSearch);
			}

			@Override
			public void onFailure(Call<LayerFieldsResponse> call, Throwable t) {
				progressDialog.dismiss();
				GuiUtil.showError(DataActivity.this, "Could not load fields - " + t.getMessage());
			}
		});
	}

	public void sortOrdersFailed(String message) {
		progressDialog.dismiss();
		GuiUtil.showError(this, message);
	}
	
	/**
	 * Clears the sort order, then takes the first index flagged as default. If none is flagged it
	 * stays null, and searches run unsorted. invalidateOptionsMenu asks Android to rebuild the
	 * options menu.
	 */
	private void setDefaultSortOrder() {
		session.setGridCurrentSortOrder(null);
		
		if (sortOrdersList != null && sortOrdersList.size() > 0) {
			for (Index sortOrder : sortOrdersList) {
				if (sortOrder.getIndexDefault()) {
					session.setGridCurrentSortOrder(sortOrder);
					break;
				}
			}
		}
		
		invalidateOptionsMenu();
	}

	// Map Button
	private void showMap() {
		finish();
	}

	@Override
	public List<Index> getSortOrders() {
		return sortOrdersList;
	}

	@Override
	public Index getCurrentSortOrder() {
		return session.getGridCurrentSortOrder();
	}

	@Override
	public void changeSortOrder(Index newSortOrder) {
		session.setGridCurrentSortOrder(newSortOrder);
		
		if (newSortOrder.getIndexId() == 0) {
			Toast.makeText(this, "Sort order changed to NONE", Toast.LENGTH_LONG).show();		
		} else {
			Toast.makeText(this, "Sort order changed to " + newSortOrder.getIndexCaption(), Toast.LENGTH_LONG).show();			
		}
		
		session.setGridStartIndex(1); // a new result starts at its first page
		search(getCurrentSearch());
	}

	@Override
	public List<Filter> getFilters() {
		return filtersList;
	}

	/**
	 * A per-layer entry wins, even when it holds null: changeFilter stores null when the user
	 * picks "none", and containsKey keeps the default from being reapplied. Only a layer with no
	 * entry falls back to the default filter.
	 */
	@Override
	public Filter getCurrentFilter() {
		Filter result;
		
		result = session.getSelectedFilters().get(this.activeLayer.getLayerId());
		if (result != null || session.getSelectedFilters().containsKey(this.activeLayer.getLayerId())) {
			return result;
		}
		
		result = getDefaultFilter();
		if (result != null) {
			return result;
		}
		
		return null;
	}

	/**
	 * Returns an empty string when no search has been stored for the layer.
	 */
	public String getCurrentSearch() {
		String result;
		
		result = session.getSelectedSearchStrings().get(this.activeLayer.getLayerId());
		if (result != null) {
			return result;
		}
		
		return "";
	}

	/**
	 * Returns the first filter flagged as default, or null; filtersList must already be loaded.
	 */
	private Filter getDefaultFilter() {
		Filter result = null;
		
		for (Filter filter : filtersList) {
			if (filter.getFilterDefault()) {
				result = filter;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public void changeFilter(Filter newFilter) {
		if (newFilter.getFilterId() == 0) {
			newFilter = null;
			Toast.makeText(this, "Filter changed to NONE", Toast.LENGTH_LONG).show();		
		} else {
			Toast.makeText(this, "Filter changed to " + newFilter.getFilterCaption(), Toast.LENGTH_LONG).show();
		}
		
		session.getSelectedFilters().put(activeLayer.getLayerId(), newFilter);
		session.setGridStartIndex(1); // a new result starts at its first page
		search(getCurrentSearch());
	}

	/**
	 * Only a focused view supplies the window token needed to hide the keyboard.
	 */
	private void hideKeyboard() {
		// Only if a view has focus
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Does nothing unless the selected row is on the current page. Otherwise it puts that one
	 * feature into the Session at index 0 and returns RESULT_OK with "GridAction" set to
	 * REQUEST_FEATURE_INFO.
	 */
	public void showFeatureMap() {
		Feature selectedFeature = getSelectedFeature(session.getGridSelectedFeatureId());
		if (selectedFeature == null) {
			return;
		}
		
		List<Feature> features = new ArrayList<>();
		features.add(selectedFeature);
		Session.getSession().setSelectedGeoJsonFeatures(features);
		Session.getSession().setSelectedFeatureIndex(0);
		
		// Inform calling activity and finish
		Intent data = new Intent();
		data.putExtra("GridAction", REQUEST_FEATURE_INFO);
		setResult(RESULT_OK, data);
		finish();	
	}

	// Info Button
	public void showFeatureInfo() {
		Feature selectedFeature = getSelectedFeature(session.getGridSelectedFeatureId());
		if (selectedFeature == null) {
			return;
		}
		
		List<Feature> features = new ArrayList<>();
		features.add(selectedFeature);
		Session.getSession().setSelectedGeoJsonFeatures(features);
		Session.getSession().setSelectedFeatureIndex(0);

		// Show Info
		Intent featureInfoIntent = new Intent(this, FeatureInfoPagerActivity.class);
		startActivityForResult(featureInfoIntent, REQUEST_FEATURE_INFO);
	}

	/**
	 * Matches ignoring case, and only among the current page's features; a null id never matches,
	 * so the result is null.
	 */
	private Feature getSelectedFeature(String featureId) {
		Feature result = null;
		
		for (Feature feature : features) {
			String fid = feature.id().get();
			if (fid.equalsIgnoreCase(featureId)) {
				result = feature;
				break;
			}
		}

		return result;
	}

	/**
	 * Search and Clear both reset to record 1. Clear searches with "", which search stores, so
	 * later pages and refreshes also run unfiltered by text. The layer's search caption is shown
	 * only when it is not blank.
	 */
	private void showSearchDialog() {
		// Create alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Search");
		LayoutInflater inflater = this.getLayoutInflater();
		// Inflate the search layout
		View dialogLayout = inflater.inflate(R.layout.grid_filter, null);
		final EditText filterField = (EditText) dialogLayout.findViewById(R.id.filter);
		filterField.setText(getCurrentSearch());
		TextView searchCaptionView = (TextView) dialogLayout.findViewById(R.id.search_caption);
		if (activeLayer.getSearchCaption() != null && activeLayer.getSearchCaption().trim().length() > 0) {
			searchCaptionView.setText(activeLayer.getSearchCaption() + ":");
		}
	
		// Add fields to builder
		builder.setView(dialogLayout);
		
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				String searchString = filterField.getText().toString();
				session.setGridStartIndex(1);
				search(searchString);
			}
		});
		builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Clear and refresh without the filter
				session.setGridStartIndex(1);
				search("");
			}
		});
		
		// Show the dialog
		AlertDialog dialog = builder.show();

		// Change colors
		GuiUtil.changeAlertDialogColors(dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == REQUEST_FEATURE_INFO) {
			if (resultCode == RESULT_OK && Session.getSession().getMoveMode() != null) {
				// The user wants to move a feature - inform the controlling activity
				// and finish
				
				setResult(RESULT_OK);
				finish();
			} else {
				// Rerun the search
				refreshGrid();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the stored start index, so the same page is fetched again.
	 */
	private void refreshGrid() {
		// Reload the grid
		search(getCurrentSearch());
	}
}
