// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (not served): reports nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * configResId is ignored in this stub, unlike the library, which presets the tracker from that
     * XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
