/*
 * One shared instance that holds the latest GPS fix and forwards each new fix to a single
 * listener. startLocationUpdates seeds the fix from the GPS provider's last known location, then
 * asks for updates at most every second with no minimum distance. stopLocationUpdates ends them
 * and drops the listener but keeps the last fix for getLocation.
 */
package org.zenveren.demo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationManager implements LocationListener {

    private static MyLocationManager instance;

    private LocationManager locationManager;
    private LocationListener listener;
    private Location location;

    private MyLocationManager() {
    }

    public static synchronized MyLocationManager getInstance() {
        if (instance == null)
            instance = new MyLocationManager();
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates(Context context, LocationListener listener) {
        this.listener = listener;
        // Uses the application context so the shared instance holds no reference to an activity.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // This is null until GPS has had a fix, and getLocation returns it as is.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    public void stopLocationUpdates() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        listener = null;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        if (listener != null)
            listener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
