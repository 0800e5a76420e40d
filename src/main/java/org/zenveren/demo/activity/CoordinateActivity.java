/*
 * Reads a latitude and a longitude, checks each against its range, and returns them under
 * OpenLayersMapActivity's extras. It submits from the button or from the keyboard action on the
 * longitude field.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.zenveren.demo.R;
import org.zenveren.demo.util.AppUtil;

/**
 * Lets the user type a coordinate (decimal degrees) for the map to zoom to.
 */
public class CoordinateActivity extends Activity implements View.OnClickListener {

    private EditText latitudeField;
    private EditText longitudeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinate);
        AppUtil.initActivity(this);

        latitudeField = (EditText) findViewById(R.id.latitude);
        longitudeField = (EditText) findViewById(R.id.longitude);
        longitudeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                go();
                return true;
            }
        });
        Button goButton = (Button) findViewById(R.id.go);
        goButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        go();
    }

    private void go() {
        // Both fields are read before the check, so both show their errors when both are invalid,
        // and focus ends on the longitude field.
        Double latitude = readDegrees(latitudeField, 90);
        Double longitude = readDegrees(longitudeField, 180);
        if (latitude == null || longitude == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(OpenLayersMapActivity.EXTRA_LATITUDE, latitude.doubleValue());
        data.putExtra(OpenLayersMapActivity.EXTRA_LONGITUDE, longitude.doubleValue());
        setResult(RESULT_OK, data);
        finish();
    }

    /** The field's value in degrees, or null (with an error on the field) if it is empty or not a coordinate. */
    private Double readDegrees(EditText field, double max) {
        String text = field.getText().toString().trim();
        // Clears an earlier error so a field that is now valid shows none.
        field.setError(null);
        if (text.length() == 0) {
            field.setError(getString(R.string.error_field_required));
            field.requestFocus();
            return null;
        }
        try {
            double value = Double.parseDouble(text);
            // Ranges are inclusive: 90 and -180 pass, 90.5 fails. NaN also fails, since no
            // comparison with it is true.
            if (Math.abs(value) <= max) {
                return value;
            }
        } catch (NumberFormatException ignore) {
        }
        field.setError("Not a valid coordinate");
        field.requestFocus();
        return null;
    }
}
