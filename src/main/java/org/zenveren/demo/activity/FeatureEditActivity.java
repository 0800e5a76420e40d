/*
 * Builds an editable attribute form for one map feature from an edit template's field list, then
 * writes the entered values back as the feature's GeoJSON properties. In update mode the feature
 * is the session's selected feature; otherwise it is a new point at the session's current
 * coordinates with a temporary id. The field list comes from the session when offline or from the
 * parameters API when online, and createForm turns it into captions, widgets and one FieldHelper
 * per visible field, then runs the optional edit-radius check. Picker buttons store their
 * FieldHelper in currentFieldHelper so the dialog and activity-result callbacks update the right
 * field. Saving runs on a worker thread that collects and validates values, then either calls the
 * attributes API (and, for new features, the geometry API) or queues entries in the offline
 * updates database and the local GeoJSON file.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.github.filosganga.geogson.model.Feature;
import com.github.filosganga.geogson.model.Point;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttributesBasicApi;
import io.swagger.client.api.ParametersApi;
import io.swagger.client.api.SpatialApi;
import io.swagger.client.model.EditTemplateField;
import io.swagger.client.model.FeatureBasic;
import io.swagger.client.model.FeatureWithAttachments;
import io.swagger.client.model.Field;
import io.swagger.client.model.OKResponseAttachmentsUpdate;
import io.swagger.client.model.OKResponseAttributes;
import io.swagger.client.model.OKResponseAttributesAdd;
import io.swagger.client.model.OKResponseAttributesUpdate;
import io.swagger.client.model.OKResponseAttributesUpdateResult;
import io.swagger.client.model.OKResponseParamsLayerEditTemplateFields;
import io.swagger.client.model.OKResponseParamsLayerEditTemplateFieldsResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;
import org.zenveren.demo.db.OfflineUpdateEntry;
import org.zenveren.demo.db.OfflineUpdatesDAO;
import org.zenveren.demo.helper.FieldHelper;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GeoJsonFileUtil;
import org.zenveren.demo.util.GuiUtil;
import org.zenveren.demo.util.MyLocationManager;

/**
 * Serves as the listener for every date and time dialog it opens and for the Save and Cancel
 * buttons, so onDateSet and onTimeSet depend on currentFieldHelper having been set by the button
 * that opened the dialog.
 */
