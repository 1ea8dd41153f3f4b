package com.google.android.gms.ads;

/*
 * Stand-in for Google Mobile Ads' start-up call: does nothing.
 */

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
