/*
 * Application subclass whose only content is four mutable static fields: a size and a version each
 * for main and patch.
 */
package com.torbera.miuithemecreator.Expansion;

import android.app.Application;

public class ExpansionApplication extends Application {

    public static long mainFileSize =
            26362137L;

    public static int mainVersion =
            57;

    public static long patchFileSize =
            -1;

    public static int patchVersion =
            -1;

}
