/*
 * Defines a new offline map from the current map view and asks a server to prepare it. onCreate
 * fills the max-zoom and quality spinners from the session's map state, reads the active layer's
 * filter, and starts loading the selectable area layers and their first values through the Swagger
 * client. Pressing prepare checks the name and active layer, then asks the offline service how
 * many tiles the chosen bounds, zoom and area mode would produce. If the count is at most 6000, it
 * loads edit template fields when a template is set and then sends the prepare request. A
 * successful prepare stores the filled OfflineMapEntry in the local database and closes the screen
 * with RESULT_OK, while the shared progressDialog field is replaced by each request and dismissed
 * by its callbacks.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.filosganga.geogson.model.Feature;
import com.google.gson.Gson;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttributesBasicApi;
import io.swagger.client.api.ParametersApi;
import io.swagger.client.model.EditTemplate;
import io.swagger.client.model.EditTemplateField;
import io.swagger.client.model.Layer;
import io.swagger.client.model.OKResponseAttributes;
import io.swagger.client.model.OKResponseAttributesResultFields;
import io.swagger.client.model.OKResponseParamsLayerEditTemplateFields;
import io.swagger.client.model.OKResponseParamsLayerEditTemplateFieldsResult;
import io.swagger.client.model.OKResponseParamsLayerEditTemplates;
import io.swagger.client.model.OKResponseParamsLayerEditTemplatesResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.api.OneMapServiceFactory;
import org.zenveren.demo.api.model.Bounds;
import org.zenveren.demo.api.model.Filter;
import org.zenveren.demo.api.model.OfflinePrepareRequest;
import org.zenveren.demo.api.model.OfflinePrepareResponse;
import org.zenveren.demo.api.model.OfflineTilesCountRequest;
import org.zenveren.demo.api.model.OfflineTilesCountResponse;
import org.zenveren.demo.db.OfflineMapEntry;
import org.zenveren.demo.db.OfflineMapsDAO;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;
import org.zenveren.demo.util.KeyValuePair;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for clicks itself so the prepare button is routed through onClick. The single entry
 * instance is filled in two stages: the tile count after counting and everything else in
 * prepareMap.
 */
public class NewOfflineMapActivity extends Activity implements View.OnClickListener {


	/**
	 * Area mode values sent to the offline service: bounds uses only the viewport rectangle, while
	 * select also sends the chosen area layer and attribute id.
	 */
	private static final String AREA_MODE_BOUNDS = "bounds";
	private static final String AREA_MODE_SELECT = "select";
	
	private static final String TAG = NewOfflineMapActivity.class.getName();
	/**
	 * Highest zoom offered in the max-zoom spinner; the list runs from the current zoom up to this
	 * value inclusive.
	 */
	private final static int MAX_ZOOM_LEVEL = 20;

	private EditText mapNameField;
	private TextView minZoomLevelView;
	private Spinner maxZoomSpinner;
	private Spinner qualitySpinner;
	private Button prepareButton;
	/**
	 * Created once in the constructor and filled across checkTotalTiles and prepareMap before it
	 * is inserted into the database.
	 */
	private OfflineMapEntry entry;
	/**
	 * Shared by all requests: each new request overwrites it, so a callback dismisses whichever
	 * dialog was shown last.
	 */
	private ProgressDialog progressDialog;
	private RadioButton radMapAreaExtent;
	private RadioButton radMapAreaSelect;
	private ViewGroup grpMapAreaExtent;
	private ViewGroup grpMapAreaSelect;
	private AutoCompleteTextView acAreaValue;
	/**
	 * Key of the feature picked in the area value box; reset to null when another area layer is
	 * chosen, and sent as the select attribute id in select mode.
	 */
	private String selectAttributeId;
	private Spinner spnAreaLayer;
	private TextView tvFilter;
	/**
	 * Filter chosen in the session for the active layer, or null when there is none; its id is
	 * added to both the count and prepare requests.
	 */
	private Filter filter;
	/**
	 * Set only when the layer request succeeds; read by getPolygonLayers.
	 */
	private List<Layer> allLayers;
	
