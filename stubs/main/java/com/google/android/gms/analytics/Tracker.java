// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (not served): reports nowhere.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }

    public void set(String key, String value) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
