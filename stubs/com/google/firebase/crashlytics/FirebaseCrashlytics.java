// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served here): only what
// com.telvovia.ondemand calls. Nothing is sent anywhere; recorded exceptions go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Crash and non-fatal reporting. */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean mCollectionEnabled = false;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    /** A non-fatal report; logged while collection is on. */
    public void recordException(Throwable throwable) {
        if (mCollectionEnabled) {
            Log.w(TAG, "recordException", throwable);
        }
    }
}
