/*
 * Lets the user set the opacity of the session's selected layer with a slider from 0 to 100. The
 * slider starts at the layer's opacity converted to a whole percentage, and every change is
 * written straight back to the layer as a fraction, so there is no separate save step. The Session
 * is saved into and restored from the instance state, so the selected layer survives recreation.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import io.swagger.client.model.Layer;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.util.AppUtil;

public class OpacityActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    private int opacityPerc;
    private ViewGroup containerView;
    private TextView headerView;
    private SeekBar sliderView;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opacity);
        AppUtil.initActivity(this);

        if (savedInstanceState != null) {
            Session.restore((Session) savedInstanceState.getSerializable("Session"));
        }

        containerView = (ViewGroup) findViewById(R.id.container);
        headerView = (TextView) findViewById(R.id.header);
        sliderView = (SeekBar) findViewById(R.id.slider);
        statusView = (TextView) findViewById(R.id.status);

        Layer layer = Session.getSession().getSelectedLayer();
        headerView.setText("Opacity for " + layer.getLayerCaption());
        sliderView.setMax(100);
        opacityPerc = percentage(layer.getOpacity());
        // The starting value is set before the listener is attached, so it does not trigger
        // saveOpacity.
        sliderView.setProgress(opacityPerc);
        sliderView.setOnSeekBarChangeListener(this);
        statusView.setText(opacityPerc + "%");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("Session", Session.getSession());
        super.onSaveInstanceState(outState);
    }

    /**
     * Rounds to the nearest whole percent, so 0.456 becomes 46.
     */
    private int percentage(double opacity) {
        return (int) Math.round(opacity * 100);
    }

    private void updateStatus() {
        statusView.setText(opacityPerc + "%");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.opacityPerc = progress;
        updateStatus();
        saveOpacity();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Divides by a double, so 46 becomes 0.46; integer division would give 0 for every value below
     * 100.
     */
    private void saveOpacity() {
        Session.getSession().getSelectedLayer().setOpacity(opacityPerc / 100D);
    }
}