	/**
	 * Scale denominators indexed by zoom level and shown as 1:N beside each level; for example
	 * level 10 reads 512000 and level 15 reads 16000. The table has 30 entries, so only levels 0
	 * to 29 get a scale.
	 */
	private int[] scales = new int[] {
			500 * 1024 * 1024,
			250 * 1024 * 1024,
			250 * 512 * 1024,
			250 * 256 * 1024,
			125 * 256 * 1024,
			125 * 128 * 1024,
			8192000,
			4096000,
			2048000,
			1024000,
			512000,
			256000,
			128000,
			64000,
			32000,
			16000,
			8000,
			4000,
			2000,
			1000,
			500,
			250,
			125,
			63,
			31,
			16,
			8,
			4,
			2,
			1};



	public NewOfflineMapActivity() {
		super();
		// The entry exists before onCreate so every later step can set fields on it.
		entry = new OfflineMapEntry();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_offline_map);
		
		AppUtil.initActivity(this);

		//
		// Get access to UI fields
		//
		mapNameField = (EditText) findViewById(R.id.map_name);
		minZoomLevelView = (TextView) findViewById(R.id.min_zoom_level);
		maxZoomSpinner = (Spinner) findViewById(R.id.max_zoom_spinner);
		qualitySpinner = (Spinner) findViewById(R.id.quality_spinner);
		prepareButton = (Button) findViewById(R.id.prepare);
		prepareButton.setOnClickListener(this);

		radMapAreaExtent = findViewById(R.id.rad_map_area_extent);
		radMapAreaSelect = findViewById(R.id.rad_map_area_select);
		grpMapAreaExtent = findViewById(R.id.grp_map_area_extent);
		grpMapAreaSelect = findViewById(R.id.grp_map_area_select);
		spnAreaLayer = findViewById(R.id.spn_area_layer);
		acAreaValue = findViewById(R.id.ac_area_value);
		tvFilter = findViewById(R.id.tv_filter);
		
		//
		// Initialise UI fields
		//
		radMapAreaExtent.setChecked(true);
		// Bounds mode is the default, so only the extent group is visible at start.
		grpMapAreaExtent.setVisibility(View.VISIBLE);
		grpMapAreaSelect.setVisibility(View.GONE);

