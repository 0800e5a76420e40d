/*
 * Drives an HTML map page inside a WebView from native code: it loads map.html, then on each page
 * load starts either an online map (server layers picked from Session) or an offline map (local
 * tiles and GeoJSON), and forwards toolbar, menu and GPS events to the page as evaluateJavascript
 * calls. Shared state lives in the Session singleton (active layer, selected features and index,
 * edit and move modes) and in the JavaScript interface, which keeps the page's saved center and
 * zoom. The page calls back through mapClicked, mapTouchStart, offlineFeaturesSelected and
 * onSaveStateCompleted. Online edits go through the generated REST clients asynchronously, with
 * results handed back to the UI thread. Offline edits are written to the OfflineUpdatesDAO queue
 * and the local GeoJSON file, and are replayed into the page on every reload.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.filosganga.geogson.gson.GeometryAdapterFactory;
import com.github.filosganga.geogson.model.Feature;
import com.github.filosganga.geogson.model.Point;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttributesAdvancedApi;
import io.swagger.client.api.AttributesBasicApi;
import io.swagger.client.api.SpatialApi;
import io.swagger.client.model.FeatureWithAttachments;
import io.swagger.client.model.Field;
import io.swagger.client.model.Layer;
import io.swagger.client.model.OKResponseAttachmentsUpdate;
import io.swagger.client.model.OKResponseAttributesClosest;
import io.swagger.client.model.OKResponseAttributesClosestResult;
import io.swagger.client.model.OKResponseAttributesDelete;
import io.swagger.client.model.OKResponseAttributesResultFields;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;
import org.zenveren.demo.api.model.Filter;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.db.OfflineMapEntry;
import org.zenveren.demo.db.OfflineMapsDAO;
import org.zenveren.demo.db.OfflineUpdateEntry;
import org.zenveren.demo.db.OfflineUpdatesDAO;
import org.zenveren.demo.helper.Housing;
import org.zenveren.demo.helper.LogoutHelper;
import org.zenveren.demo.mapi.tracking.AddTrackRequest;
import org.zenveren.demo.mapi.tracking.AddTrackResponse;
import org.zenveren.demo.mapi.tracking.TrackingService;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.BearingToNorthProvider;
import org.zenveren.demo.util.GISUtil;
import org.zenveren.demo.util.GeoJsonFileUtil;
import org.zenveren.demo.util.GuiUtil;

/**
 * Implements LocationListener for follow-me fixes, AddTrackListener for the results of server
 * track logging, SaveStateListener for the page's asynchronous saveState replies, and
 * View.OnClickListener so one onClick can dispatch all toolbar buttons.
 */
