// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads): a full-screen ad that
// never loads.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that never loads.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * @param adUnitId The ad unit id.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Does nothing: no ad ever loads.
     * @param adRequest The request.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * @return false: no ad ever loads.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing: there is no ad to show.
     */
    public void show() {
    }

    /**
     * Does nothing: no ad event ever happens.
     * @param adListener The listener.
     */
    public void setAdListener(AdListener adListener) {
    }
}
