/*
 * Pages through the features selected in the shared Session, one FeatureInfoFragment each, and
 * offers edit, attachments, move and delete actions for them. Session is the shared state: the
 * selected feature list, the selected index, the active layer, and the edit and move modes that
 * other screens and the caller read. Move writes a mode to the session and closes with RESULT_OK.
 * Delete first asks for confirmation, then calls the attributes API asynchronously, and on success
 * removes entries from the session list and rebuilds or closes the pager. When a child screen
 * returns RESULT_OK, the features are refetched from the server, or taken from the session when
 * offline.
 */
package org.zenveren.demo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.github.filosganga.geogson.model.Feature;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttributesBasicApi;
import io.swagger.client.model.Field;
import io.swagger.client.model.Layer;
import io.swagger.client.model.OKResponseAttributes;
import io.swagger.client.model.OKResponseAttributesDelete;
import io.swagger.client.model.OKResponseAttributesDeleteResult;
import io.swagger.client.model.OKResponseAttributesResult;
import io.swagger.client.model.OKResponseAttributesResultFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.fragment.FeatureInfoFragment;
import org.zenveren.demo.helper.Housing;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

public class FeatureInfoPagerActivity extends FragmentActivity implements View.OnClickListener
{
	private FeaturePagerAdapter adapter;
	private ViewPager pager;
	private ImageButton editButton;
	private ImageButton attachmentsButton;
	private ImageButton moveButton;
	private ImageButton deleteButton;
	private ProgressDialog progressDialog;
	/**
	 * Set by the delete popup. When true, each successful delete removes the first feature and
	 * starts deleting the next; when false, only the page shown is removed.
	 */
	private boolean deleteAll = false;

	private final static String TAG = FeatureInfoPagerActivity.class.getCanonicalName();

