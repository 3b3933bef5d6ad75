// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): sends no hit anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Takes screen names and hits, and drops them.
 */
public class Tracker {

    Tracker() {
    }

    /**
     * @param screenName The screen of the following hits.
     */
    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit.
     * @param hit The hit, as HitBuilders build it.
     */
    public void send(Map<String, String> hit) {
    }
}
