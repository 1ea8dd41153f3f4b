package com.unity3d.services.banners.view;

/*
 * Stand-in for Unity Ads' banner positions.
 */

public enum BannerPosition {
    /**
     * Unity Ads has more positions than this one.
     */
    BOTTOM_CENTER
}
