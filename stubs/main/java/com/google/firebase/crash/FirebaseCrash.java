// Stand-in for Firebase Crash Reporting's com.google.firebase.crash.FirebaseCrash (not served): reports nowhere.
package com.google.firebase.crash;

public class FirebaseCrash {
    public static void setCrashCollectionEnabled(boolean enabled) {
    }
}
