/*
 * Stand-in for Firebase Analytics (Google's service is not rebuilt here): one instance a process,
 * which keeps the collection switch and logs it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private boolean collectionEnabled;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only stores and logs the switch, where Firebase also persists it and acts on collection.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "analytics collection enabled: " + collectionEnabled);
    }
}