	/**
	 * Shared request code for the edit, housing status and attachments screens; RESULT_OK from any
	 * of them triggers reloadFeatureInfo.
	 */
	private static final int REQ_EDIT = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feature_info_pager);
		AppUtil.initActivity(this);

		editButton = (ImageButton)findViewById(R.id.edit);
		editButton.setOnClickListener(this);

		attachmentsButton = (ImageButton)findViewById(R.id.attachments);
		attachmentsButton.setOnClickListener(this);

		moveButton = (ImageButton)findViewById(R.id.move);
		moveButton.setOnClickListener(this);

		deleteButton = (ImageButton)findViewById(R.id.delete);
		deleteButton.setOnClickListener(this);

		pager = (ViewPager)findViewById(R.id.pager);

		updateButtons();

		loadAdapter();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Checked on every resume rather than once in onCreate: the move button is shown only
		// while the session's display mode is Map.
		boolean fromMap = Session.getSession().getDisplayMode() == Session.DisplayMode.Map;
		if (fromMap)
		{
			moveButton.setVisibility(View.VISIBLE);
		}
		else
		{
			moveButton.setVisibility(View.GONE);
		}
	}

	private void loadAdapter()
	{
		// runOnUiThread runs the block at once when called on the UI thread and posts it
		// otherwise.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Set the new adapter.
				adapter = new FeaturePagerAdapter(getSupportFragmentManager());

				pager.setAdapter(adapter);

				// ViewPager clamps a negative index to the first page, so this goes to page 0
				// before jumping to the session's selected index.
				pager.setCurrentItem(-2);

				pager.setCurrentItem(Session.getSession().getSelectedFeatureIndex());
			}
		});
	}

	private void updateButtons()
	{
		// Attribute editing needs both the layer's permission and a current edit template. Move
		// and delete follow the spatial permission, and attachments are always enabled. With no
		// active layer, edit, move and delete are all disabled.
		boolean canEditAttributes = false;
		boolean canEditSpatial = false;

		Layer currentActiveLayer = Session.getSession().getCurrentActiveLayer();
		if (currentActiveLayer != null)
		{
			canEditAttributes = currentActiveLayer.getCanEditAttributes();
			if ((canEditAttributes) && (Session.getSession().getCurrentEditTemplate() == null))
			{
				canEditAttributes = false;
			}

			canEditSpatial = currentActiveLayer.getCanEditSpatial();
		}

		editButton.setEnabled(canEditAttributes);
		editButton.setClickable(canEditAttributes);

		attachmentsButton.setEnabled(true);
		attachmentsButton.setClickable(true);

		moveButton.setEnabled(canEditSpatial);
		moveButton.setClickable(canEditSpatial);

		deleteButton.setEnabled(canEditSpatial);
		deleteButton.setClickable(canEditSpatial);
	}

	@Override
	public void onClick(View v)
	{
		Session session = Session.getSession();

		if (v == editButton)
		{
			// The next screens find the feature through the session, so the page shown and the
			// "UPDATE" mode are stored before they start.
			session.setEditMode("UPDATE");
			session.setSelectedFeatureIndex(pager.getCurrentItem());

			Layer currentLayer = Session.getSession().getCurrentActiveLayer();
			Housing.HousingRole role = Session.getSession().getHousingRole();

			// Layer 820 opens the housing status screen only when the session holds a housing
			// role; every other case uses the generic feature editor.
			if ((currentLayer.getLayerId() == 820) && (role != null))
			{
				Intent intent = new Intent(this, HousingStatusActivity.class);
				startActivityForResult(intent, REQ_EDIT);
			}
			else
			{
				Intent intent = new Intent(this, FeatureEditActivity.class);
				startActivityForResult(intent, REQ_EDIT);
			}
		}
		else if (v == attachmentsButton)
		{
			session.setEditMode("UPDATE");
			session.setSelectedFeatureIndex(pager.getCurrentItem());

			Intent intent = new Intent(this, AttachmentsActivity.class);
			startActivityForResult(intent, REQ_EDIT);
		}
		else if (v == moveButton)
		{
			move();
		}
		else if (v == deleteButton)
		{
			delete();
		}
	}

	private void move()
	{
		Session session = Session.getSession();

		// One selected feature is moved directly, several open a current-or-all popup, and an
		// empty selection does nothing.
		if (session.getSelectedGeoJsonFeatures().size() == 1)
		{
			moveCurrent();
		}
		else if (session.getSelectedGeoJsonFeatures().size() > 1)
		{
			showMoveOptions();
		}
	}

	private void moveCurrent()
	{
		Session.getSession().setSelectedFeatureIndex(pager.getCurrentItem());
		// The move mode and the index are left in the session for the caller, which receives
		// RESULT_OK as this screen closes.
		Session.getSession().setMoveMode("CURRENT");
		setResult(RESULT_OK);
		finish();
	}

	private void moveAll()
	{
		Session.getSession().setMoveMode("ALL");
		setResult(RESULT_OK);
		finish();
	}

	private void delete()
	{
		Session session = Session.getSession();

		if (session.getSelectedGeoJsonFeatures().size() == 1)
		{
			// A single selected feature is always at index 0.
			confirmDeleteFeature(0);
		}
		else if (session.getSelectedGeoJsonFeatures().size() > 1)
		{
			showDeleteOptions();
		}
	}

	private void showDeleteOptions()
	{
		PopupMenu popupMenu = new PopupMenu(this, deleteButton);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.menu_delete_popup, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				int id = item.getItemId();
				if (id == R.id.action_delete_current)
				{
					deleteAll = false;
					// Delete current passes the page shown, while delete all starts at index 0 and
					// continues through deleteAttributesCompleted.
					confirmDeleteFeature(pager.getCurrentItem());
					return true;
				}
				else if (id == R.id.action_delete_all)
				{
					deleteAll = true;
					confirmDeleteAll();
				}

				return true;
			}
		});

		popupMenu.show();
	}

	private void showMoveOptions()
	{
		PopupMenu popupMenu = new PopupMenu(this, moveButton);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.menu_move_popup, popupMenu.getMenu());

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				int id = item.getItemId();
				if (id == R.id.action_move_current)
				{
					moveCurrent();
					return true;
				}
				else if (id == R.id.action_move_all)
				{
					moveAll();
				}

				return true;
			}
		});

		popupMenu.show();
	}

	private void confirmDeleteFeature(final int featureIndex)
	{
		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		alertBox.setTitle("Confirm Delete");
		alertBox.setMessage("Are you sure you want to delete the current object?");
		alertBox.setPositiveButton("Yes",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The indeterminate dialog is kept in the field so the completion and
						// failure handlers can dismiss it.
						progressDialog = ProgressDialog.show(FeatureInfoPagerActivity.this, null, "Deleting...", true);
						deleteFeature(featureIndex);
					}
				});

		alertBox.setNegativeButton("Cancel", null);

		GuiUtil.changeAlertDialogColors(alertBox.show());
	}

	private void confirmDeleteAll()
	{
		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		alertBox.setTitle("Confirm Delete All");
		alertBox.setMessage("Are you sure you want to delete " + Session.getSession().getSelectedGeoJsonFeatures().size() + " objects?");
		alertBox.setPositiveButton("Yes",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						progressDialog = ProgressDialog.show(FeatureInfoPagerActivity.this, null, "Deleting...", true);
						deleteFeature(0);
					}
				});

		alertBox.setNegativeButton("Cancel", null);

		GuiUtil.changeAlertDialogColors(alertBox.show());
	}

	private void deleteFeature(int featureIndex)
	{
		try
		{
			AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());

			long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();

			String primaryId = AppUtil.getPrimaryIdForFeature(featureIndex);

			// The delete runs asynchronously: success passes the result to
			// deleteAttributesCompleted, and failure passes the message to deleteAttributesFailed.
			api.attributesPrimaryIdDeleteAsync(layerId, primaryId, new ApiCallback<OKResponseAttributesDelete>()
			{
				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> stringListMap)
				{
					deleteAttributesFailed(e.getMessage());
				}

				@Override
				public void onSuccess(OKResponseAttributesDelete result, int statusCode, Map<String, List<String>> stringListMap)
				{
					deleteAttributesCompleted(result.getResult());
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) { }

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) { }
			});
		}
		catch (ApiException e1)
		{
			Log.e(TAG, e1.getMessage(), e1);
			progressDialog.dismiss();
			GuiUtil.showWarning(this, e1.getMessage());
		}
	}

	public void deleteAttributesCompleted(OKResponseAttributesDeleteResult result)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				List<Feature> features = Session.getSession().getSelectedGeoJsonFeatures();

				boolean reload;

				// The delete-all chain keeps one request in flight at a time. With 3 features,
				// each success removes index 0 and deletes the new index 0, leaving 2, then 1,
				// then 0. Only at 0 is the dialog dismissed and a reload chosen.
				if (deleteAll)
				{
					// Delete all was selected:
					features.remove(0);

					if (features.size() > 0)
					{
						// There are more features to delete:
						reload = false;

						deleteFeature(0);
					}
					else
					{
						reload = true;

						progressDialog.dismiss();
						Toast.makeText(FeatureInfoPagerActivity.this, "All objects deleted.", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					// Delete current was selected:
					features.remove(pager.getCurrentItem());

					progressDialog.dismiss();

					Toast.makeText(FeatureInfoPagerActivity.this, "Object deleted.", Toast.LENGTH_SHORT).show();

					reload = true;
				}

				// Once a delete is finished, remaining features rebuild the pager; an empty list
				// closes the screen with RESULT_OK.
				if (reload)
				{
					if (features.size() > 0)
					{
						loadAdapter();
					}
					else
					{
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		});
	}

	public void deleteAttributesFailed(final String errorMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.dismiss();
			}
		});

		GuiUtil.showError(this, errorMessage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_EDIT)
		{
			if (resultCode == RESULT_OK)
			{
				adapter.notifyDataSetChanged();
				reloadFeatureInfo();
			}
		}
	}

	private void reloadFeatureInfo()
	{
		// Offline, nothing is fetched; the pager is rebuilt from what the session already holds.
		if (Session.getSession().isOfflineMode())
		{
			loadAdapter();
		}
		else
		{
			progressDialog = ProgressDialog.show(this, null, "Loading", true);

			try
			{
				AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());

				long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();

				String primaryId = AppUtil.getPrimaryIdForSelectedFeature();

				// The selected feature is queried again by layer and primary id, and the answer
				// replaces the session's selection in featuresCompleted on the UI thread.
				api.attributesPrimaryIdSearchAsync(layerId, primaryId, "Yes", new ApiCallback<OKResponseAttributes>()
				{
					@Override
					public void onFailure(ApiException e, int statusCode, Map<String, List<String>> stringListMap)
					{
						featuresFailed(e.getMessage());
					}

					@Override
					public void onSuccess(final OKResponseAttributes result, int statusCode, Map<String, List<String>> stringListMap)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								featuresCompleted(result.getResult());
							}
						});
					}

					@Override
					public void onUploadProgress(long bytesWritten, long contentLength, boolean done)
					{
					}

					@Override
					public void onDownloadProgress(long bytesRead, long contentLength, boolean done)
					{
					}
				});
			} catch (ApiException e1)
			{
				Log.e(TAG, e1.getMessage(), e1);
				progressDialog.dismiss();
				GuiUtil.showWarning(this, e1.getMessage());
			}
		}
	}

	public void featuresCompleted(OKResponseAttributesResult result)
	{
		progressDialog.dismiss();

		try
		{
			Session session = Session.getSession();
			// The result replaces the selected features and resets the index to 0, so the reloaded
			// pager opens on its first page.
			List<Feature> features = result.getGeomResult().getFeatures();
			session.setSelectedGeoJsonFeatures(features);
			session.setSelectedFeatureIndex(0);

			adapter.notifyDataSetChanged();

			// Only the name and the caption of each result field are copied into the session's
			// field list.
			List<Field> list = new ArrayList<>();

			List<OKResponseAttributesResultFields> resultFields = result.getFields();
			for (OKResponseAttributesResultFields resultField : resultFields)
			{
				Field field = new Field();

				field.setFieldName(resultField.getFieldName());
				field.setFieldCaption(resultField.getFieldCaption());

				list.add(field);
			}

			Session.getSession().setSelectedFeatureFields(list);
			adapter.notifyDataSetChanged();

			loadAdapter();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			featuresFailed(e.getMessage());
		}
	}

	public void featuresFailed(final String errorMessage)
	{
		progressDialog.dismiss();
		GuiUtil.showError(this, errorMessage);
	}

	/**
	 * Builds one FeatureInfoFragment per page and passes the position as the "FeatureIndex"
	 * argument, so each fragment looks up its own feature in the session.
	 */
	private class FeaturePagerAdapter extends FragmentStatePagerAdapter
	{
		private FeaturePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			FeatureInfoFragment infoFragment = new FeatureInfoFragment();

			Bundle arguments = new Bundle();
			arguments.putInt("FeatureIndex", position);
			infoFragment.setArguments(arguments);

			return infoFragment;
		}

		@Override
		public int getCount()
		{
			// The count is read from the session each time, so removals from the feature list show
			// up once a new adapter or notifyDataSetChanged makes the pager ask again.
			return Session.getSession().getSelectedGeoJsonFeatures().size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Titles are 1-based: position 0 gives "Feature 1".
			return "Feature " + (position + 1);
		}
	}
}
