/*
 * Shows a photo whose path comes in the intent, lets the user caption it, and saves it as an image
 * attachment of the selected feature. When location capture is enabled, location updates keep
 * `location` and the accuracy label current, and validateAndSave() asks for confirmation when no
 * position is known or its accuracy is worse than the configured threshold. save() can stamp the
 * date and coordinates onto the photo file itself, adds a camera position with a bearing towards
 * the feature's centroid, and then queues the attachment locally or uploads it. Location updates
 * are removed once saving goes ahead and again in onDestroy.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.filosganga.geogson.model.Point;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttachmentsApi;
import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.AttachmentsCollectionCameraPosition;
import io.swagger.client.model.AttachmentsCollectionUploaded;
import io.swagger.client.model.OKResponseAttachmentsAdd;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;
import org.zenveren.demo.db.AttachmentEntry;
import org.zenveren.demo.db.AttachmentsDAO;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.Embosser;
import org.zenveren.demo.util.GISUtil;
import org.zenveren.demo.util.GuiUtil;

public class EditImageAttachmentActivity extends Activity implements LocationListener, View.OnClickListener
{
    private static final String TAG = EditImageAttachmentActivity.class.getCanonicalName();

    /**
     * Intent extra holding the photo's file path; onCreate reads it, and both loadAttachment() and
     * save() depend on it.
     */
    public static final String EXTRA_FILE_PATH = "FILE_PATH";

    private EditText captionField;
    private EditText descriptionField;
    private TextView accuracyField;
    private ImageView imageView;
    private Button saveButton;

    /**
     * Latest position from the listener, null until the first update; validation and the camera
     * position both branch on it.
     */
    private Location location;
    private LocationManager locationManager;

    private String filePath;
    private ProgressDialog progressDialog;

    /**
     * Makes the bitmap load once, on the first focus change, when the image view has been laid out
     * and has a real size.
     */
    private boolean attachmentLoaded;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image_attachment);
        AppUtil.initActivity(this);

        filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);

        captionField = (EditText) findViewById(R.id.caption);
        descriptionField = (EditText) findViewById(R.id.description);
        // Any editor action on the description field runs validation and saving.
        descriptionField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                validateAndSave();
                return true;
            }
        });
        accuracyField = (TextView)findViewById(R.id.accuracy);
        imageView = (ImageView) findViewById(R.id.image);
        saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (Settings.getSettings(this).isCaptureImageLocation())
        {
            accuracyField.setVisibility(View.VISIBLE);

            // Asks for fine, high-accuracy updates at most every 200 ms with no minimum distance;
            // a null Looper delivers them on the calling (main) thread's looper.
            Criteria crit = new Criteria();
            crit.setAccuracy(Criteria.ACCURACY_FINE);
            crit.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            locationManager.requestLocationUpdates(200, 0, crit, this, null);

            // Updates stay requested even when GPS is off; the user is only prompted to turn it
            // on.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
                AppUtil.promptEnableGPS(this);
        }
        else
        {
            accuracyField.setVisibility(View.GONE);
        }

        // A photo label held in Session is used to prefill the caption.
        String photoLabel = Session.getSession().getPhotoLabel();

        if (photoLabel != null)
            captionField.setText(photoLabel);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        // Stops location delivery so the listener no longer outlives the activity.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }


    @Override
    public void onLocationChanged(Location location)
    {
        this.location = location;
        // Accuracy is rounded to whole metres, so 12.6 shows as "Location Accuracy: 13m".
        if (location.hasAccuracy())
        {
            String s = "Location Accuracy: " + Math.round(location.getAccuracy())+"m";
            accuracyField.setText(s);
        }
        else
        {
            accuracyField.setText("Location Accuracy: Unknown");
        }
    }


    @Override
    public void onStatusChanged(String s, int i, Bundle bundle)
    {

    }


    @Override
    public void onProviderEnabled(String s)
    {

    }


    @Override
    public void onProviderDisabled(String s)
    {

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Before layout the image view's width and height are 0, which would make the sampled
        // decode meaningless, so loading waits for the window to gain focus.
        if (!attachmentLoaded)
        {
            attachmentLoaded = true;
            loadAttachment();
        }
    }


    private void loadAttachment()
    {
        // Decodes a downsampled bitmap sized to the view to limit memory use.
        Bitmap bm = GuiUtil.decodeSampledBitmapFromFile(filePath, imageView.getWidth(), imageView.getHeight());
        imageView.setImageBitmap(bm);
    }


    /**
     * Sets an empty caption to "Photo", then gates save() on location quality when capture is
     * enabled. A missing position or one worse than the desired accuracy opens a Yes/No dialog;
     * for example 14.6 m rounds to 15, and with a threshold of 10, 15 > 10 warns, while 10 passes.
     * A position without an accuracy value goes straight to save(). "No" closes the dialog and
     * leaves updates running, so the user can wait and try again.
     */
    private void validateAndSave()
    {
        String title = captionField.getText().toString().trim();

        if (title.length() == 0)
            captionField.setText("Photo");


        if (Settings.getSettings(this).isCaptureImageLocation())
        {
            if (location == null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Warning");
                builder.setMessage("Location not available. Do you want to continue anyway?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Updates are removed first so that `location` no longer changes while
                        // save() uses it.
                        locationManager.removeUpdates(EditImageAttachmentActivity.this);
                        save();
                    }
                });
                builder.setNegativeButton("No", null);
                AlertDialog alertDialog = builder.show();
                GuiUtil
                        .changeAlertDialogColors(alertDialog);
                return;
            }
            else if  (location.hasAccuracy())
            {
                int userRequestedAccuracy = Settings.getSettings(this).getDesiredAccuracy();
                int accuracy = Math.round(location.getAccuracy());

                if (accuracy > userRequestedAccuracy)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Warning");
                    builder.setMessage("Current location accuracy of " + accuracy + "m is not accurate enough. Should be at least " + userRequestedAccuracy + "m. Do you want to continue anyway?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            locationManager.removeUpdates(EditImageAttachmentActivity.this);
                            save();
                        }
                    });
                    builder.setNegativeButton("No", null);

                    AlertDialog alertDialog = builder.show();
                    GuiUtil.changeAlertDialogColors(alertDialog);
                    return;
                }
            }
        }

        save();
    }


    /**
     * Stamps the current time ("dd MMM yyyy HH:mm") at the bottom left and, when a position
     * exists, the coordinates at the top left.
     */
    private Bitmap embossPhoto(Bitmap photo)
    {
        Embosser embosser = new Embosser(this, photo);

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
        embosser.setBottomLeftLabel(sdf.format(new Date()));

        if (location != null)
        {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
            // Forcing '.' as the separator keeps the coordinates the same in every locale; 51.5
            // becomes "51.500000" with the six-decimal pattern.
            otherSymbols.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("#0.000000", otherSymbols);

            String s = "Lat/Long: "+df.format(latitude)+" "+df.format(longitude);
            embosser.setTopLeftLabel(s);
        }

        embosser.emboss();
        return embosser.getEmbossedPhoto();
    }


    private void save()
    {
        // Embossing rewrites the JPEG at filePath, so both the queued and the uploaded file carry
        // the stamped labels.
        if (Settings.getSettings(this).isEmbossPhoto())
        {
            Bitmap photo = BitmapFactory.decodeFile(filePath);
            Bitmap embossedPhoto = embossPhoto(photo);
            GuiUtil.saveBitmapToJpeg(this, embossedPhoto, filePath);
        }

        // Reads the caption again because validateAndSave() may have replaced an empty one with
        // "Photo".
        String title = captionField.getText().toString().trim();
        String description = descriptionField.getText().toString().trim();
        AttachmentsCollection attachment = new AttachmentsCollection();
        attachment.setType(AttachmentsCollection.TypeEnum.IMAGE);
        // The text after the last dot of the photo path selects the header.
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        attachment.setHeader(AppUtil.getHeaderForExtension(extension));

        AttachmentsCollectionUploaded uploaded = new AttachmentsCollectionUploaded();
        uploaded.setDate(DateTime.now());

        attachment.setUploaded(uploaded);

        attachment.setCaption(title);

        if (description.length() > 0)
            attachment.setDescription(description);

        if (Settings.getSettings(this).isCaptureImageLocation())
        {
            // Location tracking ends here because the attachment's position is fixed from this
            // point on.
            locationManager.removeUpdates(this);

            // A camera position is added only when the position has an accuracy value; altitude is
            // included only when the Location carries one.
            if (location != null && location.hasAccuracy())
            {
                AttachmentsCollectionCameraPosition cameraPosition
                        = new AttachmentsCollectionCameraPosition();

                cameraPosition.setLatitude(location.getLatitude());
                cameraPosition.setLongitude(location.getLongitude());

                if (location.hasAltitude())
                    cameraPosition.setAltitude(location.getAltitude());

                double angle = calculateAngle();
                cameraPosition.setAngle(angle);
                attachment.setCameraPosition(cameraPosition);
            }
        }

        final long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
        final String primaryId = AppUtil.getPrimaryIdForSelectedFeature();

        boolean batchUploadEnabled = Settings.getSettings(this).isBatchUploadEnabled();

        if (batchUploadEnabled || Session.getSession().isOfflineMode())
        {
            AttachmentEntry entry = new AttachmentEntry(layerId, primaryId, attachment, filePath);


            // In offline mode the queued entry is also given an offline update row id of -1.
            if (Session.getSession().isOfflineMode())
            {
                entry.setOfflineUpdateRowId(Long.parseLong("-1"));
            }

            AttachmentsDAO.insertEntry(this, entry);
            Toast.makeText(this, "Added to upload queue.", Toast.LENGTH_LONG).show();

            setResult(RESULT_OK);
            finish();
        }
        else
        {

            // Runs at once on the UI thread, so the progress dialog is visible before the request
            // starts.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    progressDialog = new ProgressDialog(EditImageAttachmentActivity.this);
                    progressDialog.setTitle("Uploading");
                    progressDialog.setMessage("Please wait...");
                    progressDialog.show();
                }
            });

            try
            {
                AttachmentsApi apiInstance = new AttachmentsApi(AppUtil.getApiClient());

                ApiCallback<OKResponseAttachmentsAdd> handler = new ApiCallback<OKResponseAttachmentsAdd>()
                {

                    @Override
                    public void onSuccess(OKResponseAttachmentsAdd result, int statusCode, Map<String, List<String>> responseHeaders)
                    {
                        // Upload callbacks are posted to the UI thread before the dialog and
                        // activity are touched.
                        runOnUiThread(() -> addAttachmentCompleted(result));
                    }


                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders)
                    {
                        runOnUiThread(() -> addAttachmentFailed(e.getMessage()));
                    }


                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done)
                    {
                    }


                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done)
                    {
                    }
                };

                apiInstance.attributesAttachAddAsync(layerId, primaryId, AppUtil.getGson().toJson(attachment), new File(filePath), handler);
            }
            catch (ApiException e)
            {
                Log.e(TAG, e.getMessage(), e);
                // When the call throws at once, the dialog is closed and a warning is shown, and
                // the activity stays open.
                progressDialog.dismiss();
                GuiUtil.showWarning(this, e.getMessage());
            }
        }
    }


    /**
     * Returns the bearing in degrees from the current position to the centroid of the selected
     * feature's geometry, using Location.bearingTo (east of true north, -180 to 180). Any
     * exception, such as no selected feature or a bad index, is logged and gives 0.
     */
    private double calculateAngle()
    {
        double angle = 0;

        try
        {
            Point centroid = GISUtil.centroidForGeometry(Session.getSession().getSelectedGeoJsonFeatures().get(Session.getSession().getSelectedFeatureIndex()).geometry());
            Location target = new Location(LocationManager.GPS_PROVIDER);
            target.setLatitude(centroid.lat());
            target.setLongitude(centroid.lon());
            angle = location.bearingTo(target);
        }
        catch (Exception e)
        {
            Log.e(getClass().getCanonicalName(), e.getLocalizedMessage(), e);
        }

        return angle;
    }


    /**
     * Deletes the local photo after a successful upload, closes the dialog, shows the server's
     * message and finishes with RESULT_OK.
     */
    public void addAttachmentCompleted(final OKResponseAttachmentsAdd response)
    {
        AppUtil.deleteFile(filePath);

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressDialog.dismiss();
            }
        });

        Toast.makeText(this, response.getApiResponse().getMessage(), Toast.LENGTH_SHORT).show();

        setResult(RESULT_OK);
        finish();
    }


    /**
     * Keeps the file and the activity so saving can be retried after the error is shown.
     */
    public void addAttachmentFailed(final String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressDialog.dismiss();
            }
        });

        GuiUtil.showError(this, message);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_image_attachment, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_save)
        {
            validateAndSave();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view)
    {
        // Only the save button is registered with this listener.
        if (view == saveButton)
        {
            validateAndSave();
        }
    }
}
