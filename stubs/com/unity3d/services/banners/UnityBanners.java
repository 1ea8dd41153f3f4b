package com.unity3d.services.banners;

/*
 * Stand-in for Unity Ads' banners: never loads a banner and never calls the listener.
 */

import android.app.Activity;

import com.unity3d.services.banners.view.BannerPosition;

public class UnityBanners {

    public static void setBannerListener(IUnityBannerListener listener) {
    }

    public static void setBannerPosition(BannerPosition position) {
    }

    /** Loads nothing. */
    public static void loadBanner(Activity activity, String placementId) {
    }

    public static void destroy() {
    }
}
