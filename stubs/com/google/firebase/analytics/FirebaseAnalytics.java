// Stand-in for Firebase Analytics, whose measurement service does not run here: it logs each
// event under the tag "FirebaseAnalytics" while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    /**
     * False until set, unlike the real SDK, where collection is on by default.
     */
    private boolean collectionEnabled;

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled)
            Log.i("FirebaseAnalytics", name + " " + params);
    }
}
