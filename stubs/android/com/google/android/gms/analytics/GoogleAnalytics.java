// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics): hands out
// Trackers that drop their hits.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Gives the app its Trackers.
 */
public class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    /**
     * @param context The context of the app.
     * @return A GoogleAnalytics.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /**
     * @param configResId The tracker's configuration (an xml resource).
     * @return A new Tracker.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
