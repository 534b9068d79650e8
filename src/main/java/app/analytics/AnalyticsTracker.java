package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's analytics events (Firebase Analytics); init must be called first.
 */
public final class AnalyticsTracker {

    private static FirebaseAnalytics analytics;

    private AnalyticsTracker() {
    }

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }
}