public class FeatureEditActivity extends AppCompatActivity
				implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {

	/**
	 * Each code picks a branch in onActivityResult; a request code matching neither one is handed
	 * to the barcode scanner's result parser.
	 */
	private static final int REQUEST_PICK_COLOR = 100;
	private static final int REQ_EDIT_TEMPLATE = 200;
	private ViewGroup formLayout;
	/**
	 * Replaced as a whole whenever a template is loaded, and createForm rebuilds every view from
	 * it.
	 */
	private List<EditTemplateField> fields;
	/**
	 * Only one picker is open at a time, so this single slot is enough for the date, time, color
	 * and scan callbacks to know which field they serve.
	 */
	private FieldHelper currentFieldHelper;
	private TextView currentTextView;
	/**
	 * Static, so it is shared by every instance of this activity; createForm reassigns it, and it
	 * holds one helper per visible field in form order for fillFeatureValuesAndValidate to walk.
	 */
	private static List<FieldHelper> fieldHelpers;
	/**
	 * Geogson features are immutable, so saving replaces this reference with a copy carrying the
	 * new properties.
	 */
	private com.github.filosganga.geogson.model.Feature feature;
	private ProgressDialog progressDialog;
	private boolean isUpdateMode;
	/**
	 * The Geo formats match the service's strings and the App formats are what the form shows;
	 * values pass between the two only through Date.
	 */
	private SimpleDateFormat sdfGeoDate;
	private SimpleDateFormat sdfGeoDateTime;
	private SimpleDateFormat sdfGeoDateTimeZone;
	private SimpleDateFormat sdfAppDate;
	private SimpleDateFormat sdfAppDateTime;
	private Button cancelButton;
	private Button saveButton;
	private LocationManager locationManager;
	private MyLocationManager myLocationManager;
	private static final long LOCATION_TIMEOUT = 15; // seconds
	/**
	 * The latch counts down once and cannot be reset, so once a fix has arrived, any later check
	 * in the same activity instance finds it open at once and uses the stored location.
	 */
	private final CountDownLatch locationLatch = new CountDownLatch(1);
	private Location location;

	private static String TAG = FeatureEditActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feature_edit);
		AppUtil.initActivity(this);
		formLayout = (ViewGroup) findViewById(R.id.form_layout);
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		sdfGeoDate = new SimpleDateFormat("yyyy-MM-dd");
		sdfGeoDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); // the service's six-digit fraction: cut to three to parse, "000" added to write
		sdfGeoDateTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		sdfAppDate = new SimpleDateFormat("yyyy/MM/dd");
		sdfAppDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// getEditMode must be non-null here; any value other than "UPDATE", in any letter case,
		// means a new feature.
		isUpdateMode = Session.getSession().getEditMode().equalsIgnoreCase("UPDATE");
		if(isUpdateMode) {
			setTitle("Edit Object");
			// The index points into the session's selected-feature list, which
			// reloadFeatureFromServer later replaces after an online update.
			int index = Session.getSession().getSelectedFeatureIndex();
			feature = Session.getSession().getSelectedGeoJsonFeatures().get(index);
		} else {
			setTitle("New Object");
			// Point.from takes longitude first, then latitude.
			feature = Feature.of(Point.from(Session.getSession().getCurrentLongitude(),
											Session.getSession().getCurrentLatitude()));
			// The id is "offline:" followed by the current epoch milliseconds, so it stays unique
			// as long as two features are not created in the same millisecond.
			String tempId = createOfflineTempFeatureId();
			feature = feature.withId(tempId);
		}
		// Offline, the form is built right away from cached fields; online, createForm runs later,
		// from the API callback on the UI thread.
		if(Session.getSession().isOfflineMode()) {
			fields = Session.getSession().getCurrentEditTemplateFields();
			createForm();
		} else {
			getEditTemplateFields();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location updates are started only when createForm meets a GPS field, so the manager may
		// be null here.
		if(myLocationManager != null) {
			myLocationManager.stopLocationUpdates();
		}
	}

	/**
	 * Runs only when the setting is on, and blocks the form with a progress dialog. A worker
	 * HandlerThread asks for one GPS fix, delivered on the main looper, and waits up to
	 * LOCATION_TIMEOUT seconds on the latch. On timeout it warns and leaves the form usable.
	 * Otherwise it compares the fix's distance in meters to the feature's point against the
	 * configured radius; for example, 42.7 m against a radius of 50 passes, while 60 m shows a
	 * toast and finishes the activity.
	 */
	private void checkEditRadius() {
		boolean editRadiusCheckEnabled = org.zenveren.demo.Settings.getSettings(this).isEditRadiusEnabled();
		if(editRadiusCheckEnabled) {
			progressDialog = ProgressDialog.show(this,
					"Edit Radius Check", "Confirming if you are close enough", true);
			// The wait happens off the main thread, so the main looper stays free to deliver the
			// fix that releases the latch.
			HandlerThread ht = new HandlerThread("Location");
			ht.start();
			Handler handler = new Handler(ht.getLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					// Only the GPS provider is asked, so a device with GPS turned off never counts
					// the latch down and the check ends on the timeout branch.
					locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
						@Override
						public void onLocationChanged(Location loc) {
							Log.d(TAG, "onLocationChanged - accuracy: " + loc.getAccuracy());
							location = loc;
							locationLatch.countDown();
						}
						@Override
						public void onStatusChanged(String provider, int i, Bundle bundle) {
							Log.d(TAG, "onStatusChanged - " + provider + ", " + i);
						}
						@Override
						public void onProviderEnabled(String provider) {
							Log.d(TAG, "onProviderEnabled - " + provider);
						}
						@Override
						public void onProviderDisabled(String provider) {
							Log.d(TAG, "onProviderDisabled - " + provider);
						}
					}, Looper.getMainLooper()); // this thread waits on the latch below
					try {
						if(locationLatch.await(LOCATION_TIMEOUT, TimeUnit.SECONDS)){
							progressDialog.dismiss();
						} else {
							progressDialog.dismiss();
							GuiUtil.showWarning(FeatureEditActivity.this,"Could not determine your location. Timeout expired.");
							return;
						}
						boolean nearEnough = false;
						// With no stored location, nearEnough stays false and the activity closes.
						if(location != null) {
							Session session = Session.getSession();
							int index = session.getSelectedFeatureIndex();
							// Update mode rereads the session's selected feature; a new feature
							// uses the point built in onCreate from the session's current
							// coordinates.
							Feature editedFeature = isUpdateMode ? session.getSelectedGeoJsonFeatures().get(index) : feature;
							// A geometry that is not a Point throws ClassCastException here; the
							// catch below dismisses the dialog and logs it, and the form stays
							// open.
							Point point = (Point) editedFeature.geometry();
							double latFeature = point.lat();
							double lonFeature = point.lon();
							Location locFeature = new Location("gps");
							locFeature.setLatitude(latFeature);
							locFeature.setLongitude(lonFeature);
							double distance = location.distanceTo(locFeature);
							Log.d(TAG, "Distance to feature: " + distance + "m");
							int editRadius = org.zenveren.demo.Settings.getSettings(FeatureEditActivity.this).getEditRadius();
							Log.d(TAG, "Edit radius: " + editRadius);
							// The comparison is inclusive, so a distance exactly equal to the
							// radius is allowed.
							nearEnough = distance <= editRadius;
						}
						if(!nearEnough) {
							Toast.makeText(FeatureEditActivity.this,
									"Not close enough to edit point", Toast.LENGTH_SHORT).show();
							finish();
						}
					} catch (Exception ex) {
						progressDialog.dismiss();
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
			});
		}
	}

	/**
	 * Used only for new features; a new feature saved online gets its real primary id from the
	 * add-attributes response instead.
	 */
	private String createOfflineTempFeatureId() {
		return "offline:" + System.currentTimeMillis();
	}

	/**
	 * Fetches the fields of the session's current edit template asynchronously. The API callbacks
	 * arrive off the UI thread, so both are posted back with runOnUiThread before they touch
	 * views. An ApiException thrown while building the request is shown right away as a warning.
	 */
	private void getEditTemplateFields() {
		ParametersApi api = new ParametersApi(AppUtil.getApiClient());
		try {
			long id = Session.getSession().getCurrentEditTemplate().getEditTemplateId();
			api.layerEditTemplateFieldsAsync(id, new ApiCallback<OKResponseParamsLayerEditTemplateFields>() {
				@Override
				public void onFailure(final ApiException e, int i, Map<String, List<String>> map) {
					runOnUiThread(new Runnable() { @Override public void run() {
						editTemplateFieldsFailed(e.getMessage());
					} });
				}
				@Override
				public void onSuccess(final OKResponseParamsLayerEditTemplateFields result, int i, Map<String, List<String>> map) {
					runOnUiThread(new Runnable() { @Override public void run() {
						editTemplateFieldsCompleted(result.getResult());
					} });
				}
				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {	}
				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) { }
			});
		} catch (ApiException ex) {
			Log.d(TAG, ex.getMessage(), ex);
			GuiUtil.showWarning(this, ex.getMessage());
		}
	}

	/**
	 * Each successful fetch, including one after a template change, replaces the field list and
	 * discards any values already typed into the form.
	 */
	public void editTemplateFieldsCompleted(OKResponseParamsLayerEditTemplateFieldsResult result) {
		fields = result.getEditTemplateFields();
		createForm();
	}

	public void editTemplateFieldsFailed(String error) {
		GuiUtil.showError(this, error);
	}

	/**
	 * Clears the layout and builds fieldHelpers anew. Invisible fields are skipped entirely, so
	 * they get no helper and are never written on save. Every visible field gets a helper and a
	 * 30-pixel spacer, even types with no widget branch (GPS, user email, timestamptz and others),
	 * whose helper has no value view. The text-like types are tested first, and a non-empty lookup
	 * list turns any of them into a spinner. The edit-radius check runs after every rebuild.
	 */
	private void createForm() {
		formLayout.removeAllViews();
		fieldHelpers = new ArrayList<>();
		for(final EditTemplateField field : fields) {
			final Field ef = field.getEditTemplateFieldField();
			if (!ef.getVisible()) {
				continue;
			}
			final FieldHelper fieldHelper = new FieldHelper();
			fieldHelper.setTemplateField(field);
			if (isTextField(ef) || isNumericField(ef) || isDecimalField(ef) || isMoneyField(ef) || isCharacterField(ef)) {
				// Lookup values are one comma-separated string; see createSpinner for how it is
				// split.
				if (field.getLookupValues() != null && field.getLookupValues().length() > 0) {
					formLayout.addView(getCaptionView(ef));
					Spinner spinner = createSpinner(field);
					// The default is selected first, and the stored value then overrides it only
					// if it matches an item; an unmatched value leaves the earlier selection in
					// place.
					selectSpinnerValue(spinner, field.getDefaultValue());
					if (isUpdateMode) {
						selectSpinnerValue(spinner, getValueForField(field));
					}
					spinner.setEnabled(ef.getEditable());
					formLayout.addView(spinner);
					fieldHelper.setValueView(spinner);
				} else {
					formLayout.addView(getCaptionView(ef));
					EditText editText = new EditText(this);
					String defaultValue = field.getDefaultValue();
					if(field.getDefaultValue() != null) {
						// Commas become dots for every text-like type, so a default of "12,5"
						// shows as "12.5" and fits the decimal input type.
						editText.setText(defaultValue.replaceAll(",", "."));
					}
					// In update mode the stored value always replaces the default, and a missing
					// value clears the box.
					if (isUpdateMode) {
						String valueForField = getValueForField(field);
						// Stored money strings are normalized for editing; "R 1 234,50" becomes "R
						// 1 234.50", then " 1 234.50", then "1234.50".
						if (valueForField != null && isMoneyField(ef)) {
							valueForField = valueForField.replaceAll(",", ".");
							valueForField = valueForField.replaceAll("R", "");
							valueForField = valueForField.replaceAll(" ", "");
						}
						editText.setText(valueForField);
					}
					if (isTextField(ef)) {
						editText.setInputType(InputType.TYPE_CLASS_TEXT);
					} else if (isNumericField(ef)) {
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					} else if (isDecimalField(ef) || isMoneyField(ef)) {
						editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					} else if (isCharacterField(ef)) {
						editText.setInputType(InputType.TYPE_CLASS_TEXT);
					}
					// A size of zero or less sets no length limit; character fields are always
					// limited to one character, whatever size the template gives.
					int fieldSize = ef.getFieldSize();
					if (isCharacterField(ef)) {
						fieldSize = 1;
					}
					if(fieldSize > 0) {
						editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(fieldSize) });
					}
					editText.setEnabled(ef.getEditable());
					formLayout.addView(editText);
					fieldHelper.setValueView(editText);
				}
			} else if (isBooleanField(ef)) {
				formLayout.addView(getCaptionView(ef));
				CheckBox cb = new CheckBox(this);
				// Only "t" or "true", in any letter case, checks the box; null and any other text
				// leave it unchecked.
				cb.setChecked(boolFromStr(field.getDefaultValue()));
				if (isUpdateMode) {
					cb.setChecked(boolFromStr(getValueForField(field)));
				}
				cb.setEnabled(ef.getEditable());
				formLayout.addView(cb);
				fieldHelper.setValueView(cb);
			} else if (isBarcodeField(ef)) {
				formLayout.addView(getCaptionView(ef));
				TextView textView = new TextView(this);
				Button button = new Button(this);
				button.setText("Scan");
				button.setEnabled(ef.getEditable());
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentFieldHelper = fieldHelper;
						IntentIntegrator zxingIntegrator = new IntentIntegrator(FeatureEditActivity.this);
						zxingIntegrator.initiateScan();
					}
				});
				textView.setText(field.getDefaultValue());
				if (isUpdateMode) {
					textView.setText(getValueForField(field));
				}
				formLayout.addView(textView);
				formLayout.addView(button);
				fieldHelper.setValueView(textView);
			} else if (isColorField(ef)) {
				formLayout.addView(getCaptionView(ef));
				Button button = new Button(this);
				button.setText("Choose Color");
				button.setEnabled(ef.getEditable());
				final TextView v = new TextView(this);
				final int padding = 20;
				v.setPadding(padding, padding, padding, padding);
				v.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				fieldHelper.setValueView(v);
				if (isUpdateMode) {
					fieldHelper.setStringValue(getValueForField(field));
					updateDisplay(fieldHelper);
				}
				button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View v) {
					currentFieldHelper = fieldHelper;
					String value = fieldHelper.getStringValue();
					// The current color is parsed only when the value has at least six characters;
					// for example "#1A2B3C" gives 0xFF1A2B3C. A shorter or unparsable value leaves
					// it 0.
					int curColor = 0;
					if(value != null && value.length() >= 6) {
						try {
							curColor = Color.parseColor(value);
						} catch (IllegalArgumentException ignore) {}
					}
					Intent intent = new Intent(FeatureEditActivity.this, ColorPickerActivity.class);
					// The current color is passed only in update mode, so a new feature's picker
					// always starts without one.
					if(isUpdateMode) {
						intent.putExtra("CurrentColor", curColor);
					}
					startActivityForResult(intent, REQUEST_PICK_COLOR);
				} });
				formLayout.addView(v);
				formLayout.addView(button);
			} else if (isDateField(ef)) {
				formLayout.addView(getCaptionView(ef));
				final TextView textView = new TextView(this);
				textView.setText(parseAndFormatDate(field.getDefaultValue(), false));
				if (isUpdateMode) {
					textView.setText(parseAndFormatDate(getValueForField(field), false));
				}
				fieldHelper.setDateValue(parseAppDate(textView.getText().toString()));
				formLayout.addView(textView);
				fieldHelper.setValueView(textView);
				Button button = new Button(this);
				button.setText("Choose Date");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentTextView = textView;
						currentFieldHelper = fieldHelper;
						// The picker opens on the displayed date, or on today when the text does
						// not parse; Calendar's zero-based month matches what DatePickerDialog
						// expects.
						Date d = parseAppDate(textView.getText().toString());
						Calendar c = Calendar.getInstance();
						if (d != null) {
							c.setTime(d);
						}
						int year = c.get(Calendar.YEAR);
						int month = c.get(Calendar.MONTH);
						int day = c.get(Calendar.DAY_OF_MONTH);
						DatePickerDialog datePickerDialog = new DatePickerDialog(FeatureEditActivity.this,
								FeatureEditActivity.this, year, month, day);
						datePickerDialog.show();
					}
				});
				button.setEnabled(ef.getEditable());
				formLayout.addView(button);
			} else if (isDateTimeField(ef)) {
				formLayout.addView(getCaptionView(ef));
				LinearLayout linearLayout = new LinearLayout(this);
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				linearLayout.setLayoutParams(layoutParams);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				final TextView textView = new TextView(this);
				textView.setText(parseAndFormatDate(field.getDefaultValue(), true));
				if (isUpdateMode) {
					textView.setText(parseAndFormatDate(getValueForField(field), true));
				}
				fieldHelper.setDateValue(parseAppDateTime(textView.getText().toString()));
				formLayout.addView(textView);
				fieldHelper.setValueView(textView);
				Button button = new Button(this);
				button.setText("Choose Date");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentFieldHelper = fieldHelper;
						Date d = parseAppDateTime(textView.getText().toString());
						Calendar c = Calendar.getInstance();
						if (d != null) {
							c.setTime(d);
						}
						int year = c.get(Calendar.YEAR);
						int month = c.get(Calendar.MONTH);
						int day = c.get(Calendar.DAY_OF_MONTH);
						DatePickerDialog datePickerDialog = new DatePickerDialog(FeatureEditActivity.this,
								FeatureEditActivity.this, year, month, day);
						datePickerDialog.show();
					}
				});
				button.setEnabled(ef.getEditable());
				linearLayout.addView(button);
				Button timeButton = new Button(this);
				timeButton.setText("Choose Time");
				timeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentFieldHelper = fieldHelper;
						Date d = parseAppDateTime(textView.getText().toString());
						Calendar c = Calendar.getInstance();
						if (d != null) {
							c.setTime(d);
						}
						int hour = c.get(Calendar.HOUR_OF_DAY);
						int minute = c.get(Calendar.MINUTE);
						// The final true selects a 24-hour clock, matching the HH in the display
						// format.
						TimePickerDialog timePickerDialog = new TimePickerDialog(FeatureEditActivity.this,
								FeatureEditActivity.this, hour, minute, true);
						timePickerDialog.show();
					}
				});
				timeButton.setEnabled(ef.getEditable());
				linearLayout.addView(timeButton);
				formLayout.addView(linearLayout);
			} else if (isGPSLatitudeField(ef) || isGPSLongitudeField(ef) || isGPSPrecisionField(ef)) {
				if(myLocationManager == null) {
					myLocationManager = MyLocationManager.getInstance();
					myLocationManager.startLocationUpdates(this, null);
				}
			}
			View spacer = new View(this);
			spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
			formLayout.addView(spacer);
			// Added even when no value view was set; fillFeatureValuesAndValidate skips such
			// helpers unless their type is filled from another source.
			fieldHelpers.add(fieldHelper);
		}
		checkEditRadius();
	}

	private View getCaptionView(Field ef) {
		TextView textView = new TextView(this);
		// The caption goes through Html.fromHtml, so markup in a template caption renders
		// formatted rather than as literal tags.
		textView.setText(Html.fromHtml(ef.getFieldCaption() + ":"));
		return textView;
	}


	/**
	 * Returns null for null, empty or unparsable input; TextView shows null as empty text.
	 */
	private String parseAndFormatDate(String s, boolean includeTime) {
		String result = null;
		Date d = parseGeoDate(s);
		if(d != null) {
			if(includeTime) {
				result = sdfAppDateTime.format(d);
			} else {
				result = sdfAppDate.format(d);
			}
		}
		return result;
	}

	/**
	 * SimpleDateFormat.parse throws on unparsable text, which becomes null here; only a leading
	 * yyyy/MM/dd prefix has to match.
	 */
	private Date parseAppDate(String s) {
		Date d = null;
		try {
			d = sdfAppDate.parse(s);
		} catch (ParseException ignore) { }
		return d;
	}

	private Date parseAppDateTime(String s) {
		Date d = null;
		try {
			d = sdfAppDateTime.parse(s);
		} catch (ParseException ignore) { }
		return d;
	}

	/**
	 * Tries three patterns from most to least specific. SimpleDateFormat.parse accepts a matching
	 * prefix and ignores the rest, so the zoned pattern must come first or a zoned string would
	 * parse with its offset ignored. Blank or null input returns null without trying any pattern.
	 */
	private Date parseGeoDate(String s) {
		Date d = null;
		if(s != null && s.trim().length() > 0) {
			// Cuts only the first run of more than three fraction digits, so ".123456" becomes
			// ".123" and ".123" is left unchanged.
			s = s.replaceFirst("(\\.\\d{3})\\d+", "$1");
			try {
				d = sdfGeoDateTimeZone.parse(s);
			} catch (ParseException e) {	}
			if (d == null) {
				try {
					d = sdfGeoDateTime.parse(s);
				} catch (ParseException e) { }
			}
			if (d == null) {
				try {
					d = sdfGeoDate.parse(s);
				} catch (ParseException e) { }
			}
		}
		return d;
	}

	/**
	 * Picks the first item equal to the text, ignoring letter case. A null or unmatched string
	 * changes nothing, because equalsIgnoreCase(null) is false.
	 */
	private void selectSpinnerValue(Spinner spinner, String s) {
		int selectedIndex = -1;
		for(int i = 0; i < spinner.getCount(); i++){
			String item = (String)spinner.getItemAtPosition(i);
			if(item.equalsIgnoreCase(s)){
				selectedIndex = i;
				break;
			}
		}
		if(selectedIndex != -1){
			spinner.setSelection(selectedIndex);
		}
	}

	private boolean boolFromStr(String s) {
		return s != null && (s.equalsIgnoreCase("t") || s.equalsIgnoreCase("true"));
	}

	/**
	 * Looks up the property by the field's name on the current feature; a missing key or a JSON
	 * null gives null, and a primitive gives its string form.
	 */
	private String getValueForField(EditTemplateField field) {
		Field ef = field.getEditTemplateFieldField();
		String fieldName = ef.getFieldName();
		Map<String,JsonElement> properties = feature.properties();
		JsonElement value = properties.get(fieldName);
		String stringVal = null;
		if(value != null && !value.isJsonNull()) {
			stringVal = value.getAsString();
		}
		return stringVal;
	}

	@Override
	public void onDateSet(DatePicker d, int year, int month, int day) {
		Date origDateTime = currentFieldHelper.getDateValue();
		int hours = 0;
		int minutes = 0;
		if(origDateTime != null) {
			Calendar orig = Calendar.getInstance();
			orig.setTime(origDateTime);
			hours = orig.get(Calendar.HOUR_OF_DAY);
			minutes = orig.get(Calendar.MINUTE);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hours, minutes, 0);
		Date date = calendar.getTime();
		currentFieldHelper.setDateValue(date);
		updateDisplay(currentFieldHelper);
	}

	@Override
	public void onTimeSet(TimePicker v, int hours, int minutes) {
		Date origDateTime = currentFieldHelper.getDateValue();
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH);
		int day = today.get(Calendar.DAY_OF_MONTH);
		if(origDateTime != null) {
			Calendar orig = Calendar.getInstance();
			orig.setTime(origDateTime);
			year = orig.get(Calendar.YEAR);
			month = orig.get(Calendar.MONTH);
			day = orig.get(Calendar.DAY_OF_MONTH);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hours, minutes, 0);
		Date date = calendar.getTime();
		currentFieldHelper.setDateValue(date);
		updateDisplay(currentFieldHelper);
	}

	/**
	 * Date and timestamp fields need a non-null date here, because format(null) throws; callers
	 * invoke it only after setting one. A null or malformed color string is logged and leaves the
	 * view unchanged.
	 */
	private void updateDisplay(FieldHelper fieldHelper) {
		EditTemplateField editTemplateField = fieldHelper.getTemplateField();
		if(isDateField(editTemplateField.getEditTemplateFieldField())) {
			String dateStr = sdfAppDate.format(fieldHelper.getDateValue());
			TextView textView = (TextView)fieldHelper.getValueView();
			textView.setText(dateStr);
		} else if(isDateTimeField(editTemplateField.getEditTemplateFieldField())) {
			String dateStr = sdfAppDateTime.format(fieldHelper.getDateValue());
			TextView textView = (TextView)fieldHelper.getValueView();
			textView.setText(dateStr);
		} else if(isColorField(editTemplateField.getEditTemplateFieldField())) {
			String colorString = fieldHelper.getStringValue();
			try {
				int color = Color.parseColor(colorString);
				TextView textView = (TextView) fieldHelper.getValueView();
				textView.setBackgroundColor(color);
				textView.setText(colorString);
			} catch (Exception ex) {
				Log.e(getClass().getCanonicalName(), ex.getLocalizedMessage(), ex);
			}
		}
	}

	/**
	 * Each predicate matches one template field type, except isNumericField, which covers two.
	 * User email and timestamptz fields get no widget in createForm but are filled automatically
	 * at save.
	 */
	private boolean isTextField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.STRING;
	}

	private boolean isCharacterField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.BPCHAR;
	}

	private boolean isBarcodeField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.BARCODE;
	}

	private boolean isNumericField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.INT2 || field.getFieldType() == Field.FieldTypeEnum.LONG;
	}

	private boolean isDecimalField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.DOUBLE;
	}

	private boolean isMoneyField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.MONEY;
	}

	private boolean isBooleanField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.BOOLEAN;
	}

	private boolean isColorField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.COLOR;
	}

	private boolean isDateField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.DATE;
	}

	private boolean isDateTimeField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.TIMESTAMP;
	}

	private boolean isPhotoField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.PHOTO;
	}

	private boolean isGPSLatitudeField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.GPS_LAT;
	}

	private boolean isGPSLongitudeField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.GPS_LON;
	}

	private boolean isGPSPrecisionField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.GPS_PREC;
	}

	private boolean isUserEmailField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.USER_EMAIL;
	}

	private boolean isDeviceIdField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.DEVICE_ID;
	}

	private boolean isTimestampTzField(Field field) {
		return field.getFieldType() == Field.FieldTypeEnum.TIMESTAMPTZ;
	}

	/**
	 * The split keeps spaces and drops trailing empty entries, so "Red,Green,Blue" gives three
	 * items and "a, b," gives "a" and " b".
	 */
	private Spinner createSpinner(EditTemplateField ef) {
		Spinner spinner = new Spinner(this);
		String[] strings = ef.getLookupValues().split(",");
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
		for(int i = 0; i < strings.length; i++) {
			String s = strings[i];
			spinnerArrayAdapter.add(s);
		}
		spinner.setAdapter(spinnerArrayAdapter);
		return spinner;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.feature_edit, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Attachments can only be opened in update mode; the item stays disabled for a new
		// feature.
		menu.findItem(R.id.action_attachments).setEnabled(isUpdateMode);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_attachments) {
			showAttachments();
			return true;
		}
		if (id == R.id.action_save) {
			save();
			return true;
		}
		if (id == R.id.action_edit_template) {
			chooseEditTemplate();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void chooseEditTemplate() {
		Intent intent = new Intent(this, EditTemplateActivity.class);
		// A RESULT_OK reply reloads the fields and rebuilds the form in onActivityResult.
		startActivityForResult(intent, REQ_EDIT_TEMPLATE);
	}

	@Override
	public void onClick(View view) {
		if(view == saveButton) {
			save();
		} else if(view == cancelButton) {
			cancel();
		}
	}

	private void showAttachments() {
		final Intent intent = new Intent(this, AttachmentsActivity.class);
		startActivity(intent);
	}

	/**
	 * The progress dialog is shown on the UI thread before the worker starts. Every path the
	 * worker takes must end by dismissing it: an invalid form does so here, and each save path
	 * does so on success or failure.
	 */
	private void save() {
		progressDialog = ProgressDialog.show(FeatureEditActivity.this,
				"Saving", "Please wait...", true);
		new Thread(new Runnable(){
			public void run(){
				if(fillFeatureValuesAndValidate()) {
					if(isUpdateMode) {
						updateExistingFeature();
					} else {
						saveNewFeature();
					}
				} else {
					hideProgressOnMainThread();
				}
			}
		}).start();
	}

	/**
	 * The Back key also routes here, so leaving without saving always needs confirmation.
	 */
	private void cancel() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Warning");
		alert.setMessage("Are you sure you want to continue without saving?");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				 finish();
			}
		});
		alert.setNegativeButton("No", null);
		AlertDialog dialog = alert.show();
		GuiUtil.changeAlertDialogColors(dialog);
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	/**
	 * Builds a fresh property map from the helpers alone, so properties with no visible template
	 * field are not in the map that replaces the feature's properties. A blank required field adds
	 * a warning and marks the form invalid, but the loop continues, so every field is checked and
	 * the feature is updated either way.
	 */
	private boolean fillFeatureValuesAndValidate() {
		Map<String,JsonElement> elementMap = new HashMap<>();
		boolean formIsValid = true;
		for(FieldHelper fieldHelper : fieldHelpers) {
			EditTemplateField templateField = fieldHelper.getTemplateField();
			String fieldName = templateField.getEditTemplateFieldField().getFieldName();
			String fieldTypeStr = templateField.getEditTemplateFieldField().getFieldType().name();
			Log.d(TAG, "Field name: " + fieldName + ", type: " + fieldTypeStr);
			View valueView = fieldHelper.getValueView();

			String stringValue = null;
			if(isDateField(templateField.getEditTemplateFieldField())) {
				Date date = fieldHelper.getDateValue();
				if(date != null) {
					stringValue = sdfGeoDate.format(date);
				}
			} else if(isDateTimeField(templateField.getEditTemplateFieldField())) {
				Date date = fieldHelper.getDateValue();
				if(date != null) {
					stringValue = sdfGeoDateTime.format(date) + "000";
				}
			} else if(isMoneyField(templateField.getEditTemplateFieldField())) {
				// Dots become commas before sending, the reverse of the load conversion; "1234.50"
				// becomes "1234,50".
				stringValue = ((TextView)valueView).getText().toString();
				stringValue = stringValue.replaceAll("\\.", ",");
			} else if(isBooleanField(templateField.getEditTemplateFieldField())) {
				boolean checked = ((CheckBox)valueView).isChecked();
				stringValue = checked ? "t" : "f";
			} else if(isUserEmailField(templateField.getEditTemplateFieldField())) {
				stringValue = org.zenveren.demo.Settings.getSettings(this).getPreviousUsername();
			} else if(isTimestampTzField(templateField.getEditTemplateFieldField())) {
				// Each save stamps the current device time with its zone offset, replacing any
				// earlier value.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
				stringValue = sdf.format(new Date());
			} else if(isGPSLatitudeField(templateField.getEditTemplateFieldField())) {
				// Without a location manager or a fix yet, the value stays null, which counts as
				// missing for a required field.
				if(myLocationManager != null) {
					Location loc = myLocationManager.getLocation();
					if (loc != null) {
						double latitude = loc.getLatitude();
						stringValue = Double.toString(latitude);
					}
				}
			} else if(isGPSLongitudeField(templateField.getEditTemplateFieldField())) {
				if(myLocationManager != null) {
					Location loc = myLocationManager.getLocation();
					if (loc != null) {
						double longitude = loc.getLongitude();
						stringValue = Double.toString(longitude);
					}
				}
			} else {
				// EditText extends TextView, so the first branch also handles edit boxes. A
				// Spinner is not a TextView and needs its own branch. A helper with no value view
				// is skipped without validation.
				if(valueView instanceof TextView) {
					stringValue = ((TextView)valueView).getText().toString();
				} else if (valueView instanceof EditText) {
					stringValue = ((EditText)valueView).getText().toString();
				} else if (valueView instanceof Spinner) {
					stringValue = (String)((Spinner)valueView).getSelectedItem();
				} else {
					if(valueView != null) {
						Log.d(getClass().getCanonicalName(),
								"Unsupported view type " + valueView.getClass().getCanonicalName());
					}
					continue;
				}
			}
			// Whitespace-only text counts as empty.
			boolean hasValue = stringValue != null && stringValue.trim().length() > 0;
			if(!templateField.getNillable() && !hasValue) {
				GuiUtil.showWarning(this, "Please provide a value for " + templateField.getEditTemplateFieldField().getFieldCaption());
				formIsValid = false;
			}
			if(hasValue) {
				elementMap.put(fieldName, new JsonPrimitive(stringValue));
			} else {
				elementMap.put(fieldName, null);
			}
		}
		// ImmutableMap.copyOf rejects null values, so empty fields become JsonNull. The copy also
		// turns the lazy transformValues view into a fixed map.
		feature = feature.withProperties(com.google.common.collect.ImmutableMap.copyOf(Maps.transformValues(elementMap, v -> v == null ? com.google.gson.JsonNull.INSTANCE : v)));
		return formIsValid;
	}

	private void saveNewFeature() {
		if(Session.getSession().isOfflineMode()) {
			saveNewFeatureOffline();
		} else {
			saveNewFeatureOnline();
		}
	}

	/**
	 * Only attributes are sent here. On success, addAttributesCompleted takes the server's primary
	 * id and sends the geometry in a second call.
	 */
	private void saveNewFeatureOnline() {
		Log.d(TAG, "saveNewFeatureOnline");
		long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
		AttributesBasicApi api= new AttributesBasicApi(AppUtil.getApiClient());
		try {
			FeatureBasic featureBasic = new FeatureBasic();
			featureBasic.setProperties(feature.properties());
			api.attributesPrimaryIdAddAsync(layerId, featureBasic, new ApiCallback<OKResponseAttributesAdd>() {
				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) { }
				@Override
				public void onFailure(final ApiException ex, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() { @Override public void run() {
						addAttributesFailed(ex.getMessage());
					} });
				}
				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) { }
				@Override
				public void onSuccess(final OKResponseAttributesAdd result, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() { @Override public void run() {
						addAttributesCompleted(result);
					} });
				}
			});
		} catch (ApiException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			hideProgressOnMainThread();
			GuiUtil.showWarning(this, ex.getMessage());
		}
	}

	/**
	 * Queues two entries with the same feature JSON: an add-feature entry and an edit-geometry
	 * entry whose linked row id is the add entry's database row id. It then appends the feature to
	 * the local GeoJSON file. Any exception is printed, the dialog is dismissed and the form stays
	 * open.
	 */
	private void saveNewFeatureOffline() {
		try {
			Log.d(TAG, "saveNewFeatureOffline");
			feature = AppUtil.setPrimaryIdPropertyForFeature(feature);

			// save attributes update to offline DB
			Gson gson = AppUtil.getGson();
			String featureJson = gson.toJson(feature, com.github.filosganga.geogson.model.Feature.class);
			long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
			OfflineUpdateEntry entry = new OfflineUpdateEntry();
			entry.setUpdateType(OfflineUpdateEntry.UPDATE_TYPE_ADD_FEATURE);
			entry.setLayerId(layerId);
			// The id is present because onCreate gives every new feature a temporary id.
			entry.setPrimaryId(feature.id().get());
			entry.setObjectJson(featureJson);
			long addId = OfflineUpdatesDAO.insertEntry(FeatureEditActivity.this, entry);

			// save geometry update to offline DB
			OfflineUpdateEntry geometryEntry = new OfflineUpdateEntry();
			geometryEntry.setUpdateType(OfflineUpdateEntry.UPDATE_TYPE_EDIT_GEOMETRY);
			geometryEntry.setLayerId(layerId);
			geometryEntry.setPrimaryId(feature.id().get());
			geometryEntry.setObjectJson(featureJson);
			geometryEntry.setLinkedRowId(addId);
			OfflineUpdatesDAO.insertEntry(FeatureEditActivity.this, geometryEntry);
			GeoJsonFileUtil geoJsonFileUtil = new GeoJsonFileUtil(FeatureEditActivity.this);
			geoJsonFileUtil.addFeature(featureJson);
			runOnUiThread(new Runnable() { @Override public void run() {
				progressDialog.dismiss();
				Toast.makeText(FeatureEditActivity.this,
						"New object added to offline updates queue.", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("RETURN_OFFLINE_EDIT_TYPE", "NEW");
				setResult(Activity.RESULT_OK, intent);
				finish();
			} });
		} catch (Exception ex) {
			hideProgressOnMainThread();
			ex.printStackTrace();
		}
	}

	private void updateExistingFeature() {
		if(Session.getSession().isOfflineMode()) {
			updateExistingFeatureOffline();
		} else {
			updateExistingFeatureOnline();
		}
	}

	private void updateExistingFeatureOnline() {
		Log.d(TAG, "updateExistingFeatureOnline");
		final long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
		// The primary id comes from the session's selected feature rather than from this
		// activity's feature copy.
		final String primaryId = AppUtil.getPrimaryIdForSelectedFeature();
		try {
			AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());
			FeatureBasic featureBasic = new FeatureBasic();
			featureBasic.setProperties(feature.properties());
			api.attributesPrimaryIdEditAsync(layerId, primaryId, featureBasic, new ApiCallback<OKResponseAttributesUpdate>() {
				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {	}
				@Override
				public void onFailure(final ApiException ex, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							editAttributesFailed(ex.getMessage());
						}
					});
				}
				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) { }
				@Override
				public void onSuccess(final OKResponseAttributesUpdate result, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							editAttributesCompleted(result.getResult());
							// editAttributesCompleted may already have finished the activity; the
							// reload still runs, because it only writes to the session.
							reloadFeatureFromServer(layerId, primaryId);
						}
					});
				}
			});
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			hideProgressOnMainThread();
			GuiUtil.showWarning(this, ex.getMessage());
		}
	}

	/**
	 * On success, replaces the session's selected features with the search result and selects
	 * index 0, so the edited feature is the one selected afterward.
	 */
	private void reloadFeatureFromServer(long layerId, String primaryId) {
		try {
			AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());
			api.attributesPrimaryIdSearchAsync(layerId, primaryId, "test", new ApiCallback<OKResponseAttributes>() {
				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {	}
				@Override
				public void onFailure(final ApiException ex, int arg1, Map<String, List<String>> arg2) {
					GuiUtil.showError(FeatureEditActivity.this, ex.getMessage());
				}
				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) { }
				@Override
				public void onSuccess(final OKResponseAttributes attrResp, int arg1, Map<String, List<String>> arg2) {
					List<Feature> features = attrResp.getResult().getGeomResult().getFeatures();
					Session.getSession().setSelectedGeoJsonFeatures(features);
					Session.getSession().setSelectedFeatureIndex(0);
				}
			});
		} catch (ApiException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Queues one edit-feature entry holding only the properties, serialized with nulls kept, and
	 * writes the same properties into the local GeoJSON file. No geometry entry is queued, because
	 * this screen does not move an existing point.
	 */
	private void updateExistingFeatureOffline() {
		try {
			Log.d(TAG, "updateExistingFeatureOffline");
			long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
			String primaryId = AppUtil.getPrimaryIdForSelectedFeature();

			// save attributes update to offline DB
			FeatureBasic featureBasic = new FeatureBasic();
			featureBasic.setProperties(feature.properties());
			Gson gson = AppUtil.getGson().newBuilder().serializeNulls().create(); // a cleared field is sent as null
			String objectJson = gson.toJson(featureBasic, FeatureBasic.class);
			OfflineUpdateEntry entry = new OfflineUpdateEntry();
			entry.setUpdateType(OfflineUpdateEntry.UPDATE_TYPE_EDIT_FEATURE);
			entry.setLayerId(layerId);
			entry.setPrimaryId(primaryId);
			entry.setObjectJson(objectJson);
			OfflineUpdatesDAO.insertEntry(FeatureEditActivity.this, entry);
			Log.d(getClass().getCanonicalName(), "Existing feature changes saved to Offline Updates queue");
			GeoJsonFileUtil geoJsonFileUtil = new GeoJsonFileUtil(FeatureEditActivity.this);
			geoJsonFileUtil.updateFeatureProperties(feature);
			runOnUiThread(new Runnable() { @Override public void run() {
				progressDialog.dismiss();
				Toast.makeText(FeatureEditActivity.this,
						"Object updated successfully.", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("RETURN_OFFLINE_EDIT_TYPE", "UPDATE");
				setResult(Activity.RESULT_OK, intent);
				finish();
			} });
		} catch (Exception ex) {
			hideProgressOnMainThread();
			ex.printStackTrace();
		}
	}

	/**
	 * The second step of an online create: it sends the whole feature for the primary id the
	 * server just assigned. It shows its own progress dialog in the shared field, so the save
	 * dialog must already be dismissed.
	 */
	private void saveGeometry(String primaryId) {
		progressDialog = ProgressDialog.show(this, "Saving Geometry", "Please wait...", true);
		long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
		SpatialApi spatialApi= new SpatialApi(AppUtil.getApiClient());
		try {
			spatialApi.apiSpatialUpdateGeometryAsync(layerId, primaryId, feature,
					new ApiCallback<OKResponseAttachmentsUpdate>() {
				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {	}
				@Override
				public void onFailure(final ApiException ex, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() { @Override public void run() {
						progressDialog.dismiss();
						updateFeatureFailed(ex.getMessage());
					} });
				}
				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {}
				@Override
				public void onSuccess(final OKResponseAttachmentsUpdate result, int arg1, Map<String, List<String>> arg2) {
					runOnUiThread(new Runnable() { @Override public void run() {
						progressDialog.dismiss();
						updateFeatureCompleted(result);
					} });
				}
			});
		} catch (ApiException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			progressDialog.dismiss();
			GuiUtil.showWarning(this, ex.getMessage());
		}
	}

	/**
	 * Called on the UI thread, where runOnUiThread dismisses the save dialog at once, before
	 * saveGeometry replaces the field. Any message other than "OK", in any letter case, is shown
	 * and the activity stays open.
	 */
	public void addAttributesCompleted(OKResponseAttributesAdd attributesAdd) {
		hideProgressOnMainThread();
		String msg = attributesAdd.getApiResponse().getMessage();
		if(msg.equalsIgnoreCase("OK")) {
			String primaryId = attributesAdd.getResult().getPrimaryId().toString();
			Log.d(getClass().getCanonicalName(), "DB1 new primary id from attr resp: " + primaryId);
			saveGeometry(primaryId);
		} else {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	public void addAttributesFailed(String error) {
		hideProgressOnMainThread();
		GuiUtil.showError(this, error);
	}

	/**
	 * Only a message of "OK", in any letter case, reports RESULT_OK and closes; any other message
	 * is shown as a toast.
	 */
	public void editAttributesCompleted(OKResponseAttributesUpdateResult result) {
		hideProgressOnMainThread();
		if(result.getMessage().equalsIgnoreCase("OK")) {
			Toast.makeText(this, "Object updated successfully.", Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, result.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void editAttributesFailed(String error) {
		hideProgressOnMainThread();
		GuiUtil.showError(this, error);
	}

	/**
	 * Reached after the geometry call for a new online feature; on "OK" it closes the activity
	 * without setting a result.
	 */
	public void updateFeatureCompleted(OKResponseAttachmentsUpdate updateResponse) {
		hideProgressOnMainThread();
		String msg = updateResponse.getApiResponse().getMessage();
		if(msg.equalsIgnoreCase("OK")) {
			Toast.makeText(this, "New object created successfully.", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	public void updateFeatureFailed(String error) {
		hideProgressOnMainThread();
		GuiUtil.showError(this, error);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker's int color becomes "#RRGGBB" with alpha dropped; 0xFF1A2B3C gives "#1A2B3C",
		// and opaque black 0xFF000000 is nonzero and gives "#000000". A returned 0 leaves the
		// value null.
		if(requestCode == REQUEST_PICK_COLOR && resultCode == RESULT_OK) {
			int intColor = data.getIntExtra("SelectedColor", 0);
			String hexColor = null;
			if(intColor != 0) {
				hexColor = String.format("#%06X", (0xFFFFFF & intColor));
				Log.d(getClass().getCanonicalName(), "intColor hexColor " + hexColor);
			}
			currentFieldHelper.setStringValue(hexColor);
			updateDisplay(currentFieldHelper);
		} else if(requestCode == REQ_EDIT_TEMPLATE) {
			if(resultCode == RESULT_OK) {
				if(Session.getSession().isOfflineMode()) {
					fields = Session.getSession().getCurrentEditTemplateFields();
					createForm();
				} else {
					getEditTemplateFields();
				}
			}
		} else {
			// parseActivityResult returns null for request codes that are not the scanner's. A
			// cancelled scan has null contents and clears the field's text.
			IntentResult r = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (r != null) {
				// scan result
				String contents = r.getContents();
				currentFieldHelper.setStringValue(contents);
				TextView textView = (TextView)currentFieldHelper.getValueView();
				textView.setText(contents);
			}
		}
	}

	/**
	 * Callable from the worker thread or the UI thread; on the UI thread, runOnUiThread runs the
	 * dismissal at once.
	 */
	private void hideProgressOnMainThread() {
		runOnUiThread(new Runnable() { @Override public void run() {
			progressDialog.dismiss();
		} });
	}

}
