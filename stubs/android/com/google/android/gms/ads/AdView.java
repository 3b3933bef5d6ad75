// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads): an empty banner view; no ad
// service, so no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner view that stays empty.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing: no ad ever loads.
     * @param adRequest The request.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
