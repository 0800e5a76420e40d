/*
 * Shows the latest GPS fix as text while the screen is in the foreground. On resume it shows the
 * last known fix, or a waiting or turned-off message, and registers for updates; on pause it stops
 * them. Each update rewrites the whole text.
 */
package org.zenveren.demo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.zenveren.demo.R;
import org.zenveren.demo.util.AppUtil;

/**
 * Shows the current GPS fix, updated as fixes arrive.
 */
@SuppressLint("MissingPermission")
public class GPSInfoActivity extends Activity implements LocationListener {

    private LocationManager locationManager;
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_info);
        AppUtil.initActivity(this);

        infoText = (TextView) findViewById(R.id.gps_info);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Calls the listener method directly so the text shows the turned-off message before
            // the user is prompted.
            onProviderDisabled(LocationManager.GPS_PROVIDER);
            AppUtil.promptEnableGPS(this);
        } else {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                onLocationChanged(location);
            } else {
                infoText.setText("Waiting for a GPS fix...");
            }
        }
        // Registered in either case, at most once a second and with no minimum distance, so the
        // text fills in once GPS is turned on.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no fixes arrive while the screen is paused.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Locale.US keeps a dot as the decimal separator. The fix time, in milliseconds since the
        // epoch, is shown in the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        infoText.setText(String.format(Locale.US,
                "Latitude: %.6f\nLongitude: %.6f\nAccuracy: %.1f m\nAltitude: %.1f m\nSpeed: %.1f m/s\nBearing: %.0f\u00b0\nProvider: %s\nTime: %s",
                location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getAltitude(),
                location.getSpeed(), location.getBearing(), location.getProvider(), format.format(new Date(location.getTime()))));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        infoText.setText("Waiting for a GPS fix...");
    }

    @Override
    public void onProviderDisabled(String provider) {
        infoText.setText("GPS is turned off.");
    }
}
