package com.google.android.gms.ads;

/*
 * Stand-in for Google Mobile Ads' ad listener. The stand-in ads never call it.
 */

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
