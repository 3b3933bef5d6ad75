// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): ad events, never called
// since no ad loads.
package com.google.android.gms.ads;

/**
 * Listens for ad events.
 */
public abstract class AdListener {

    /**
     * Called when an ad is closed.
     */
    public void onAdClosed() {
    }
}
