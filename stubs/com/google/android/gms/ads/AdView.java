package com.google.android.gms.ads;

/*
 * Stand-in for Google Mobile Ads' banner view: an empty view group that never loads an ad and never
 * calls its listener, so, like a banner with nothing loaded, it takes no room.
 */

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /**
     * The size is dropped here; the library's view keeps it and getAdSize returns it.
     */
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
