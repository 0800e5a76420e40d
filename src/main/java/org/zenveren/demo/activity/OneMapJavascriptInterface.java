/*
 * Object exposed to JavaScript in a WebView map page. The page pushes its zoom level, centre
 * coordinates and visible bounds through the annotated setters, and Java code reads them back
 * through the plain getters. Click, touch-start and feature-selection events are passed to the
 * owning OpenLayersMapActivity, and notifySaveStateCompleted tells a registered listener that a
 * save request has finished. The activity reference is transient, so after Java deserialization it
 * is null and the event methods do nothing.
 */
package org.zenveren.demo.activity;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.Serializable;

import org.zenveren.demo.util.AppUtil;

public class OneMapJavascriptInterface implements Serializable {

    private transient OpenLayersMapActivity mapActivity;
    private double boundsBottom;
    private int currentZoomLevel;
    private double currentLatitude;
    private double currentLongitude;
    private double boundsLeft;
    private double boundsRight;
    private double boundsTop;
    private SaveStateListener saveStateListener;
    private int requestId;

    /**
     * The requestId is stored with the listener and handed back unchanged, so the caller can match
     * a completion to its request; a later call replaces both.
     */
    public void setSaveStateListener(SaveStateListener saveStateListener, int requestId) {
        this.saveStateListener = saveStateListener;
        this.requestId = requestId;
    }

    @JavascriptInterface
    public void notifySaveStateCompleted() {
        if (saveStateListener != null) {
            // Calls the listener on a newly started thread, so the page's call returns without
            // waiting for the listener to finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveStateListener.onSaveStateCompleted(requestId);
                }
            }).start();
        }
    }

    public OneMapJavascriptInterface(OpenLayersMapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    public int getCurrentZoomLevel() {
        return currentZoomLevel;
    }

    @JavascriptInterface
    public void setCurrentZoomLevel(int currentZoomLevel) {
        this.currentZoomLevel = currentZoomLevel;
    }

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    @JavascriptInterface
    public void setCurrentLatitude(double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    public double getCurrentLongitude() {
        return currentLongitude;
    }

    @JavascriptInterface
    public void setCurrentLongitude(double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    public double getBoundsLeft() {
        return boundsLeft;
    }

    @JavascriptInterface
    public void setBoundsLeft(double boundsLeft) {
        this.boundsLeft = boundsLeft;
    }

    public double getBoundsRight() {
        return boundsRight;
    }

    @JavascriptInterface
    public void setBoundsRight(double boundsRight) {
        this.boundsRight = boundsRight;
    }

    public double getBoundsTop() {
        return boundsTop;
    }

    @JavascriptInterface
    public void setBoundsTop(double boundsTop) {
        this.boundsTop = boundsTop;
    }

    public double getBoundsBottom() {
        return boundsBottom;
    }

    @JavascriptInterface
    public void setBoundsBottom(double boundsBottom) {
        this.boundsBottom = boundsBottom;
    }

    @JavascriptInterface
    public void mapClicked(double latitude, double longitude) {
        if (mapActivity != null) {
            mapActivity.mapClicked(latitude, longitude);
        }
    }

    @JavascriptInterface
    public void mapTouchStart() {
        if (mapActivity != null) {
            mapActivity.mapTouchStart();
        }
    }

    @JavascriptInterface
    public void offlineFeaturesSelected(String features) {
        Log.d(getClass().getCanonicalName(), features);

        if (mapActivity != null) {
            mapActivity.offlineFeaturesSelected(features);
        }
    }

    /** The map service's address for the page's WMS requests: the API client's base path, the one server setting. */
    @JavascriptInterface
    public String getServiceBase() {
        return AppUtil.getApiClient().getBasePath();
    }

    /**
     * Receives the requestId registered through setSaveStateListener; it is called on a newly
     * started thread, not the UI thread.
     */
    public interface SaveStateListener {
        void onSaveStateCompleted(int requestId);
    }
}
