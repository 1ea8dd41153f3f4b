package com.torbera.miuithemecreator.Expansion;

import android.app.Application;

/**
 * Keeps expansion values in public static fields, shared and changeable process-wide.
 */
public class ExpansionApplication extends Application {

    public static long expansionVersion =
            26362137L;

    public static int expansionFileCount =
            57;

    public static long expansionSize =
            -1;

    public static int expansionIndex =
            -1;

}
