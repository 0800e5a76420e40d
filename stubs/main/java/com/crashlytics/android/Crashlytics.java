// Stand-in for Fabric Crashlytics' com.crashlytics.android.Crashlytics (not served): reports nowhere;
// crash() still crashes the app (the hidden "force crash" menu item).
package com.crashlytics.android;

public class Crashlytics {
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
