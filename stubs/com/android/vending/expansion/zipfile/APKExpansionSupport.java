package com.android.vending.expansion.zipfile;

/*
 * Stand-in for the store's expansion zip library: finds the app's expansion files (.obb) in the
 * shared obb folder and opens them as one ZipResourceFile.
 */

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb, with patch.<patchVersion>.<package>.obb laid over
     * it when patchVersion is above 0, from <external storage>/Android/obb/<package>/.
     * Returns null when neither file is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android" + File.separator + "obb" + File.separator + packageName);
        ZipResourceFile zipResourceFile = null;
        // Unlike the library, which looks for the main file only when mainVersion is above 0 and
        // storage is mounted, this stub checks for it whatever mainVersion is.
        File mainFile = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        if (mainFile.isFile()) {
            zipResourceFile = new ZipResourceFile(mainFile.getPath());
        }
        if (patchVersion > 0) {
            File patchFile = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
            if (patchFile.isFile()) {
                if (zipResourceFile == null) {
                    zipResourceFile = new ZipResourceFile(patchFile.getPath());
                } else {
                    zipResourceFile.addPatchFile(patchFile.getPath());
                }
            }
        }
        return zipResourceFile;
    }
}