		//
		// Fill in the possible zooms fields
		//
		fillZoomFields();
		fillQualitySpinner();
		// Must run before any request is built, because both tile counting and preparing read the
		// filter field it sets.
		loadFilter();
		// Runs asynchronously; the area layer spinner and value suggestions are filled later from
		// its success callback.
		loadAllLayersForUser();

	}


	@Override
	public void onClick(View v) {
		// Only the prepare button is handled. Both checks stop before any network call, and
		// prepareMap later relies on the active layer being non-null.
		if (v == prepareButton) {

			if (Session.getSession().getCurrentActiveLayer() == null) {
				GuiUtil.showError(this, "No active layer selected.");
				return;
			}

			String mapName = mapNameField.getText().toString().trim();
			if (mapName.length() <= 0) {
				Toast.makeText(this, "Please provide a name for the offline map.", Toast.LENGTH_LONG).show();
				return;
			}

			// Counting is always the first request; preparing happens only from its success path.
			checkTotalTiles();
			
		}
	}

	/**
	 * Switches which controls group is visible according to the clicked area radio button;
	 * checkTotalTiles and prepareMap read the radio state, not the group visibility.
	 */
	public void onMapAreaRadioClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch(view.getId()) {
		case R.id.rad_map_area_extent:
			if (checked)
				grpMapAreaExtent.setVisibility(View.VISIBLE);
				grpMapAreaSelect.setVisibility(View.GONE);
			break;
		case R.id.rad_map_area_select:
			if (checked)
				grpMapAreaExtent.setVisibility(View.GONE);
				grpMapAreaSelect.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void fillZoomFields() {

		// Current zoom of the map view, taken through the session's JavaScript interface; the
		// spinner offers this level and every level above it up to MAX_ZOOM_LEVEL.
		int level = Session.getSession().getJavascriptInterface(null).getCurrentZoomLevel();

		List<ZoomLevelInfo> infoList = new ArrayList<>();
		for (int i=level; i<=MAX_ZOOM_LEVEL; i++)
			infoList.add(new ZoomLevelInfo(i));

		// Create an ArrayAdapter using the zoom level list, and pass
		// it to the max zoom spinner object.
		ArrayAdapter<ZoomLevelInfo> adapter = new ArrayAdapter<ZoomLevelInfo>(this,
				android.R.layout.simple_spinner_item, infoList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maxZoomSpinner.setAdapter(adapter);

		// Select the defaults
		// Default maxZoom is two levels below the maximum
		maxZoomSpinner.setSelection(infoList.size()-3);
		// The predecrement lowers the local level to one below the current zoom, matching the
		// zoomStart that getApiBounds sends. Example: current zoom 14 gives spinner items 14 to
		// 20, the default index 4 (level 18), and the label Level 13  (1:64000).
		ZoomLevelInfo outerZoomInfo = new ZoomLevelInfo(--level);
		minZoomLevelView.setText(outerZoomInfo.getDescription());
		
	}

	private void fillQualitySpinner() {

		List<Integer> qualityList = new ArrayList<Integer>();
		// Ten quality values, 10 to 100 in steps of 10; the default index 5 set below selects 60.
		for (int i=10; i<=100; i+=10)
			qualityList.add(i);

		// Create an ArrayAdapter using the quality list, and pass
		// it to the quality spinner object.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
				android.R.layout.simple_spinner_item, qualityList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qualitySpinner.setAdapter(adapter);

		// Select the defaults
		qualitySpinner.setSelection(5);

	}

	private void fillAreaLayerSpinner() {
		// Only layers marked as within-selector are offered as areas to select by.
		List<Layer> polygonLayers = getPolygonLayers();
		ArrayAdapter<Layer> adapter = new ArrayAdapter<Layer>(this, android.R.layout.simple_spinner_item, polygonLayers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnAreaLayer.setAdapter(adapter);
		spnAreaLayer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			private int loadedPosition = 0; // the first layer's values load with the layers

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Starts at 0 because loadAllLayersForUser already loads values for the first
				// layer. This skips the selection callback for that same position, and any
				// reselection of the current layer, so no second load is started.
				if (position == loadedPosition) return;
				loadedPosition = position;
				// A new layer invalidates the previously picked key and the typed text before its
				// values are requested.
				selectAttributeId = null;
				acAreaValue.setText("");
				loadAreaLayerValues();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void loadAllLayersForUser()
	{
		try {

			// Either callback dismisses this dialog; if layerAllAsync itself throws, the catch
			// below only prints the message.
			progressDialog = ProgressDialog.show(this, null, "Loading layers...", true);

			ParametersApi paramsApi = new ParametersApi();

			ApiCallback<io.swagger.client.model.OKResponseParamsLayer> callback = new ApiCallback<io.swagger.client.model.OKResponseParamsLayer>(){
				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					// On failure the layer spinner stays empty, so select mode later sends no area
					// layer.
					System.out.println(e.getMessage());

					NewOfflineMapActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}

				@Override
				public void onSuccess(io.swagger.client.model.OKResponseParamsLayer parameters, int statusCode, Map<String, List<String>> responseHeaders) {
					// Runs off the UI thread, so only the field is set here and all view work is
					// posted through runOnUiThread.
					allLayers = parameters.getResult().getLayers();

					NewOfflineMapActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// Spinner first, then values: loadAreaLayerValues reads the spinner's
							// selected item, which is the first layer once the adapter is set, and
							// returns at once when the list is empty.
							fillAreaLayerSpinner();
							loadAreaLayerValues();
						}
					});
				}

				@Override
				public void onUploadProgress(long l, long l1, boolean b) {

				}

				@Override
				public void onDownloadProgress(long l, long l1, boolean b) {

				}
			};

			// Trigger callback
			paramsApi.layerAllAsync("false", callback);

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	private void loadAreaLayerValues()
	{

		// Nothing is requested until a layer list has been loaded and a layer is selected.
		final Layer selectedAreaLayer = (Layer)spnAreaLayer.getSelectedItem();
		if (selectedAreaLayer == null) return;

		try {

			progressDialog = ProgressDialog.show(this, null, "Loading data...", true);

			AttributesBasicApi api = new AttributesBasicApi();

			// Fixed search arguments; with skip 1 and take 20, at most one page of 20 features is
			// offered for picking.
			final long mode = 0;
			final String filterId = "";
			final String columnName = "0";
			final long skip = 1;
			final boolean refreshSpatialExtent = true;

			// Start at 1 and only get 20
			final long take = 20;

			api.attributesSortedSearchUnsortedAsync(selectedAreaLayer.getLayerId(),
					mode,
					filterId,
					columnName,
					skip,
					take,
					refreshSpatialExtent,
					new ApiCallback<OKResponseAttributes>() {
				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					System.out.println(e.getMessage());

					NewOfflineMapActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}

				@Override
				public void onSuccess(OKResponseAttributes attributes, int statusCode, Map<String, List<String>> responseHeaders) {
					try {
						List<OKResponseAttributesResultFields> fieldResults = attributes.getResult().getFields();

						// The feature key comes from the layer's primary field and the label from
						// the third field the response lists, so a response with fewer than three
						// fields throws and lands in the catch below.
						String keyName = selectedAreaLayer.getPrimaryField();
						String valueName = fieldResults.get(2).getFieldName();

						List<KeyValuePair> features = new ArrayList<>();

						// A feature missing either property makes the lookup yield null and
						// throws, which also ends in the catch, so the whole list is dropped
						// rather than partly filled.
						for (Feature feature : attributes.getResult().getGeomResult().getFeatures()) {
							String key = feature.properties().get(keyName).getAsString();
							String label = feature.properties().get(valueName).getAsString();
							KeyValuePair kv = new KeyValuePair(key, label);
							features.add(kv);
						}

						NewOfflineMapActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();

								// Fill in the combo box up top.
								ArrayAdapter<KeyValuePair> featuresAdapter = new ArrayAdapter<>(NewOfflineMapActivity.this, android.R.layout.simple_spinner_item, features);
								featuresAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								acAreaValue.setAdapter(featuresAdapter);
								// Only picking a suggestion sets selectAttributeId; typing text
								// without picking leaves it unchanged.
								acAreaValue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										Object o = parent.getItemAtPosition(position);
										if (o instanceof KeyValuePair) {
											KeyValuePair kv = (KeyValuePair)o;
											selectAttributeId = kv.getKey();
										}
									}
								});
							}
						});

					} catch (Exception e) {
						// Any parsing failure only prints the message and dismisses the dialog,
						// leaving the previous suggestions in place.
						System.out.println(e.getMessage());
						NewOfflineMapActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});
					}

				}

				@Override
				public void onUploadProgress(long l, long l1, boolean b) {

				}

				@Override
				public void onDownloadProgress(long l, long l1, boolean b) {

				}
			}
					);

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Filters allLayers on getWithinSelector, so it must not run before the layer request has set
	 * allLayers.
	 */
	private List<Layer> getPolygonLayers() {
		List<Layer> polygonLayers = new ArrayList<>();
		for (Layer layer : allLayers) {
			if (layer.getWithinSelector())
				polygonLayers.add(layer);
		}
		return polygonLayers;
	}

	private void loadFilter() {
		Layer layer = Session.getSession().getCurrentActiveLayer();
		if (layer == null) return;
		// Session filters are keyed by layer id. With no active layer the method has already
		// returned, leaving filter null and the label as laid out.
		filter = Session.getSession().getSelectedFilters().get(layer.getLayerId());
		if (filter == null)
			tvFilter.setText("NONE");
		else
			tvFilter.setText(filter.getFilterCaption());
	}

	/**
	 * Builds the count request from the same inputs prepareMap uses, so the count describes the
	 * map that would be prepared.
	 */
	private void checkTotalTiles() {

		OfflineTilesCountRequest request = new OfflineTilesCountRequest();

		// Set up the zoom levels
		ZoomLevelInfo selectedZoom = (ZoomLevelInfo) maxZoomSpinner.getSelectedItem();
		int zoom = selectedZoom.getLevel();
		// Viewport rectangle with zoomStart one below the current zoom; the chosen max zoom
		// becomes zoomEnd. Example: viewing at 14 and picking 18 sends a range from 13 to 18.
		Bounds bounds = getApiBounds();
		bounds.setZoomEnd(zoom);
		request.setBounds(bounds);

		if (filter != null)
			request.setFilterId(filter.getFilterId());

		// In select mode the area layer and picked key are sent only when a layer is selected, and
		// selectAttributeId may still be null if no value was picked.
		if (radMapAreaSelect.isChecked()) {
			request.setAreaMode(AREA_MODE_SELECT);
			Layer selectedAreaLayer = (Layer) spnAreaLayer.getSelectedItem();
			if (selectedAreaLayer != null) {
				request.setSelectLayerId(selectedAreaLayer.getLayerId());
				request.setSelectAttributeId(selectAttributeId);
			}
		} else {
			request.setAreaMode(AREA_MODE_BOUNDS);
		}

		// Start the request on a separate thread
		progressDialog = ProgressDialog.show(this, null, "Counting tiles, please wait...", true);

		Call<OfflineTilesCountResponse> tilesCountCall = OneMapServiceFactory.createOfflineService().tilesCount(request);

		// Retrofit on Android delivers these callbacks on the main thread, so the dialog and views
		// are touched directly here.
		tilesCountCall.enqueue(new Callback<OfflineTilesCountResponse>() {
			@Override
			public void onResponse(Call<OfflineTilesCountResponse> call, Response<OfflineTilesCountResponse> serviceResponse) {

				// Result has come ok

				// Close the in-progress dialog
				progressDialog.dismiss();

				// Get the response
				OfflineTilesCountResponse response = serviceResponse.body();
				// A response without a body, such as an HTTP error, is turned into a failure whose
				// message is the status code followed by its message, e.g. 500 Internal Server
				// Error.
				if (response == null) {
					onFailure(call, new Exception(serviceResponse.code() + " " + serviceResponse.message()));
					return;
				}
				int totalTiles = response.getResult().getTotalTiles();

				// Above 6000 tiles only a warning is shown and nothing is prepared or stored;
				// exactly 6000 is allowed.
				if (totalTiles > 6000){
					String warning = "You are about to generate "+totalTiles+" tiles. The maximum allowed is 6000. Please select a smaller area or scale and try again.";
					GuiUtil.showWarning(NewOfflineMapActivity.this, warning);
					// Send a clear message to warn the user nothing will become available
				} else {
					// Set the tile count into the entry object
					entry.setTileCount(totalTiles);

					// When the session has an edit template, its fields are fetched into the
					// session first, because prepareMap serializes them into the entry.
					if (Session.getSession().getCurrentEditTemplate() == null) {
						prepareMap();
					} else {
						getEditTemplateFields();
					}
				}
			}

			@Override
			public void onFailure(Call<OfflineTilesCountResponse> call, Throwable t) {
				// Close the in-progress dialog
				progressDialog.dismiss();
				GuiUtil.showError(NewOfflineMapActivity.this, t.getMessage());
			}
		});

	}

	/**
	 * Second request in the chain. It expects an active layer and a base layer in the session, and
	 * a tile count already set on entry.
	 */
	private void prepareMap() {
		String mapName = mapNameField.getText().toString().trim();
		ZoomLevelInfo selectedZoom = (ZoomLevelInfo) maxZoomSpinner.getSelectedItem();
		int zoom = selectedZoom.getLevel();

		progressDialog = ProgressDialog.show(this, null, "Preparing map, please wait...", true);

		OfflinePrepareRequest request = new OfflinePrepareRequest();
		// The spinner items are Integers, so the selected quality casts directly.
		request.setTileQual((Integer)qualitySpinner.getSelectedItem());
		request.setTilePrefix("tile_");
		request.setDeviceId(AppUtil.getDeviceID(this));
		long activeLayerId = Session.getSession().getCurrentActiveLayer().getLayerId();
		request.setActiveLayerId(activeLayerId);
		// The server gets only visible, non-base layer ids, while the entry stores every positive
		// id through getLayerIdsString.
		request.setLayers(getLayerIds());
		// The entry records the base layer's caption, while the request carries its id.
		String baseLayerId = Session.getSession().getCurrentBaseLayer().getLayerCaption();
		request.setBaseLayerId(Session.getSession().getCurrentBaseLayer().getLayerId());
		// Rebuilt from the current viewport rather than reused from counting; this one object
		// feeds both the request and the entry's bounds.
		Bounds bounds = getApiBounds();
		bounds.setZoomEnd(zoom);
		request.setBounds(bounds);

		if (filter != null)
			request.setFilterId(filter.getFilterId());

		if (radMapAreaSelect.isChecked()) {
			request.setAreaMode(AREA_MODE_SELECT);
			Layer selectedAreaLayer = (Layer) spnAreaLayer.getSelectedItem();
			if (selectedAreaLayer != null) {
				request.setSelectLayerId(selectedAreaLayer.getLayerId());
				request.setSelectAttributeId(selectAttributeId);
			}
		} else {
			request.setAreaMode(AREA_MODE_BOUNDS);
		}

		// Create the entry object for this map
		entry.setName(mapName);
		entry.setActiveLayerId(activeLayerId);
		entry.setLayerIds(getLayerIdsString());
		entry.setBaseLayer(baseLayerId);
		entry.setBoundsLeft(bounds.getLeftLon());
		entry.setBoundsRight(bounds.getRightLon());
		entry.setBoundsTop(bounds.getTopLat());
		entry.setBoundsBottom(bounds.getBottomLat());
		entry.setMaxZoom(zoom);

		// Extract session data into JSON strings
		Session session = Session.getSession();
		// The session's layers, workspace, base and active layers, edit template and template
		// fields are stored on the entry as Gson JSON strings, together with the current centre
		// coordinates.
		Gson gson = new Gson();

		String sessionLayers = gson.toJson(session.getLayers());
		String sessionCurrentWorkspace = gson.toJson(session.getCurrentWorkspace());
		String sessionCurrentBaseLayer = gson.toJson(session.getCurrentBaseLayer());
		String sessionCurrentActiveLayer = gson.toJson(session.getCurrentActiveLayer());
		String sessionCurrentEditTemplate = gson.toJson(session.getCurrentEditTemplate());
		String sessionCurrentEditTemplateFields = gson.toJson(session.getCurrentEditTemplateFields());

		entry.setSessionLayers(sessionLayers);
		entry.setSessionCurrentWorkspace(sessionCurrentWorkspace);
		entry.setSessionCurrentBaseLayer(sessionCurrentBaseLayer);
		entry.setSessionCurrentActiveLayer(sessionCurrentActiveLayer);
		entry.setSessionCurrentEditTemplate(sessionCurrentEditTemplate);
		entry.setSessionCurrentEditTemplateFields(sessionCurrentEditTemplateFields);
		entry.setCenterLatitude(session.getCurrentLatitude());
		entry.setCenterLongitude(session.getCurrentLongitude());


		Call<OfflinePrepareResponse> prepareMapCall = OneMapServiceFactory.createOfflineService().prepare(request);
		// Nothing is written to the database until the server returns a guid; a failure only shows
		// an error, and the screen stays open for another try.
		prepareMapCall.enqueue(new Callback<OfflinePrepareResponse>() {
			@Override
			public void onResponse(Call<OfflinePrepareResponse> call, Response<OfflinePrepareResponse> response) {
				// Result has come ok

				// Close the in-progress dialog
				progressDialog.dismiss();

				// Get the response
				OfflinePrepareResponse apiResponse = response.body();
				if (apiResponse == null) {
					onFailure(call, new Exception(response.code() + " " + response.message()));
					return;
				}
				// The guid returned by the server is stored on the entry as its link to the
				// prepared map.
				String guid = apiResponse.getResult().getGuid();
				Log.d(this.getClass().getCanonicalName(), guid);
				entry.setGuid(guid);

				// Insert the map into the database
				entry.setPrepareDate(new Date());
				// The entry is inserted with its prepare date set to now; RESULT_OK then tells the
				// caller that a new map was stored.
				OfflineMapsDAO.insertEntry(NewOfflineMapActivity.this, entry);

				progressDialog.dismiss();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(Call<OfflinePrepareResponse> call, Throwable t) {
				// Close the in-progress dialog
				progressDialog.dismiss();
				GuiUtil.showError(NewOfflineMapActivity.this, "Could not prepare map - " + t.getMessage());
			}
		});

	}

	/**
	 * Comma-separated ids of every session layer with a positive id, with visibility ignored; e.g.
	 * ids 3, 0 and 7 give 3,7.
	 */
	private String getLayerIdsString() {
		StringBuilder layerIds = new StringBuilder();
		for (Layer layer : Session.getSession().getLayers()) {
			long layerId = layer.getLayerId();
			if (layerId <= 0) continue;
			if (layerIds.length() > 0)
				layerIds.append(",");
			layerIds.append(layerId);
		}
		return layerIds.toString();
	}

	/**
	 * Ids sent to the server must be positive, visible and not a base layer; e.g. a visible base
	 * layer with id 2 is left out.
	 */
	private List<Long> getLayerIds() {
		List<Long> layerIds = new ArrayList<Long>();
		for (Layer layer : Session.getSession().getLayers()) {
			long layerId = layer.getLayerId();
			if (layerId <= 0) continue;
			if (!layer.getVisibility()) continue;
			if (layer.getIsBaseLayer()) continue;
			layerIds.add(layerId);
		}
		return layerIds;
	}

	private org.zenveren.demo.mapi.offline.Bounds getBounds() {
		OneMapJavascriptInterface i = Session.getSession().getJavascriptInterface(null);
		org.zenveren.demo.mapi.offline.Bounds bounds = new org.zenveren.demo.mapi.offline.Bounds();
		bounds.setLeft(i.getBoundsLeft());
		bounds.setRight(i.getBoundsRight());
		bounds.setTop(i.getBoundsTop());
		bounds.setBottom(i.getBoundsBottom());
		
		// User is viewing map at currentZoom, we want to store data
		// in cache from next level out.
		bounds.setZoom(i.getCurrentZoomLevel()-1);
		
		return bounds;
	}

	/**
	 * Copies the four viewport edges from the JavaScript interface into the API bounds type;
	 * callers must set zoomEnd before sending.
	 */
	private org.zenveren.demo.api.model.Bounds getApiBounds() {
		OneMapJavascriptInterface i = Session.getSession().getJavascriptInterface(null);
		org.zenveren.demo.api.model.Bounds bounds = new org.zenveren.demo.api.model.Bounds();
		bounds.setLeftLon(i.getBoundsLeft());
		bounds.setRightLon(i.getBoundsRight());
		bounds.setTopLat(i.getBoundsTop());
		bounds.setBottomLat(i.getBoundsBottom());

		// User is viewing map at currentZoom, we want to store data
		// in cache from next level out.
		bounds.setZoomStart(i.getCurrentZoomLevel()-1);

		return bounds;
	}

	private void getEditTemplates() {

		progressDialog = ProgressDialog.show(NewOfflineMapActivity.this, null, "Loading edit templates", true);

		long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();

		try {
			ApiCallback<OKResponseParamsLayerEditTemplates> callback = new ApiCallback<OKResponseParamsLayerEditTemplates>() {
				@Override
				public void onFailure(ApiException e, int i, Map<String, List<String>> stringListMap) {
					editTemplatesFailed(e.getMessage());
				}
				@Override
				public void onSuccess(OKResponseParamsLayerEditTemplates okResponseParamsLayerEditTemplates, int i, Map<String, List<String>> stringListMap) {
					editTemplatesCompleted(okResponseParamsLayerEditTemplates.getResult());
				}
				@Override
				public void onUploadProgress(long l, long l1, boolean b) {
				}
				@Override
				public void onDownloadProgress(long l, long l1, boolean b) {
				}
			};

			ParametersApi api = new ParametersApi(AppUtil.getApiClient());
			api.layerEditTemplatesAsync(layerId, callback);

		} catch (ApiException apiEx) {
			Log.e(TAG, apiEx.getMessage(), apiEx);
			GuiUtil.showWarning(this, apiEx.getMessage());
		}
	}

	/**
	 * Puts the first template flagged as default into the session, leaves the session's template
	 * unchanged if none is flagged, then fetches that template's fields.
	 */
	public void editTemplatesCompleted(OKResponseParamsLayerEditTemplatesResult result) {
		List<EditTemplate> editTemplates = result.getEditTemplates();
		// TODO what if list >1 item and no default ?
		for (EditTemplate editTemplate : editTemplates) {
			if (editTemplate.getEditTemplateDefault()) {
				Session.getSession().setCurrentEditTemplate(editTemplate);
				break;
			}
		}
		progressDialog.dismiss();
		getEditTemplateFields();
	}

	public void editTemplatesFailed(String errMsg) {
		progressDialog.dismiss();
		GuiUtil.showError(this, errMsg);
	}

	/**
	 * Reads the template id from the session, so a current edit template must be set before this
	 * is called.
	 */
	private void getEditTemplateFields() {

		progressDialog = ProgressDialog.show(NewOfflineMapActivity.this, null, "Loading edit template fields", true);

		long templateId = Session.getSession().getCurrentEditTemplate().getEditTemplateId();

		try {
			ApiCallback<OKResponseParamsLayerEditTemplateFields> callback = new ApiCallback<OKResponseParamsLayerEditTemplateFields>() {
				@Override
				public void onFailure(ApiException e, int i, Map<String, List<String>> stringListMap) {
					editTemplateFieldsFailed(e.getMessage());
				}
				@Override
				public void onSuccess(OKResponseParamsLayerEditTemplateFields okResponseParamsLayerEditTemplateFields, int i, Map<String, List<String>> stringListMap) {
					editTemplateFieldsCompleted(okResponseParamsLayerEditTemplateFields.getResult());
				}
				@Override
				public void onUploadProgress(long l, long l1, boolean b) {
				}
				@Override
				public void onDownloadProgress(long l, long l1, boolean b) {
				}
			};

			ParametersApi api = new ParametersApi(AppUtil.getApiClient());
			api.layerEditTemplateFieldsAsync(templateId, callback);

		} catch (ApiException apiEx) {
			Log.e(TAG, apiEx.getMessage(), apiEx);
			GuiUtil.showWarning(this, apiEx.getMessage());
		}
	}

	/**
	 * Stores the fields in the session before prepareMap runs, so they are included in the entry's
	 * JSON. Dismissing the dialog and preparing are posted to the UI thread because this callback
	 * runs off it.
	 */
	public void editTemplateFieldsCompleted(OKResponseParamsLayerEditTemplateFieldsResult result) {
		List<EditTemplateField> editTemplateFields = result.getEditTemplateFields();
		Session.getSession().setCurrentEditTemplateFields(editTemplateFields);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				prepareMap();
			}
		});
	}

	public void editTemplateFieldsFailed(String errMsg) {
		progressDialog.dismiss();
		GuiUtil.showError(this, errMsg);
	}

	/**
	 * Spinner item for one zoom level; ArrayAdapter shows it through toString.
	 */
	private class ZoomLevelInfo {

		private int level;

		public ZoomLevelInfo(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		/**
		 * Example: level 13 gives Level 13  (1:64000). A level outside the table's 0 to 29 range
		 * throws in the lookup and is shown as just Level N.
		 */
		public String getDescription() {
			String text = "Level "+level;
			try {
				text += "  (1:"+scales[level]+")";
			} catch (ArrayIndexOutOfBoundsException e) {
				// Levels beyond the scale table are shown without a scale
			}
			return text;
		}

		@Override
		public String toString() {
			return getDescription();
		}
	}


}
