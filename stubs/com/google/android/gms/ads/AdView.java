package com.google.android.gms.ads;

/*
 * Stand-in for Google Mobile Ads' banner view: an empty view that never loads an ad and never
 * calls its listener.
 */

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /** Loads nothing. */
    public void loadAd(AdRequest adRequest) {
    }
}
