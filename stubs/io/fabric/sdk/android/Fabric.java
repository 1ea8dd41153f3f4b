package io.fabric.sdk.android;

/*
 * Stand-in for the Fabric start-up call: starts nothing.
 */

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