public class OpenLayersMapActivity extends Activity implements LocationListener, TrackingService.AddTrackListener,
	OneMapJavascriptInterface.SaveStateListener, View.OnClickListener {

	/**
	 * navigate() uses this package and activity pair to pin the directions intent when that app is
	 * installed; otherwise the intent is left for the system to resolve.
	 */
	private static final String GOOGLE_MAPS_ACTIVITY = "com.google.android.maps.MapsActivity";

	private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

	/**
	 * The three follow-me modes handled by setFollowMeMode. toggleFollowMeMode only switches
	 * between OFF and ON_ROTATE_ON.
	 */
	private static final int FOLLOW_ME_OFF = 0;

	private static final int FOLLOW_ME_ON_ROTATE_OFF = 1;

	private static final int FOLLOW_ME_ON_ROTATE_ON = 2;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. REQ_TARGET_CLICKED
	 * and REQ_OFFLINE_MAPS are instead passed as ids to setSaveStateListener and matched in
	 * onSaveStateCompleted, so all of these values must stay distinct.
	 */
	private static final int REQ_BASE_LAYER = 100;

	private static final int REQ_OTHER_LAYERS = 200;

	private static final int REQ_WORKSPACE = 300;

	private static final int REQ_ACTIVE_LAYER = 400;

	private static final int REQ_SEARCH = 500;

	private static final int REQ_FEATURE_NEW = 600;

	private static final int REQ_FEATURE_EDIT = 650;

	private static final int REQ_TARGET_CLICKED = 700;

	private static final int REQ_UPLOAD_NOW = 800;

	private static final int REQ_OFFLINE_MAPS = 900;

	private static final int REQ_GRID = 1000;

	private static final int REQ_FEATURE_INFO = 670;

	private static final String TAG = OpenLayersMapActivity.class.getName();

	/**
	 * Extras read from this activity's own intent. mapLoaded uses them for ACTION_MOVE_TO_POINT,
	 * and after a search or selection the activity rewrites them on its own intent to hold the
	 * navigate destination.
	 */
	public static final String EXTRA_LATITUDE = "latitude";

	public static final String EXTRA_LONGITUDE = "longitude";

	public static final String EXTRA_ACTION = "action";

	public static final int ACTION_NONE = 0;

	public static final int ACTION_MOVE_TO_POINT = 10;

	/**
	 * Update-type strings for offline queue entries. deleteFeatureOffline writes
	 * OFFLINE_EDIT_TYPE_DELETE.
	 */
	public static final String OFFLINE_EDIT_TYPE_NEW = "NEW";

	public static final String OFFLINE_EDIT_TYPE_UPDATE = "UPDATE";

	public static final String OFFLINE_EDIT_TYPE_MOVE = "MOVE";

	public static final String OFFLINE_EDIT_TYPE_DELETE = "DELETE";

	public static final String RETURN_OFFLINE_EDIT_TYPE = "RETURN_OFFLINE_EDIT_TYPE";

	public static final String RETURN_OFFLINE_EDIT_FEATURE = "RETURN_OFFLINE_EDIT_FEATURE";

	/**
	 * Boolean extra on this activity's own intent. updateButtons reads it to enable the navigate
	 * button, and searches and selections set it whenever a destination coordinate is known.
	 */
	public static final String EXTRA_CAN_NAVIGATE = "CanNavigate";

	/**
	 * GUID of the offline map. It is used to build the tile and GeoJSON content URLs and the path
	 * of the activelayer.fields file.
	 */
	public static final String EXTRA_OFFLINE_MAP_GUID = "OfflineMapGUID";

	public static final String EXTRA_GRID_ACTION = "GridAction";

	public static final int GRID_ACTION_MAP = 100;

	private WebView webView;

	private LocationManager locationManager;

	private ImageButton zoomInButton;

	private ImageButton zoomOutButton;

	private ImageButton layersButton;

	private ImageButton searchButton;

	private ImageButton followMeButton;

	private ImageButton infoButton;

	private ImageButton attachmentsButton;

	private ImageButton editButton;

	private ImageButton dataButton;

	private ImageButton navigateButton;

	private ImageView targetView;

	private ProgressDialog progressDialog;

	/**
	 * Last zoom level sent by setZoomLevel. onLocationChanged compares speed-based zoom against
	 * it, so it sends a zoom call only when the level actually changes.
	 */
	private int currentZoomLevel;

	/**
	 * Current follow-me mode. mapTouchStart reads it to decide whether a pan should switch
	 * follow-me off.
	 */
	private int followMeMode = FOLLOW_ME_OFF;

	/**
	 * Result intent of the most recent child screen. It is overwritten on every onActivityResult
	 * and reset to null while queued offline changes are replayed.
	 */
	private Intent resultData;

	private BearingToNorthProvider bearingToNorthProvider;

	/**
	 * Set when follow-me with rotation is chosen. Compass rotation does not start at once:
	 * onLocationChanged starts it on the first fix after that.
	 */
	private boolean needsRotation = false;

	private String token;

	private String serial;

	/**
	 * True between startRotation and stopRotation. While it is true, the GPS bearing is not used
	 * to turn the marker, because the map itself is rotated.
	 */
	private boolean rotationActive = false;

	/**
	 * Time in milliseconds of the last rotateMarker call sent to the page, used for the 200 ms
	 * throttle. Starting at 0 means the first call always goes through.
	 */
	private long lastRotationUpdate = 0;

	/**
	 * Becomes true only after location updates are requested successfully. A search result
	 * switches follow-me off only when this is set.
	 */
	private boolean followMeActive = false;

	/**
	 * Starts at creation time, so the first server track log waits one full logging interval after
	 * the activity starts.
	 */
	private Date lastLocationLogged = new Date();

	private JSONObject jsLayers;

	/**
	 * Handles page requests to open new windows. Only a user-gesture click on an anchor is acted
	 * on: its href is opened with an ACTION_VIEW intent in an external app.
	 */
	class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

			if (isUserGesture) {

				WebView.HitTestResult result = view.getHitTestResult();

				// Other hit types, such as images or text, open nothing.
				if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
					String hrefUrl = result.getExtra();
					Uri uri = Uri.parse(hrefUrl);

					Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);

					startActivity(viewIntent);
				}

			}

			// Returning false tells the WebView that no window was created, so resultMsg is never
			// sent.
			return false;

		}
	}

	/**
	 * Queue of primary ids for a move operation. updateGeometry(String) processes the head entry,
	 * and updateGeometrySucceeded removes it and starts the next, so moves run one at a time.
	 */
	List<String> featuresToMove;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_layers_map);

		AppUtil.initActivity(this);

		zoomInButton = (ImageButton) findViewById(R.id.zoom_in);
		zoomOutButton = (ImageButton) findViewById(R.id.zoom_out);
		followMeButton = (ImageButton) findViewById(R.id.follow_me);
		layersButton = (ImageButton) findViewById(R.id.layers);
		searchButton = (ImageButton) findViewById(R.id.search);
		infoButton = (ImageButton) findViewById(R.id.info);
		attachmentsButton = (ImageButton) findViewById(R.id.attachments);
		editButton = (ImageButton) findViewById(R.id.edit);
		dataButton = (ImageButton) findViewById(R.id.data);
		navigateButton = (ImageButton) findViewById(R.id.navigate);

		zoomInButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);
		followMeButton.setOnClickListener(this);
		layersButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		attachmentsButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		dataButton.setOnClickListener(this);
		navigateButton.setOnClickListener(this);

		// Alpha 100 of 255 gives a roughly 39% opaque white backing, so the map stays visible
		// behind the buttons.
		zoomInButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
		zoomOutButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
		followMeButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
		layersButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
		searchButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
		infoButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
		attachmentsButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
		editButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
		dataButton.setBackgroundColor(Color.argb(100, 255, 255, 255));
		navigateButton.setBackgroundColor(Color.argb(100, 255, 255, 255));

		targetView = (ImageView) findViewById(R.id.target);
		// The crosshair target stays hidden until newFeature or editFeatureGeometry shows it.
		// Tapping it triggers a saveState round trip that captures the map center.
		targetView.setVisibility(View.GONE);
		targetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTargetClicked();
			}
		});

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		updateButtons();
		updateTitle();
		loadMap();
		checkOutstandingUploads();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the session mode is reset to Map after other
		// screens change it.
		Session.getSession().setDisplayMode(Session.DisplayMode.Map);
	}

	/**
	 * Offers the upload prompt only when attachments are still queued and the session is online.
	 * "Upload Now" opens SyncNowActivity, the same path as the menu item.
	 */
	private void checkOutstandingUploads() {

		if (AttachmentsDAO.hasAttachments(this)) {
			if (Session.getSession().isOfflineMode() == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Upload Attachments");
				builder.setMessage("There are attachments that have not yet been uploaded.");
				builder.setPositiveButton("Upload Now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadNow();
					}
				});
				builder.setNegativeButton("Upload Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dlg = builder.create();
				GuiUtil.changeAlertDialogColors(dlg);
				dlg.show();
			}

		}
	}

	/**
	 * Builds the title as the workspace name plus " - " and the active layer caption, for example
	 * "Workspace A - Valves"; with no active layer it is just "Workspace A". A current workspace
	 * must exist, because its name is read without a null check.
	 */
	private void updateTitle() {
		StringBuilder titleBuilder = new StringBuilder();
		Session session = Session.getSession();
		titleBuilder.append(session.getCurrentWorkspace().getWorkspaceName());
		if (session.getCurrentActiveLayer() != null) {
			titleBuilder.append(" - " + session.getCurrentActiveLayer().getLayerCaption());
		}
		setTitle(titleBuilder.toString());
	}

	/**
	 * True only when the selection list is non-null, non-empty and has a non-negative index. The
	 * index is not checked against the list size.
	 */
	private boolean isFeatureSelected() {
		return Session.getSession().getSelectedGeoJsonFeatures() != null &&
			Session.getSession().getSelectedGeoJsonFeatures().size() > 0 &&
			Session.getSession().getSelectedFeatureIndex() >= 0;
	}

	/**
	 * Reconfigures the WebView and reloads map.html on every call. It runs after layer changes,
	 * edits and deletes, so each call goes through onPageFinished and mapLoaded again, and all JS
	 * layers and highlights are rebuilt from Session.
	 */
	private void loadMap() {

		updateTitle();

		webView = (WebView) findViewById(R.id.webView1);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		// offline the page reads its GeoJSON layer from the tile provider (content://) by XHR; online it loads only images
		settings.setAllowUniversalAccessFromFileURLs(Session.getSession().isOfflineMode());
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowContentAccess(true);
		WebView.setWebContentsDebuggingEnabled(false);

		// Offline, the cache is switched off and cleared, so a reload reads the tiles and the
		// locally edited GeoJSON afresh instead of from cache.
		if (Session.getSession().isOfflineMode()) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setAppCacheEnabled(false);
			webView.clearCache(true);
		}

		// Registers the interface under the name "Android". The page's calls into this activity,
		// such as map clicks and saved state, arrive through it.
		webView.addJavascriptInterface(Session.getSession().getJavascriptInterface(this), "Android");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				Log.d(TAG, url);
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				Log.d(getClass().getCanonicalName(), "Web page finished loading.");

				// Map initialisation has to wait for this callback, because the JS functions
				// called from mapLoaded only exist once map.html has loaded.
				mapLoaded();
			}
		});

		MyWebChromeClient cl = new MyWebChromeClient();
		webView.setWebChromeClient(cl);

		webView.loadUrl("file:///android_asset/map.html");

	}

	/**
	 * Starts the online or offline map, then positions the view. An ACTION_MOVE_TO_POINT intent
	 * centers on its coordinates and drops a result marker; otherwise the center and zoom saved by
	 * the page are restored. A saved zoom of 0 means no state was saved yet, so the default view
	 * is kept.
	 */
	private void mapLoaded() {

		if (Session.getSession().isOfflineMode()) {
			showOfflineMap();
		} else {
			showOnlineMap();
		}

		int action = getIntent().getIntExtra(EXTRA_ACTION, ACTION_NONE);
		if (action == ACTION_MOVE_TO_POINT) {
			// Missing extras default to 0, which would center the map at latitude 0, longitude 0.
			double latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
			double longitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);
			zoomToPoint(latitude, longitude);
			showResultMarker(latitude, longitude);
		} else {
			OneMapJavascriptInterface jsInterface = Session.getSession().getJavascriptInterface(this);
			if (jsInterface.getCurrentZoomLevel() != 0) {
				zoomToPoint(jsInterface.getCurrentLatitude(), jsInterface.getCurrentLongitude());
				setZoomLevel(jsInterface.getCurrentZoomLevel());
			}
		}
	}

	/**
	 * The serial is inserted as a bare JS literal, while the token is quoted with
	 * JSONObject.quote. A null token becomes the JS string "null". showCurrentLayer and
	 * doneLoadingOnlineMap run only after initMap has returned.
	 */
	private void showOnlineMap() {

		String domainId = Session.getSession().getSerial();
		String sessionToken = Session.getSession().getToken();
		webView.evaluateJavascript("initMap(" + domainId + ", " + JSONObject.quote(String.valueOf(sessionToken)) + ");", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
				showCurrentLayer();
				doneLoadingOnlineMap();
			}
		});

	}

	/**
	 * Each step starts only in the callback of the one before it: initOfflineMap with the map's
	 * max zoom, remember the GUID, add the tile layer, zoom to 17, move to the stored center, add
	 * the GeoJSON layer, replay queued edits, then signal that loading is done. The map entry must
	 * exist for the GUID, because its fields are read without a check.
	 */
	private void showOfflineMap() {

		final String mapGuid = getIntent().getStringExtra(EXTRA_OFFLINE_MAP_GUID);
		final OfflineMapEntry mapEntry = OfflineMapsDAO.getEntry(this, mapGuid);

		webView.evaluateJavascript("initOfflineMap(" + mapEntry.getMaxZoom() + ");", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {

				Session.getSession().setMapGuid(mapGuid);

				String tileUrl = "content://onemap.tileprovider" + getFilesDir() + File.separator + "offline/" +
					mapGuid + "/tiles/tile_{z}_{y}_{x}.jpg";

				// The URL is wrapped in single quotes rather than JSONObject.quote, so it relies
				// on the files path containing no single quote.
				webView.evaluateJavascript("addOfflineLayer('" + tileUrl + "', " +
					mapEntry.getMaxZoom() + ");", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {

						final String geoJsonUrl = "content://onemap.tileprovider" + getFilesDir() + File.separator + "offline/" +
							mapGuid + "/activelayer.geojsononly";

						final Double centerLatitude = mapEntry.getCenterLatitude();
						final Double centerLongitude = mapEntry.getCenterLongitude();

						// The zoom is fixed at 17 whatever the map's max zoom; the center comes
						// from the stored map entry.
						webView.evaluateJavascript("setZoomLevel(" + 17 + ");", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {

								webView.evaluateJavascript("moveToPoint(" +
									String.valueOf(centerLatitude) + ", " + String.valueOf(centerLongitude) + ");", new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String s) {
										webView.evaluateJavascript("addGeoJSONLayer('" + geoJsonUrl + "');", new ValueCallback<String>() {
											@Override
											public void onReceiveValue(String s) {
												notifyJavaScriptAboutAllOfflineFeatureChanges();
											}
										});
									}
								});

							}
						});
					}
				});
			}

		});

	}

	/**
	 * Reads the style.sld file next to the offline map and joins its lines with no separators. The
	 * ".zip" argument is a regex, so the dot matches any character; a path ending in g.zip becomes
	 * g. Any read error is printed and null is returned.
	 */
	private String loadSLD(String mapGuid) {

		String sldPath = AppUtil.pathForOfflineMap(this, mapGuid).replaceAll(".zip", "") + "/style.sld";
		String sld = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(sldPath));
			StringBuilder sb = new StringBuilder();
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				sb.append(line);
			}
			sld = sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return sld;
	}

	/**
	 * Prefers the last GPS fix. Without one, it restores the page's saved zoom and center. A
	 * missing location permission surfaces as a SecurityException, which is only logged.
	 */
	private void zoomToLastKnownLocation() {
		try {
			// zoom to last known location
			Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastKnownLocation != null) {
				Double latitude = lastKnownLocation.getLatitude();
				Double longitude = lastKnownLocation.getLongitude();
				zoomToPoint(latitude, longitude);
			} else {
				OneMapJavascriptInterface jsInterface = Session.getSession().getJavascriptInterface(this);
				setZoomLevel(jsInterface.getCurrentZoomLevel());
				zoomToPoint(jsInterface.getCurrentLatitude(), jsInterface.getCurrentLongitude());
			}
		} catch (SecurityException se) {
			Log.e(TAG, se.getMessage(), se);
		}
	}

	/**
	 * The base and overlay layers are added only after removeAllLayers has finished, so repeated
	 * calls do not stack duplicate layers.
	 */
	private void showCurrentLayer() {
		webView.evaluateJavascript("removeAllLayers();", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
				showBaseLayer();
				showVisibleLayers();
			}
		});
	}

	/**
	 * Picks one JS call per base layer type. A layer id of -1 adds no base layer, and a type not
	 * listed here only shows a toast.
	 */
	private void showBaseLayer() {

		Session session = Session.getSession();
		Layer layer = session.getCurrentBaseLayer();

		if (layer.getLayerId() == -1) {
			return;
		}

		if (layer.getLayerType() == Layer.LayerTypeEnum.OSM) {
			String function = "addOSMLayer();";
			webView.evaluateJavascript(function, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});
		} else if (layer.getLayerType() == Layer.LayerTypeEnum.NGI_AERIAL) {

			String function = "addNGILayer();";
			webView.evaluateJavascript(function, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});
		} else if (layer.getLayerType() == Layer.LayerTypeEnum.TONER) {

			String function = "addTonerLayer();";
			webView.evaluateJavascript(function, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});

		} else if (layer.getLayerType() == Layer.LayerTypeEnum._1MAP ||
			layer.getLayerType() == Layer.LayerTypeEnum.WMS) {
			// Filters are looked up by layer id. A missing filter means id 0 and the layer's own
			// style; a positive id swaps in the filter's style. For example, filter 12 with style
			// s sends addWMSLayerFiltered(id, 12, attribution, isBase, min, max, opacity, "s",
			// drawCache). Strings are quoted, while numbers and booleans go in as Java prints
			// them.
			Filter selectedFilter = session.getSelectedFilters().get(layer.getLayerId());
			long filterId = selectedFilter == null ? 0 : selectedFilter.getFilterId();
			String style = layer.getLayerStyle();
			if (filterId > 0) {
				style = selectedFilter.getFilterStyle();
			}
			String function = "addWMSLayerFiltered(" +
				layer.getLayerId() + ", " +
				filterId + ", " +
				JSONObject.quote(String.valueOf(layer.getAttribution())) + ", " +
				layer.getIsBaseLayer() + ", " +
				layer.getMinScale() + ", " +
				layer.getMaxScale() + ", " +
				layer.getOpacity() + ", " +
				JSONObject.quote(String.valueOf(style)) + ", " +
				layer.getDrawCache() + ");";

			webView.evaluateJavascript(function, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});

		} else if (layer.getLayerType() == Layer.LayerTypeEnum.GOOGLEHYBRID ||
			layer.getLayerType() == Layer.LayerTypeEnum.GOOGLESATELLITE ||
			layer.getLayerType() == Layer.LayerTypeEnum.GOOGLESTREET) {
			// The enum name goes in single quotes, for example addGoogleLayer('GOOGLEHYBRID').
			String jsFunction = "addGoogleLayer('" + layer.getLayerType() + "');";
			webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});
		} else if (layer.getLayerType() == Layer.LayerTypeEnum.BINGHYBRID) {
			String jsFunction = "addBingLayer('AerialWithLabels');";
			webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});
		} else if (layer.getLayerType() == Layer.LayerTypeEnum.BINGAERIAL) {
			String jsFunction = "addBingLayer('Aerial');";
			webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});
		} else if (layer.getLayerType() == Layer.LayerTypeEnum.BINGROAD) {
			String jsFunction = "addBingLayer('Road');";
			webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});
		} else {
			Toast.makeText(this, "Layer type " + layer.getLayerType() + " under construction.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Skips base layers and hidden layers. Only VECTOR and RASTER overlays become filtered WMS
	 * calls, built the same way as in showBaseLayer; any other visible type only shows a toast.
	 * With layers [A, B, C], the calls go out in the order C, B, A.
	 */
	private void showVisibleLayers() {

		List<String> layerDefs = new ArrayList<>();
		// add layers backwards such that first layer is on top
		for (int i = Session.getSession().getLayers().size() - 1; i >= 0; i--) {
			Layer layer = Session.getSession().getLayers().get(i);

			if (layer.getIsBaseLayer()) {
				continue;
			}

			if (layer.getVisibility() == false) {
				continue;
			}

			if (layer.getLayerType() == Layer.LayerTypeEnum.VECTOR ||
				layer.getLayerType() == Layer.LayerTypeEnum.RASTER) {
				Session session = Session.getSession();
				Filter selectedFilter = session.getSelectedFilters().get(layer.getLayerId());
				long filterId = selectedFilter == null ? 0 : selectedFilter.getFilterId();

				String style = layer.getLayerStyle();
				if (filterId > 0) {
					style = selectedFilter.getFilterStyle();
				}
				String jsFunction = "addWMSLayerFiltered(" +
					layer.getLayerId() + ", " +
					filterId + ", " +
					JSONObject.quote(String.valueOf(layer.getAttribution())) + ", " +
					layer.getIsBaseLayer() + ", " +
					layer.getMinScale() + ", " +
					layer.getMaxScale() + ", " +
					layer.getOpacity() + ", " +
					JSONObject.quote(String.valueOf(style)) + ", " +
					layer.getDrawCache() + ");";
				webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {

					}
				});
			} else {
				Toast.makeText(this, "Layer type " + layer.getLayerType() + " under construction.", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Like the other one-line helpers below, this builds a single JS call and ignores its result.
	 * Doubles are concatenated with Java's default formatting; a value such as 1.0E-4 is still a
	 * valid JS number literal.
	 */
	private void zoomToPoint(double latitude, double longitude) {
		String jsFunction = "zoomToPoint(" + latitude + ", " + longitude + ");";
		webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
	}

	private void moveToPointAndShowMarker(double latitude, double longitude) {
		String jsFunction = "moveToPointAndShowMarker(" + latitude + ", " + longitude + ");";
		webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
	}

	private void moveToPoint(double latitude, double longitude) {
		String jsFunction = "moveToPoint(" + latitude + ", " + longitude + ");";
		webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
	}

	private void showMarker(double latitude, double longitude) {
		String jsFunction = "showMarker(" + latitude + ", " + longitude + ");";
		webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
	}

	private void showResultMarker(double latitude, double longitude) {
		String jsFunction = "showResultMarker(" + latitude + ", " + longitude + ");";
		webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
	}

	private void hideMarker() {
		webView.evaluateJavascript("hideMarker();", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
	}

	/**
	 * currentZoomLevel is updated at once, without waiting for the page to confirm the zoom.
	 */
	private void setZoomLevel(int zoomLevel) {
		webView.evaluateJavascript("setZoomLevel(" + zoomLevel + ");", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
		currentZoomLevel = zoomLevel;
	}

	/**
	 * The page replies asynchronously. Callers that need the saved center (onTargetClicked,
	 * showOfflineMaps) register a listener on the JS interface first. The screen-opening helpers
	 * call it without a listener and start the next screen right away.
	 */
	private void saveState() {
		webView.evaluateJavascript("saveState();", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
			}
		});
	}

	/**
	 * JSONObject.quote passes the feature to the page as a JS string, not as an object literal, so
	 * the page receives text that it must parse itself.
	 */
	private void addVectorLayer(String featureJson) {
		String jsFunction = "addVectorLayer(" + JSONObject.quote(featureJson) + ");";
		webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
	}

	private void addVectorLayerAndZoom(String featureJson) {
		String jsFunction = "addVectorLayerAndZoom(" + JSONObject.quote(featureJson) + ");";
		webView.evaluateJavascript(jsFunction, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
	}

	private void removeVectorLayer() {
		webView.evaluateJavascript("removeVectorLayer();", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.open_layers_map, menu);
		return true;
	}

	/**
	 * Feature info is enabled whenever a selection list exists. Upload Now is made visible only
	 * when batch upload is on and the session is online; it is enabled only when attachments are
	 * queued, and otherwise keeps its XML state. The role items show the session's housing role as
	 * checked, and force_crash is always hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.findItem(R.id.action_feature_info).setEnabled(Session.getSession().getSelectedGeoJsonFeatures() != null);

		MenuItem uploadNow = menu.findItem(R.id.action_upload_now);

		if (Settings.getSettings(this).isBatchUploadEnabled() && !Session.getSession().isOfflineMode()) {
			uploadNow.setVisible(true);
			if (AttachmentsDAO.hasAttachments(this)) {
				uploadNow.setEnabled(true);
			}
		}

		menu.findItem(R.id.action_offline_maps).setEnabled(!Session.getSession().isOfflineMode());

		Housing.HousingRole role = Session.getSession().getHousingRole();
		if (role == Housing.HousingRole.CONTRACTOR) {
			menu.findItem(R.id.role_contractor).setChecked(true);
		} else if (role == Housing.HousingRole.ENGINEER) {
			menu.findItem(R.id.role_engineer).setChecked(true);
		} else if (role == Housing.HousingRole.INSPECTOR) {
			menu.findItem(R.id.role_inspector).setChecked(true);
		}

		menu.findItem(R.id.force_crash).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_logout) {
			logout();
			return true;
		} else if (id == R.id.action_gps_info) {
			showGPSInfoScreen();
			return true;
		} else if (id == R.id.action_settings) {
			showSettingsScreen();
			return true;
		} else if (id == R.id.action_feature_info) {
			showFeatureInfo();
			return true;
		} else if (id == R.id.action_upload_now) {
			uploadNow();
			return true;
		} else if (id == R.id.action_offline_maps) {
			showOfflineMaps();
			return true;
		} else if (id == R.id.role_contractor) {
			Session.getSession().setHousingRole(Housing.HousingRole.CONTRACTOR);
			return true;
		} else if (id == R.id.role_engineer) {
			Session.getSession().setHousingRole(Housing.HousingRole.ENGINEER);
			return true;
		} else if (id == R.id.role_inspector) {
			Session.getSession().setHousingRole(Housing.HousingRole.INSPECTOR);
			return true;
		} else if (id == R.id.force_crash) {
			Crashlytics.getInstance().crash();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only registers the listener and asks the page to save. OfflineMapsActivity is opened from
	 * onSaveStateCompleted, once the current center is known.
	 */
	private void showOfflineMaps() {

		Session.getSession().getJavascriptInterface(this).setSaveStateListener(this, REQ_OFFLINE_MAPS);
		saveState();

	}

	private void uploadNow() {
		startActivityForResult(new Intent(this, SyncNowActivity.class), REQ_UPLOAD_NOW);
	}

	/**
	 * NO_HISTORY drops the coordinate screen from the back stack. Sharing REQ_SEARCH means its
	 * result is handled like a search: zoom, marker and navigate target.
	 */
	private void showCoordinateScreen() {
		Intent intent = new Intent(this, CoordinateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(intent, REQ_SEARCH);
	}

	/**
	 * Only arms the CREATE mode and shows the target. The feature is created after the user pans
	 * the map and taps the target.
	 */
	private void newFeature() {

		Session.getSession().setEditMode("CREATE");
		targetView.setVisibility(View.VISIBLE);

		Toast.makeText(this, "Pan the map to position, then tap the target to continue.", Toast.LENGTH_LONG).show();
	}

	/**
	 * The target's position is read from the page's saved state, so the next step happens in
	 * onSaveStateCompleted with id REQ_TARGET_CLICKED.
	 */
	private void onTargetClicked() {
		Session.getSession().getJavascriptInterface(this).setSaveStateListener(this, REQ_TARGET_CLICKED);
		saveState();
	}

	/**
	 * The listener is cleared first, so each registration handles exactly one reply. View work is
	 * posted with runOnUiThread, so it runs correctly whichever thread delivers the callback.
	 */
	@Override
	public void onSaveStateCompleted(int id) {

		Session.getSession().getJavascriptInterface(this).setSaveStateListener(null, -1);

		if (id == REQ_TARGET_CLICKED) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					targetView.setVisibility(View.GONE);
				}
			});

			// The edit mode is non-null whenever the target is visible, because onBackPressed sets
			// it to null only while hiding the target. A mode of UPDATE moves the selection, and
			// CREATE opens the edit screen.
			String editMode = Session.getSession().getEditMode();
			if (editMode.equalsIgnoreCase("UPDATE")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateGeometry();
					}
				});
			} else if (editMode.equalsIgnoreCase("CREATE")) {
				OneMapJavascriptInterface jsInterface = Session.getSession().getJavascriptInterface(this);
				Session.getSession().setEditMode("CREATE");
				// Copies the center the page just saved into Session before opening
				// FeatureEditActivity, so the new feature is placed where the target was.
				Session.getSession().setCurrentLatitude(jsInterface.getCurrentLatitude());
				Session.getSession().setCurrentLongitude(jsInterface.getCurrentLongitude());
				Log.d(getClass().getCanonicalName(), "DB1 Target coordinates " + jsInterface.getCurrentLatitude() + ", " + jsInterface.getCurrentLongitude());


				startActivityForResult(new Intent(this, FeatureEditActivity.class), REQ_FEATURE_NEW);
			}
		} else if (id == REQ_OFFLINE_MAPS) {
			// Passes the current map center through Session before opening the offline maps
			// screen.
			OneMapJavascriptInterface jsInterface = Session.getSession().getJavascriptInterface(this);
			Session.getSession().setCurrentLatitude(jsInterface.getCurrentLatitude());
			Session.getSession().setCurrentLongitude(jsInterface.getCurrentLongitude());
			startActivity(new Intent(this, OfflineMapsActivity.class));
		}
	}

	/**
	 * Builds the move queue from the move mode. CURRENT queues only the selected feature, and ALL
	 * queues every selected feature by index; any other mode leaves the queue empty, and nothing
	 * is sent. The move mode must be non-null here; the paths that reach this method either set it
	 * or check it first.
	 */
	private void updateGeometry() {

		Session session = Session.getSession();

		featuresToMove = new ArrayList<String>();

		if (session.getMoveMode().equalsIgnoreCase("CURRENT")) {
			String primaryId = AppUtil.getPrimaryIdForSelectedFeature();
			featuresToMove.add(primaryId);
		} else if (session.getMoveMode().equalsIgnoreCase("ALL")) {
			for (int i = 0; i < session.getSelectedGeoJsonFeatures().size(); i++) {
				String primaryId = AppUtil.getPrimaryIdForFeature(i);
				featuresToMove.add(primaryId);
			}
		}

		if (featuresToMove.size() > 0) {
			// One progress dialog covers the whole queue. It is dismissed in
			// updateGeometrySucceeded after the last item, or in updateFeatureFailed.
			progressDialog = ProgressDialog.show(this, null, "Please wait...");
			updateGeometry(featuresToMove.get(0));
		}
	}

	/**
	 * The new position is the page's saved center, refreshed by the saveState behind the target
	 * tap. Online, the point is built in GeoJSON order (longitude, latitude), and the async
	 * callbacks hop back to the UI thread before touching the dialog.
	 */
	private void updateGeometry(String primaryId) {

		Layer currentActiveLayer = Session.getSession().getCurrentActiveLayer();
		long layerId = currentActiveLayer.getLayerId();
		String primaryKey = currentActiveLayer.getPrimaryField();

		OneMapJavascriptInterface jsInterface = Session.getSession().getJavascriptInterface(this);
		double latitude = jsInterface.getCurrentLatitude();
		double longitude = jsInterface.getCurrentLongitude();

		if (Session.getSession().isOfflineMode()) {

			updateGeometryOffline(currentActiveLayer, primaryId, latitude, longitude);

		} else {
			try {
				SpatialApi api = new SpatialApi(AppUtil.getApiClient());

				Feature feature = Feature.of(Point.from(longitude, latitude));

				api.apiSpatialUpdateGeometryAsync(layerId, primaryId, feature, new ApiCallback<OKResponseAttachmentsUpdate>() {
					@Override
					public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
						final ApiException ex = e;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateFeatureFailed(ex.getMessage());
							}
						});
					}

					@Override
					public void onSuccess(OKResponseAttachmentsUpdate okResponseAttachmentsUpdate, int i, Map<String, List<String>> map) {
						final OKResponseAttachmentsUpdate result = okResponseAttachmentsUpdate;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateFeatureCompleted(result);
							}
						});
					}

					@Override
					public void onUploadProgress(long l, long l1, boolean b) {

					}

					@Override
					public void onDownloadProgress(long l, long l1, boolean b) {

					}
				});

			} catch (ApiException ex) {
				// Only an exception thrown while building the request lands here; failures after
				// the request is sent arrive through onFailure.
				Log.e(TAG, ex.getMessage(), ex);
				GuiUtil.showWarning(OpenLayersMapActivity.this, ex.getMessage());
			}
		}
	}

	/**
	 * Copies the original feature's id and properties onto a new point at the target, queues it as
	 * an EDIT_GEOMETRY entry, then rewrites the coordinates in the local GeoJSON file. Any
	 * exception goes to updateFeatureFailed. That includes the feature not being found (null) or a
	 * feature with no id, where the Optional's get() throws.
	 */
	private void updateGeometryOffline(Layer layer, String primaryId, double latitude, double longitude) {

		try {
			long layerId = layer.getLayerId();

			Feature feature = getSelectedGeoJsonFeatureWithId(primaryId);

			Point point = Point.from(longitude, latitude);
			String id = feature.id().get();
			com.google.common.collect.ImmutableMap<String, JsonElement> properties = feature.properties();
			Feature movedFeature = Feature.of(point).withId(id).withProperties(properties);
			String featureJson = AppUtil.getGson().toJson(movedFeature, Feature.class);


			OfflineUpdateEntry entry = new OfflineUpdateEntry();
			entry.setUpdateType(OfflineUpdateEntry.UPDATE_TYPE_EDIT_GEOMETRY);
			entry.setLayerId(layerId);
			entry.setPrimaryId(primaryId);
			entry.setObjectJson(featureJson);

			OfflineUpdatesDAO.insertEntry(this, entry);
			new GeoJsonFileUtil(this).updateFeatureCoordinates(layer, primaryId, latitude, longitude);

			updateGeometrySucceeded();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			updateFeatureFailed(ex.getMessage());
		}

	}

	private FeatureWithAttachments getSelectedFeatureWithId(String primaryId) {

		FeatureWithAttachments result = null;

		try {
			for (FeatureWithAttachments feature : Session.getSession().getSelectedFeatures()) {
				String currentId = getPrimaryIdForFeatureInLayer(feature, Session.getSession().getCurrentActiveLayer());
				if (currentId.equalsIgnoreCase(primaryId)) {
					result = feature;
					break;
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}


		return result;
	}

	/**
	 * Linear, case-insensitive search of the selected GeoJSON features by primary-field value.
	 * Returns null when nothing matches; an exception during the scan also ends it with null.
	 */
	private Feature getSelectedGeoJsonFeatureWithId(String primaryId) {

		Feature result = null;

		try {
			for (Feature feature : Session.getSession().getSelectedGeoJsonFeatures()) {
				String currentId = getPrimaryIdForGeoJsonFeatureInLayer(feature, Session.getSession().getCurrentActiveLayer());
				if (currentId.equalsIgnoreCase(primaryId)) {
					result = feature;
					break;
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}


		return result;
	}


	private String getPrimaryIdForFeatureInLayer(FeatureWithAttachments feature, Layer layer) {
		String primaryField = layer.getPrimaryField();

		return null;
	}

	/**
	 * Returns the value of the property whose key equals the layer's primary field, read with
	 * getAsString, so a numeric id 42 becomes "42". Returns null when no property has that key.
	 */
	private String getPrimaryIdForGeoJsonFeatureInLayer(Feature feature, Layer layer) {
		String primaryField = layer.getPrimaryField();

		for (String key : feature.properties().keySet()) {
			if (key.equals(primaryField)) {
				return feature.properties().get(key).getAsString();
			}
		}

		return null;
	}

	/**
	 * Only a message equal to "OK", ignoring case, counts as success; any other text is shown as
	 * the error.
	 */
	public void updateFeatureCompleted(OKResponseAttachmentsUpdate response) {
		String message = response.getApiResponse().getMessage();
		if (message.equalsIgnoreCase("OK")) {
			updateGeometrySucceeded();
		} else {
			updateFeatureFailed(message);
		}
	}

	/**
	 * Pops the finished id and starts the next one, so a move of three features makes three
	 * requests in a row and shows a single toast. At the end, offline reloads the map so queued
	 * edits are replayed, then restores the highlight. Online clears the selection and re-queries
	 * the server at the saved center.
	 */
	private void updateGeometrySucceeded() {

		featuresToMove.remove(0);
		if (featuresToMove.size() > 0) {
			updateGeometry(featuresToMove.get(0));
		} else {
			progressDialog.dismiss();
			Toast.makeText(OpenLayersMapActivity.this, "Location updated.", Toast.LENGTH_SHORT).show();

			if (Session.getSession().isOfflineMode()) {
				loadMap();
				highlightSelectedFeature();
				updateButtons();
			} else {
				clearSelection();
				OneMapJavascriptInterface jsInterface = Session.getSession().getJavascriptInterface(this);
				mapClicked(jsInterface.getCurrentLatitude(), jsInterface.getCurrentLongitude());
				loadMap();
			}
		}
	}

	/**
	 * Resets all four selection fields together, so isFeatureSelected and the highlight stay
	 * consistent, then refreshes the buttons.
	 */
	private void clearSelection() {
		removeVectorLayer();
		Session.getSession().setSelectedFeatureIndex(-1);
		Session.getSession().setSelectedFeatures(null);
		Session.getSession().setSelectedGeoJsonFeatures(null);
		Session.getSession().setSelectedFeatureFields(null);
		updateButtons();
	}

	public void updateFeatureFailed(String message) {
		progressDialog.dismiss();
		GuiUtil.showError(this, message);
	}

	/**
	 * A single selection opens an edit screen. Layer id 820 with a housing role set opens
	 * HousingStatusActivity; every other case opens FeatureEditActivity. Several features at the
	 * point send the user to the info pager to choose one first.
	 */
	private void editFeatureAttributes() {

		Session.getSession().setEditMode("UPDATE");

		if (Session.getSession().getSelectedGeoJsonFeatures().size() == 1) {
			Layer layer = Session.getSession().getCurrentActiveLayer();
			Housing.HousingRole role = Session.getSession().getHousingRole();
			if (layer.getLayerId() == 820 && role != null) {
				startActivityForResult(new Intent(this, HousingStatusActivity.class), REQ_FEATURE_EDIT);
			} else {
				startActivityForResult(new Intent(this, FeatureEditActivity.class), REQ_FEATURE_EDIT);
			}
		} else {
			Toast.makeText(this, "Multiple objects at point. Swipe to select the feature you want to edit.", Toast.LENGTH_LONG).show();
			showFeatureInfo();
		}
	}

	/**
	 * Centers on the selected point, then shows the target for repositioning. A non-point geometry
	 * stops before the target appears. Other exceptions, such as an index out of range, are only
	 * printed, and the target is still shown.
	 */
	private void editFeatureGeometry() {

		Session.getSession().setEditMode("UPDATE");

		try {
			Feature feature = Session.getSession().getSelectedGeoJsonFeatures().get(Session.getSession().getSelectedFeatureIndex());

			if (feature.geometry() instanceof Point) {
				Point p = (Point) feature.geometry();
				zoomToPoint(p.lat(), p.lon());
			} else {
				Toast.makeText(this, "Selected geometry is not a point", Toast.LENGTH_LONG).show();
				return;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		targetView.setVisibility(View.VISIBLE);
		Toast.makeText(this, "Pan the map to reposition, then tap the target to save.", Toast.LENGTH_LONG).show();
	}

	/**
	 * The feature, layer and primary id are captured as finals when the prompt opens, so the
	 * confirm handler deletes that object even if the session selection changes while the dialog
	 * is up.
	 */
	private void promptDeleteSelectedFeature() {

		Session session = Session.getSession();

		if (isFeatureSelected()) {

			saveState();

			int selectedFeatureIndex = session.getSelectedFeatureIndex();
			if (selectedFeatureIndex < 0) {
				selectedFeatureIndex = 0;
			}
			final Feature selectedFeature = session.getSelectedGeoJsonFeatures().get(selectedFeatureIndex);
			final Layer layer = session.getCurrentActiveLayer();
			final String primaryId = AppUtil.getPrimaryIdForSelectedFeature();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Warning");
			builder.setMessage("Are you sure you want to delete the selected object?");
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (Session.getSession().isOfflineMode()) {
						deleteFeatureOffline(layer, primaryId, selectedFeature);
					} else {
						deleteFeatureOnline(layer, primaryId);
					}

				}
			});
			AlertDialog dlg = builder.show();
			GuiUtil.changeAlertDialogColors(dlg);
		} else {
			Toast.makeText(this, "No feature selected.", Toast.LENGTH_SHORT).show();
		}


	}

	/**
	 * The progress dialog is posted to the UI thread, and the delete runs asynchronously. Success
	 * and failure are both handed back to the UI thread, to deleteAttributesCompleted or
	 * deleteAttributesFailed.
	 */
	private void deleteFeatureOnline(final Layer layer, final String primaryId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = new ProgressDialog(OpenLayersMapActivity.this);
				progressDialog.setTitle("Deleting");
				progressDialog.setMessage("Please wait...");
				progressDialog.show();
			}
		});

		try {
			AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());

			api.attributesPrimaryIdDeleteAsync(layer.getLayerId(), primaryId, new ApiCallback<OKResponseAttributesDelete>() {
				@Override
				public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
					final ApiException ex = e;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							deleteAttributesFailed(ex.getMessage());
						}
					});
				}

				@Override
				public void onSuccess(OKResponseAttributesDelete okResponseAttributesDelete, int i, Map<String, List<String>> map) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							deleteAttributesCompleted();
						}
					});
				}

				@Override
				public void onUploadProgress(long l, long l1, boolean b) {

				}

				@Override
				public void onDownloadProgress(long l, long l1, boolean b) {

				}
			});

		} catch (ApiException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			GuiUtil.showWarning(this, ex.getMessage());
		}

	}

	/**
	 * An id created offline is dropped from the upload queue and the local file, and the page is
	 * told directly through offlineFeatureChanged. Any other id gets a DELETE queue entry with no
	 * object JSON and is removed from the file. Both paths then clear the selection and reload.
	 * Errors are only logged.
	 */
	private void deleteFeatureOffline(Layer layer, String primaryId, Feature selectedFeature) {

		try {

			if (primaryId.startsWith("offline")) {
				//object created offline but not yet uploaded, no need to delete from server or add entry to offline update queue
				int numDeleted = OfflineUpdatesDAO.deleteAllEntriesForPrimaryId(this, primaryId);
				Log.d(TAG, "Deleted " + numDeleted + " entries from upload queue for " + primaryId);

				new GeoJsonFileUtil(this).deleteFeature(layer, primaryId);

				String featureJson = AppUtil.getGson().toJson(selectedFeature, Feature.class);
				webView.evaluateJavascript("offlineFeatureChanged('DeleteFeature', " + JSONObject.quote(featureJson) + ");",
					new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
						}
					});


			} else {

				OfflineUpdateEntry entry = new OfflineUpdateEntry();
				entry.setLayerId(layer.getLayerId());
				entry.setPrimaryId(primaryId);
				entry.setUpdateType(OFFLINE_EDIT_TYPE_DELETE);
				OfflineUpdatesDAO.insertEntry(this, entry);

				new GeoJsonFileUtil(this).deleteFeature(layer, primaryId);
			}

			deleteAttributesCompleted();

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}


	}

	/**
	 * Clears the move mode before opening the pager, so a non-null move mode on return in
	 * onActivityResult means a move was requested there.
	 */
	private void showFeatureInfo() {
		Session.getSession().setMoveMode(null);
		startActivityForResult(new Intent(this, FeatureInfoPagerActivity.class), REQ_FEATURE_INFO);
	}

	/**
	 * Takes the destination from this activity's own intent extras, for example daddr=-33.9,18.4.
	 * When the maps app is installed, the intent is pinned to its activity; otherwise any handler
	 * of the http URL may open it.
	 */
	private void navigate() {

		String urlString = "http://maps.google.com/maps?daddr=" +
			getIntent().getDoubleExtra(EXTRA_LATITUDE, 0) + "," +
			getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);
		Log.d(getClass().getCanonicalName(), urlString);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlString));
		boolean isGoogleMapsInstalled = AppUtil.isAppInstalled(this, GOOGLE_MAPS_PACKAGE);
		Log.d(getClass().getCanonicalName(), "isGoogleMapsInstalled: " + isGoogleMapsInstalled);
		if (isGoogleMapsInstalled) {
			intent.setClassName(GOOGLE_MAPS_PACKAGE, GOOGLE_MAPS_ACTIVITY);
		}
		startActivity(intent);
	}

	/**
	 * With GPS off, it prompts the user and returns without setting followMeActive. Passing null
	 * as the looper delivers fixes on the calling thread's looper. A missing location permission
	 * is only logged.
	 */
	private void startFollowMe() {

		try {

			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
				AppUtil.promptEnableGPS(this);
				return;
			}

			//every 0.2 seconds, regardless of distance moved
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
			locationManager.requestLocationUpdates(200, 0, criteria, this, null);
			followMeActive = true;
		} catch (SecurityException se) {
			Log.e(TAG, se.getMessage(), se);
		}

	}

	private void stopFollowMe() {
		locationManager.removeUpdates(this);
		hideMarker();
		followMeActive = false;
	}

	/**
	 * Creates a fresh compass provider on each call. A bearing is turned into a map rotation of
	 * 360 minus the bearing, so a heading of 90 rotates the map to 270. The marker is reset to 0
	 * because the map now turns instead, though the 200 ms throttle can drop that reset.
	 */
	private void startRotation() {

		bearingToNorthProvider = new BearingToNorthProvider(this,

			30,//average over last 30 compass readings

			10,//azimuth changed more than 10 degrees

			50); // accuracy changed more than 50 percent

		bearingToNorthProvider.setChangeEventListener(new BearingToNorthProvider.ChangeEventListener() {

			@Override
			public void onBearingChanged(double bearing) {
				rotate(360 - bearing);
			}
		});

		bearingToNorthProvider.start();
		rotationActive = true;
		rotateMarker(0);
	}

	/**
	 * Clearing needsRotation stops onLocationChanged from restarting rotation. The null check lets
	 * this run before any startRotation, as onDestroy and setFollowMeMode do. The map is turned
	 * back to north.
	 */
	private void stopRotation() {
		needsRotation = false;
		if (bearingToNorthProvider != null) {
			bearingToNorthProvider.stop();
		}
		webView.evaluateJavascript("rotateToDegrees(0);", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
			}
		});
		rotationActive = false;
	}

	/**
	 * saveState is sent without a listener before the child screen opens. When the map is later
	 * reloaded, mapLoaded restores the center and zoom that the page saved.
	 */
	private void showWorkspacesScreen() {
		saveState();
		startActivityForResult(new Intent(this, WorkspacesActivity.class), REQ_WORKSPACE);
	}

	private void showBaseLayersScreen() {
		saveState();
		startActivityForResult(new Intent(this, BaseLayerActivity.class), REQ_BASE_LAYER);
	}

	private void showOtherLayersScreen() {
		saveState();
		startActivityForResult(new Intent(this, OtherLayersMultiExpandableActivity.class), REQ_OTHER_LAYERS);
	}

	private void showActiveLayerScreen() {
		saveState();
		startActivityForResult(new Intent(this, ActiveLayerActivity.class), REQ_ACTIVE_LAYER);
	}

	/**
	 * The SearchType extra tells SearchActivity which kind of search to run. The result comes back
	 * under REQ_SEARCH.
	 */
	private void showSearchScreen(String searchType) {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("SearchType", searchType);
		startActivityForResult(intent, REQ_SEARCH);
	}

	private void showGPSInfoScreen() {
		startActivity(new Intent(this, GPSInfoActivity.class));
	}

	private void showSettingsScreen() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	private void logout() {
		new LogoutHelper(this).initiateLogoutProcess();
	}

	public void rotate(double degrees) {
		webView.evaluateJavascript("rotateToDegrees(" + degrees + ");", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
			}
		});
	}

	/**
	 * Throttles marker rotation to at most one call per 200 ms. Calls at 0, 150 and 250 ms send
	 * the first and third, and dropped calls are not retried.
	 */
	public void rotateMarker(float degrees) {

		// slows and reduces jitter
		long now = System.currentTimeMillis();
		long delta = now - lastRotationUpdate;
		if (delta > 200) {
			webView.evaluateJavascript("rotateMarker(" + degrees + ");", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
				}
			});
			lastRotationUpdate = now;
		}

	}

	/**
	 * Edit is enabled when the selected feature's layer allows attribute edits with a template, or
	 * when new points can be added. Attachments and info need a selection. Layers and data are
	 * disabled offline, and navigate follows the CanNavigate extra on this activity's own intent.
	 */
	private void updateButtons() {
		Session session = Session.getSession();

		boolean featureIsSelected = isFeatureSelected();

		boolean hasEditableLayer = featureIsSelected && session.getCurrentActiveLayer() != null &&
			session.getCurrentActiveLayer().getCanEditAttributes() &&
			session.getCurrentEditTemplate() != null;

		boolean canAddFeature = session.getCurrentActiveLayer() != null &&
			session.getCurrentActiveLayer().getCanEditAttributes() &&
			session.getCurrentActiveLayer().getGeometryType() == Layer.GeometryTypeEnum.POINT &&
			session.getCurrentEditTemplate() != null;

		editButton.setEnabled(hasEditableLayer || canAddFeature);
		attachmentsButton.setEnabled(featureIsSelected);
		infoButton.setEnabled(featureIsSelected);
		layersButton.setEnabled(!session.isOfflineMode());
		dataButton.setEnabled(Session.getSession().getCurrentActiveLayer() != null && !session.isOfflineMode());

		boolean canNavigate = getIntent().getBooleanExtra(EXTRA_CAN_NAVIGATE, false);
		navigateButton.setEnabled(canNavigate);
	}

	private void updateAddSpatialButton() {
	}

	/**
	 * Every return stores the result, refreshes the menu, then applies the step for its request
	 * code. Base layer and workspace returns reload the map. Layer screens clear a stale selection
	 * if the active layer changed. Edits and grid selections reload the map and highlight later.
	 * Search moves to the result. The final check drops the highlight whenever nothing is
	 * selected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		this.resultData = data;

		// menu items are updated in onPrepareOptionsMenu
		invalidateOptionsMenu();

		if (requestCode == REQ_BASE_LAYER) {
			loadMap();
		} else if (requestCode == REQ_OTHER_LAYERS) {
			if (Session.getSession().isActiveLayerChanged()) {
				clearSelection();
				Session.getSession().setActiveLayerChanged(false);
			}
			updateButtons();
			loadMap();
		} else if (requestCode == REQ_WORKSPACE) {
			updateButtons();
			updateTitle();
			loadMap();
		} else if (requestCode == REQ_ACTIVE_LAYER) {
			if (Session.getSession().isActiveLayerChanged()) {
				clearSelection();
				Session.getSession().setActiveLayerChanged(false);
			}
			updateButtons();
			updateTitle();
		} else if (requestCode == REQ_FEATURE_NEW) {
			if (Session.getSession().isOfflineMode() == false) {
				mapClicked(Session.getSession().getCurrentLatitude(), Session.getSession().getCurrentLongitude());
			} else {
				loadMap();
			}

		} else if (requestCode == REQ_FEATURE_EDIT) {
			loadMap();

			// loadMap returns before the page has loaded, so the highlight is issued one second
			// later from a worker thread, posted back to the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							highlightSelectedFeatureAndZoom();
						}
					});
				}
			}).start();

			updateButtons();

		} else if (requestCode == REQ_FEATURE_INFO) {

			if (resultCode == RESULT_OK) {

				if (Session.getSession().getMoveMode() != null) {
					editFeatureGeometry();
				} else {
					clearSelection();
					loadMap();
				}
			}

		} else if (requestCode == REQ_SEARCH) {
			if (resultCode == RESULT_OK) {
				if (followMeActive) {
					setFollowMeMode(FOLLOW_ME_OFF);
				}
				// With RESULT_OK the result intent is assumed to be present. The coordinates are
				// also written to this activity's own intent so the navigate button can route to
				// them.
				double latitude = data.getDoubleExtra(EXTRA_LATITUDE, 0);
				double longitude = data.getDoubleExtra(EXTRA_LONGITUDE, 0);
				getIntent().putExtra(EXTRA_CAN_NAVIGATE, true);
				getIntent().putExtra(EXTRA_LATITUDE, latitude);
				getIntent().putExtra(EXTRA_LONGITUDE, longitude);
				setZoomLevel(17);
				zoomToPoint(latitude, longitude);
				showResultMarker(latitude, longitude);
				updateButtons();
			}
		} else if (requestCode == REQ_UPLOAD_NOW) {

		} else if (requestCode == REQ_GRID) {

			loadMap();

			if (resultCode == RESULT_OK) {

				// The Handler is created on the UI thread, so the delayed block runs there one
				// second after the reload starts. It highlights the chosen feature, starts a move
				// if one was requested, and sets the navigate target to the feature's centroid.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						highlightSelectedFeatureAndZoom();
						updateButtons();

						if (Session.getSession().getMoveMode() != null) {
							editFeatureGeometry();
						}
						if (isFeatureSelected()) {
							Point p = GISUtil.centroidForGeometry(Session.getSession().getSelectedGeoJsonFeatures().get(Session.getSession().getSelectedFeatureIndex()).geometry());
							if (p != null) {
								getIntent().putExtra(EXTRA_CAN_NAVIGATE, true);
								getIntent().putExtra(EXTRA_LATITUDE, p.lat());
								getIntent().putExtra(EXTRA_LONGITUDE, p.lon());
							} else {
								getIntent().putExtra(EXTRA_CAN_NAVIGATE, false);
							}

							updateButtons();
						}
					}
				}, 1000);
			}
		}

		// Runs for every request code, including ones with no branch of their own.
		if (isFeatureSelected() == false) {
			removeVectorLayer();
		}
	}

	/**
	 * Replays each queued offline edit that has both a type and object JSON into the page. Entries
	 * without JSON, such as DELETE entries, are skipped; those deletions show only because the
	 * local file was already changed. The done signal is sent after the whole loop.
	 */
	private void notifyJavaScriptAboutAllOfflineFeatureChanges() {

		List<OfflineUpdateEntry> entries = OfflineUpdatesDAO.getAllEntries(this);
		for (OfflineUpdateEntry entry : entries) {

			String type = entry.getUpdateType();
			String object = entry.getObjectJson();

			if (type == null || object == null) {
				continue;
			}

			webView.evaluateJavascript("offlineFeatureChanged(" + JSONObject.quote(type) + ", " + JSONObject.quote(object) + ");",
				new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
					}
				});

			resultData = null;
		}

		doneLoadingOfflineMap();
	}

	private void doneLoadingOfflineMap() {
		webView.evaluateJavascript("doneLoadingOfflineMap();",
			new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
				}
			});
	}

	private void doneLoadingOnlineMap() {
		webView.evaluateJavascript("doneLoadingOnlineMap();",
			new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
				}
			});
	}

	/**
	 * Called on the UI thread, so the inner runOnUiThread dismisses the dialog at once. A
	 * non-empty result selects the first feature, sets the navigate target to its centroid (or
	 * disables navigate when there is none) and copies field names and captions. An empty or null
	 * list clears all selection state. The geometry result must be non-null.
	 */
	public void featuresCompleted(OKResponseAttributesClosestResult result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});

		List<Feature> features = result.getGeomResult().features();
		Session.getSession().setSelectedGeoJsonFeatures(features);
		if (features != null && features.size() > 0) {
			Session.getSession().setSelectedFeatureIndex(0);
			Point p = GISUtil.centroidForGeometry(features.get(0).geometry());
			if (p != null) {
				getIntent().putExtra(EXTRA_CAN_NAVIGATE, true);
				getIntent().putExtra(EXTRA_LATITUDE, p.lat());
				getIntent().putExtra(EXTRA_LONGITUDE, p.lon());
			} else {
				getIntent().putExtra(EXTRA_CAN_NAVIGATE, false);
			}
			List<Field> fieldList = new ArrayList<>();

			for (OKResponseAttributesResultFields field : result.getFields()) {
				Field f = new Field();
				f.setFieldName(field.getFieldName());
				f.setFieldCaption(field.getFieldCaption());
				fieldList.add(f);
			}

			Session.getSession().setSelectedFeatureFields(fieldList);

		} else {
			Session.getSession().setSelectedFeatures(null);
			Session.getSession().setSelectedGeoJsonFeatures(null);
			Session.getSession().setSelectedFeatureIndex(-1);
			Session.getSession().setSelectedFeatureFields(null);
			getIntent().putExtra(EXTRA_CAN_NAVIGATE, false);
		}
		highlightSelectedFeature();
		updateButtons();
	}

	/**
	 * The geometry adapter factory is registered so the GeoJSON library's geometry types serialize
	 * as GeoJSON, which the page then draws as the highlight layer.
	 */
	private void highlightSelectedFeature() {

		// show selected features

		Session session = Session.getSession();
		if (session.getSelectedGeoJsonFeatures() != null &&
			session.getSelectedGeoJsonFeatures().size() > 0 &&
			session.getSelectedFeatureIndex() >= 0) {

			Feature feature = session.getSelectedGeoJsonFeatures().get(session.getSelectedFeatureIndex());
			Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new GeometryAdapterFactory())
				.create();
			String featureJSON = gson.toJson(feature);
			addVectorLayer(featureJSON);
		} else {
			removeVectorLayer();
		}
	}

	/**
	 * Same as highlightSelectedFeature but also zooms to the feature. A feature without geometry
	 * only shows a toast and leaves any previous highlight in place.
	 */
	private void highlightSelectedFeatureAndZoom() {

		// show selected features

		Session session = Session.getSession();
		if (session.getSelectedGeoJsonFeatures() != null &&
			session.getSelectedGeoJsonFeatures().size() > 0 &&
			session.getSelectedFeatureIndex() >= 0) {

			Feature feature = session.getSelectedGeoJsonFeatures().get(session.getSelectedFeatureIndex());

			if (feature.geometry() == null) {
				Toast.makeText(this, "Selected item does not have a geometry.", Toast.LENGTH_LONG).show();
			} else {
				Gson gson = new GsonBuilder()
					.registerTypeAdapterFactory(new GeometryAdapterFactory())
					.create();
				String featureJSON = gson.toJson(feature);
				addVectorLayerAndZoom(featureJSON);
			}
		} else {
			removeVectorLayer();
		}
	}

	public void featuresFailed(String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
		GuiUtil.showError(this, message);
	}

	/**
	 * The dialog may not exist on the offline path, hence the null check. The selection is then
	 * cleared and the map reloaded, so the deleted object disappears.
	 */
	public void deleteAttributesCompleted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
		clearSelection();
		Toast.makeText(this, "Object deleted.", Toast.LENGTH_SHORT).show();
		loadMap();
	}

	public void deleteAttributesFailed(String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
		GuiUtil.showError(this, message);
	}

	/**
	 * Each fix moves the marker. With auto-zoom on, a change of zoom band also recenters. The GPS
	 * bearing turns the marker only while compass rotation is off. A server track log is sent at
	 * most once per configured interval, and rotation starts on the first fix after it was
	 * requested.
	 */
	@Override
	public void onLocationChanged(Location location) {

		Settings settings = Settings.getSettings(this);

		if (settings.isAutoZoomEnabled()) {

			int zoomLevel = zoomLevelForSpeed(location.getSpeed());

			if (zoomLevel != currentZoomLevel) {
				setZoomLevel(zoomLevel);
				currentZoomLevel = zoomLevel;
				zoomToPoint(location.getLatitude(), location.getLongitude());
			}
		}

		moveToPointAndShowMarker(location.getLatitude(), location.getLongitude());

		if (rotationActive == false && location.hasBearing()) {
			rotateMarker(location.getBearing());
		}

		if (settings.isLogLocation()) {
			// log location to server
			Date now = new Date();
			// The interval is in seconds; 30 gives 30000 ms, so at most one log per 30 s, whatever
			// the fix rate.
			if (now.getTime() - lastLocationLogged.getTime() >= settings.getLogLocationInterval() * 1000) {
				logLocationToServer(location);
				lastLocationLogged = new Date();
			}
		}

		if (needsRotation && !rotationActive) {
			startRotation();
		}
	}

	/**
	 * A new service object is created for each log. Its outcome comes back to this activity
	 * through addTrackCompleted or addTrackFailed.
	 */
	private void logLocationToServer(Location location) {

		AddTrackRequest request = new AddTrackRequest();
		TrackingService service = new TrackingService();
		service.addTrack(request, location, this);

	}

	@Override
	public void addTrackCompleted(AddTrackResponse response) {
		// Only the message "Success", ignoring case, counts as logged; either outcome is only
		// written to the log.
		if (response.getMessage().equalsIgnoreCase("Success")) {
			Log.d(getClass().getCanonicalName(), "Location logged to server.");
		} else {
			Log.d(getClass().getCanonicalName(), "COULD NOT LOG LOCATION TO SERVER - " + response.getMessage());
		}
	}

	@Override
	public void addTrackFailed(String message) {
		Log.d(getClass().getCanonicalName(), "ERROR LOGGING LOCATION TO SERVER - " + message);
	}

	/**
	 * Runs a closest-feature search on the active layer at the tapped point, passing longitude
	 * before latitude. The dialog is posted to the UI thread, and both outcomes are handed back
	 * there. Without an active layer, only a toast is shown.
	 */
	public void mapClicked(double latitude, double longitude) {

		Log.d(getClass().getCanonicalName(), "Map clicked at " + latitude + ", " + longitude);

		Layer layer = Session.getSession().getCurrentActiveLayer();
		if (layer != null) {

			Log.d(getClass().getCanonicalName(), "Getting features at point for active layer: " + layer.getLayerCaption());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = new ProgressDialog(OpenLayersMapActivity.this);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
				}
			});

			try {
				AttributesAdvancedApi api = new AttributesAdvancedApi(AppUtil.getApiClient());
				long layerId = layer.getLayerId();
				Log.d(TAG, "Latitude: " + latitude);
				Log.d(TAG, "Longitude: " + longitude);

				api.attributesClosestSearchAsync(layerId, longitude, latitude, "yes", new ApiCallback<OKResponseAttributesClosest>() {

					@Override
					public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
						final ApiException ex = e;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								featuresFailed(ex.getMessage());
							}
						});
					}

					@Override
					public void onSuccess(OKResponseAttributesClosest okResponseAttributesClosest, int i, Map<String, List<String>> map) {
						final OKResponseAttributesClosest result = okResponseAttributesClosest;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								featuresCompleted(result.getResult());
							}
						});
					}

					@Override
					public void onUploadProgress(long l, long l1, boolean b) {

					}

					@Override
					public void onDownloadProgress(long l, long l1, boolean b) {

					}

				});
			} catch (ApiException ex) {
				Log.e(TAG, ex.getMessage(), ex);
				GuiUtil.showWarning(OpenLayersMapActivity.this, ex.getMessage());
			}
		} else {
			Toast.makeText(this, "No Active Layer selected.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A pan only does something while follow-me is on. The mode change is posted to the UI thread
	 * because it touches views and the location manager.
	 */
	public void mapTouchStart() {
		// disable follow me and rotation when map pans
		if (followMeMode != FOLLOW_ME_OFF) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFollowMeMode(FOLLOW_ME_OFF);
				}
			});
		}

	}

	/**
	 * Outside target mode, back starts the logout flow instead of finishing the activity.
	 */
	@Override
	public void onBackPressed() {

		// avoid logging out while in target-mode
		if (targetView.getVisibility() == View.VISIBLE) {
			targetView.setVisibility(View.GONE);
			Session.getSession().setEditMode(null);
		} else {
			logout();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Removes location updates and stops the compass provider, so neither keeps calling into a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(this);
		stopRotation();
	}

	private void zoomIn() {
		webView.evaluateJavascript("zoomIn();", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {

			}
		});
	}

	private void zoomOut() {
		webView.evaluateJavascript("zoomOut();", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {

			}
		});
	}

	/**
	 * The offline maps entry here goes through the same saveState round trip as the options menu
	 * item.
	 */
	private void showLayersMenu() {

		PopupMenu popup = new PopupMenu(this, layersButton);
		popup.getMenuInflater().inflate(R.menu.menu_layers_popup, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int id = item.getItemId();

				if (id == R.id.action_workspace) {
					showWorkspacesScreen();
					return true;
				} else if (id == R.id.action_base_layer) {
					showBaseLayersScreen();
					return true;
				} else if (id == R.id.action_other_layers) {
					showOtherLayersScreen();
					return true;
				} else if (id == R.id.action_active_layer) {
					showActiveLayerScreen();
					return true;
				} else if (id == R.id.action_offline_maps) {
					showOfflineMaps();
					return true;
				}

				return true;
			}
		});

		popup.show();

	}

	/**
	 * Item states are computed once, when the popup opens. Here a selection means only a non-null
	 * list. Create needs attribute and spatial edit rights, point geometry and a template. Delete
	 * and move share one rule: spatial edit rights on a point layer.
	 */
	private void showEditMenu() {

		PopupMenu popup = new PopupMenu(this, editButton);
		popup.getMenuInflater().inflate(R.menu.menu_edit_popup, popup.getMenu());

		Menu menu = popup.getMenu();

		boolean featureIsSelected = Session.getSession().getSelectedGeoJsonFeatures() != null;

		MenuItem menuNew = menu.findItem(R.id.action_feature_new);
		Layer activeLayer = Session.getSession().getCurrentActiveLayer();
		boolean canCreateFeature = false;
		boolean canEditAttributes = false;
		boolean canDeleteFeature = false;

		if (activeLayer != null) {

			canCreateFeature = activeLayer.getCanEditAttributes() &&
				activeLayer.getCanEditSpatial() &&
				activeLayer.getGeometryType() == Layer.GeometryTypeEnum.POINT &&
				Session.getSession().getCurrentEditTemplate() != null;

			canEditAttributes = activeLayer.getCanEditAttributes() && Session.getSession().getCurrentEditTemplate() != null;

			canDeleteFeature = activeLayer.getCanEditSpatial() &&
				activeLayer.getGeometryType() == Layer.GeometryTypeEnum.POINT;

		}

		menuNew.setEnabled(canCreateFeature);
		menu.findItem(R.id.action_feature_edit).setEnabled(featureIsSelected && canEditAttributes);
		menu.findItem(R.id.action_feature_delete).setEnabled(featureIsSelected && canDeleteFeature);
		menu.findItem(R.id.action_feature_move).setEnabled(featureIsSelected && canDeleteFeature);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int id = item.getItemId();

				if (id == R.id.action_feature_new) {
					newFeature();
					return true;
				} else if (id == R.id.action_feature_edit) {
					editFeatureAttributes();
					return true;
				} else if (id == R.id.action_feature_delete) {

					// With several features at the point, the user picks one in the info pager
					// first, since delete and move act on the single selected index.
					if (Session.getSession().getSelectedGeoJsonFeatures().size() > 1) {
						Toast.makeText(OpenLayersMapActivity.this, "Multiple objects at point. Swipe to select object, then tap Delete button.", Toast.LENGTH_LONG).show();
						showFeatureInfo();
					} else {
						promptDeleteSelectedFeature();
					}

					return true;
				} else if (id == R.id.action_feature_move) {
					if (Session.getSession().getSelectedGeoJsonFeatures().size() > 1) {
						Toast.makeText(OpenLayersMapActivity.this, "Multiple objects at point. Swipe to select object, then tap Move button.", Toast.LENGTH_LONG).show();
						showFeatureInfo();
					} else {
						// CURRENT makes updateGeometry move only this feature after the target is
						// tapped.
						Session.getSession().setMoveMode("CURRENT");
						editFeatureGeometry();
					}
					return true;
				}

				return true;
			}
		});

		popup.show();

	}

	/**
	 * Address and erf searches are disabled offline, while coordinate entry stays available.
	 */
	private void showSearchMenu() {

		PopupMenu popup = new PopupMenu(this, searchButton);
		popup.getMenuInflater().inflate(R.menu.menu_search_popup, popup.getMenu());

		popup.getMenu().findItem(R.id.action_search_address).setEnabled(!Session.getSession().isOfflineMode());
		popup.getMenu().findItem(R.id.action_search_erf).setEnabled(!Session.getSession().isOfflineMode());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int id = item.getItemId();

				if (id == R.id.action_search_address) {
					showSearchScreen("Street Address");
					return true;
				} else if (id == R.id.action_search_erf) {
					showSearchScreen("Erf No");
					return true;
				} else if (id == R.id.action_search_coordinate) {
					showCoordinateScreen();
				}

				return true;
			}
		});

		popup.show();

	}

	private void toggleFollowMeMode() {
		if (followMeMode != FOLLOW_ME_OFF) {
			// we are already in follow-me mode, so toggle off
			setFollowMeMode(FOLLOW_ME_OFF);
		} else {
			// toggle to follow-me with rotate on
			setFollowMeMode(FOLLOW_ME_ON_ROTATE_ON);
		}
	}

	/**
	 * ON_ROTATE_ON only sets needsRotation; the compass starts on the next fix in
	 * onLocationChanged. OFF stops location updates, removes the marker and resets the map
	 * rotation to north.
	 */
	private void setFollowMeMode(int newMode) {
		if (newMode == FOLLOW_ME_OFF) {
			stopFollowMe();
			stopRotation();
			followMeButton.setImageResource(R.drawable.gps_off_dark);
			Toast.makeText(OpenLayersMapActivity.this, "Follow Me - OFF", Toast.LENGTH_LONG).show();
		} else if (newMode == FOLLOW_ME_ON_ROTATE_OFF) {
			startFollowMe();
			stopRotation();
			followMeButton.setImageResource(R.drawable.icons_follow_locked_v2);
			Toast.makeText(OpenLayersMapActivity.this, "Follow Me - ON", Toast.LENGTH_SHORT).show();
		} else if (newMode == FOLLOW_ME_ON_ROTATE_ON) {
			startFollowMe();
			needsRotation = true;
			followMeButton.setImageResource(R.drawable.icons_follow_rotate_v2);
			Toast.makeText(OpenLayersMapActivity.this, "Follow Me & Auto Rotate - ON", Toast.LENGTH_SHORT).show();
		}
		followMeMode = newMode;
	}

	/**
	 * A single selection is pinned to index 0 before AttachmentsActivity opens. Several features
	 * go to the info pager so the user can choose one.
	 */
	private void showAttachmentsScreen() {
		List<Feature> selectedFeatures = Session.getSession().getSelectedGeoJsonFeatures();
		if (selectedFeatures != null && selectedFeatures.size() > 0) {
			if (selectedFeatures.size() == 1) {
				Session.getSession().setSelectedFeatureIndex(0);
				startActivity(new Intent(this, AttachmentsActivity.class));
			} else {
				Toast.makeText(this, "Multiple objects at point. Swipe to select feature for attachments.", Toast.LENGTH_LONG).show();
				showFeatureInfo();
			}

		} else {
			Toast.makeText(this, "No object selected.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The data grid returns under REQ_GRID, where a selection made there is highlighted and can
	 * start a move.
	 */
	private void showDataScreen() {
		startActivityForResult(new Intent(this, DataActivity.class), REQ_GRID);
	}

	/**
	 * Dispatches by view identity against the button fields set in onCreate.
	 */
	@Override
	public void onClick(View v) {
		if (v == zoomInButton) {
			zoomIn();
		} else if (v == zoomOutButton) {
			zoomOut();
		} else if (v == layersButton) {
			showLayersMenu();
		} else if (v == searchButton) {
			showSearchMenu();
		} else if (v == followMeButton) {
			toggleFollowMeMode();
		} else if (v == infoButton) {
			showFeatureInfo();
		} else if (v == editButton) {
			showEditMenu();
		} else if (v == attachmentsButton) {
			showAttachmentsScreen();
		} else if (v == dataButton) {
			showDataScreen();
		} else if (v == navigateButton) {
			navigate();
		}
	}

	/**
	 * Converts m/s to km/h with the strict thresholds 20 and 90. For example, 5 m/s is 18 km/h and
	 * gives zoom 17, 10 m/s is 36 km/h and gives 16, and 30 m/s is 108 km/h and gives 15.
	 */
	private int zoomLevelForSpeed(float speed) {

		float kmph = speed * 3.6f;

		int zoomLevel = 17;

		if (kmph > 20) {
			zoomLevel = 16;
		}

		if (kmph > 90) {
			zoomLevel = 15;
		}

		return zoomLevel;

	}

	/**
	 * The page sends the tapped offline features as a JSON array, parsed with the geometry
	 * adapter. A non-empty list selects index 0, and null leaves index -1. Fields are re-read from
	 * the map folder on every tap, and the UI refresh is posted to the UI thread.
	 */
	public void offlineFeaturesSelected(String featureListJson) {

		Gson gson = new GsonBuilder()
			.registerTypeAdapterFactory(new GeometryAdapterFactory()).create();
		Type listType = new TypeToken<ArrayList<Feature>>() {

		}.getType();
		List<Feature> featureList = gson.fromJson(featureListJson, listType);
		if (featureList != null && featureList.isEmpty()) {
			featureList = null; // an empty tap leaves no selection, as online
		}
		Session.getSession().setSelectedGeoJsonFeatures(featureList);
		Session.getSession().setSelectedFeatureIndex(featureList == null ? -1 : 0);

		List<Field> fieldList = offlineLoadActiveLayerFields();
		Session.getSession().setSelectedFeatureFields(fieldList);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				highlightSelectedFeature();
				updateButtons();
			}
		});

	}

	/**
	 * Reads activelayer.fields as a JSON array of Field from the unzipped map folder, using the
	 * same ".zip" regex strip as loadSLD. Any error returns the empty list. An empty file makes
	 * Gson return null, which is returned as is.
	 */
	private List<Field> offlineLoadActiveLayerFields() {

		List<Field> fields = new ArrayList<>();
		FileReader reader = null;

		try {

			Intent intent = getIntent();
			final String mapGuid = intent.getStringExtra(EXTRA_OFFLINE_MAP_GUID);
			final String fieldsPath = AppUtil.pathForOfflineMap(this, mapGuid).replaceAll(".zip", "") + "/activelayer.fields";

			reader = new FileReader(fieldsPath);

			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<Field>>() {
			}.getType();
			fields = gson.fromJson(reader, listType);


		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return fields;
	}

}
