/*
 * Application subclass that enables crash collection and logs on startup, logs low-memory events,
 * and lazily builds a single analytics tracker that callers across the app share.
 */
package org.zenveren.demo;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Implementation of {@link Application} class for OneMap app.
 **/
public class OneMapApplication extends MultiDexApplication {
    private Tracker mTracker;


    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseCrash.setCrashCollectionEnabled(true);
        Log.d(OneMapApplication.class.getCanonicalName(), "--- APPLICATION CREATED ---");
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(OneMapApplication.class.getCanonicalName(), "--- APPLICATION LOW MEMORY ---");
    }


    /**
     * Synchronized so that concurrent first callers cannot each create a tracker; the first call
     * builds it from the R.xml.app_tracker configuration with advertising-ID collection enabled,
     * and later calls return that same instance.
     */
    synchronized public Tracker getTracker() {

        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

}
