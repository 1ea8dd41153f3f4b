package com.unity3d.ads;

/*
 * Stand-in for Unity Ads: never initializes, so no placement is ever ready and nothing is shown;
 * the listener is never called.
 */

import android.app.Activity;

public class UnityAds {

    /** How a shown ad ended. */
    public enum FinishState {
    }

    /** Why Unity Ads failed. */
    public enum UnityAdsError {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
    }

    public static boolean isInitialized() {
        return false;
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    /** Shows nothing. */
    public static void show(Activity activity, String placementId) {
    }
}
