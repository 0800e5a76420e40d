/*
 * start() reads the magnetic declination from the first enabled location provider with a
 * last-known fix, then registers the rotation-vector sensor or, lacking one, the accelerometer and
 * magnetometer. Each event's azimuth goes into a sine/cosine ring buffer whose sums give a
 * circular mean. After adding the declination, that mean is reported only when it, or the heading
 * accuracy, differs enough from the last report. stop() unregisters and resets all state, so a
 * later start() begins afresh.
 */
package org.zenveren.demo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

// Compass bearing to true north, averaged over the last readings; reports when it moves past a number of degrees
// or when the rotation-vector sensor's heading accuracy changes past a percentage.
public class BearingToNorthProvider implements SensorEventListener {

    public interface ChangeEventListener {
        void onBearingChanged(double bearing);
    }

    private final SensorManager sensorManager;
    private final LocationManager locationManager;
    private final Sensor rotationVector;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    /**
     * Ring buffer of recent azimuths kept as sine and cosine, so averaging works across the 0/360
     * wrap; its length is the smoothing count, at least 1.
     */
    private final double[] sines;
    private final double[] cosines;
    private final double minDiffForEvent;
    private final double minAccuracyChangePercent;
    private int count;
    private int next;
    private float[] gravity;
    private float[] geomagnetic;
    private float declination;
    /**
     * Last reported values, NaN before the first report and after stop(); they change only when an
     * event is sent.
     */
    private double bearing = Double.NaN;
    private double accuracy = Double.NaN;
    private ChangeEventListener changeEventListener;

    public BearingToNorthProvider(Context context, int smoothing, double minDiffForEvent, double minAccuracyChangePercent) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sines = new double[Math.max(1, smoothing)];
        cosines = new double[sines.length];
        this.minDiffForEvent = minDiffForEvent;
        this.minAccuracyChangePercent = minAccuracyChangePercent;
    }

    public void setChangeEventListener(ChangeEventListener changeEventListener) {
        this.changeEventListener = changeEventListener;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        // Stays 0 when no provider has a fix, so the bearing is then magnetic rather than true
        // north.
        declination = 0;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                        (float) location.getAltitude(), System.currentTimeMillis()).getDeclination();
                break;
            }
        }
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        count = next = 0;
        gravity = geomagnetic = null;
        bearing = accuracy = Double.NaN;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotation = new float[9];
        double newAccuracy = Double.NaN;
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            // values[4] is the estimated heading accuracy in radians, absent on some devices and
            // -1 when unavailable; accuracy then plays no part.
            if (event.values.length > 4 && event.values[4] >= 0)
                newAccuracy = event.values[4];
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                gravity = event.values.clone();
            else
                geomagnetic = event.values.clone();
            // A matrix needs both readings, so the event is dropped until each sensor has reported
            // once, or when getRotationMatrix fails.
            if (gravity == null || geomagnetic == null || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
                return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        sines[next] = Math.sin(orientation[0]);
        cosines[next] = Math.cos(orientation[0]);
        next = (next + 1) % sines.length;
        count = Math.min(count + 1, sines.length);
        double sin = 0, cos = 0;
        for (int i = 0; i < count; i++) {
            sin += sines[i];
            cos += cosines[i];
        }
        // Summed sines and cosines give the circular mean: 350° and 10° give 0°, not 180°. The
        // +720 keeps the value positive before %: -170° with declination -20° gives (-190+720)%360
        // = 170°.
        double average = (Math.toDegrees(Math.atan2(sin, cos)) + declination + 720) % 360;

        // Shortest angle to the last report: average 5° against bearing 355° gives
        // |((5-355+540)%360)-180| = 10°, not 350°. Comparing with the last report, not the last
        // reading, lets slow drift add up until it passes the threshold.
        boolean changed = Double.isNaN(bearing) || Math.abs(((average - bearing + 540) % 360) - 180) > minDiffForEvent;
        // Accuracy change is relative to the last reported accuracy: with 0.2 and 10 percent, the
        // new value must differ by more than 0.02.
        if (!Double.isNaN(newAccuracy) && (Double.isNaN(accuracy)
                || Math.abs(newAccuracy - accuracy) * 100 > accuracy * minAccuracyChangePercent))
            changed = true;
        if (changed) {
            bearing = average;
            if (!Double.isNaN(newAccuracy))
                accuracy = newAccuracy;
            if (changeEventListener != null)
                changeEventListener.onBearingChanged(bearing);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
