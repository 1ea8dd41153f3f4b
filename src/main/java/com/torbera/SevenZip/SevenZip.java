package com.torbera.SevenZip;

import java.io.File;

/**
 * Wraps the native 7za binary: each call builds an argv-style array and passes it to
 * nativeExecute.
 */
public final class SevenZip {
    /**
     * Loads lib7za so nativeExecute can link. Repeated loads in the same class loader do nothing.
     */
    public static void loadNativeLibrary() {
        System.loadLibrary("7za");
    }

    public int extract(File archivePath, File destinationDirectory) {
        System.loadLibrary("7za");

        // build command to extract source
        String[] args = new String[5];
        // Slot 0 is the program name, as in a command-line argv, so the real switches start at
        // index 1.
        args[0] = "7za";
        args[1] = "x";
        args[2] = archivePath.getAbsolutePath();
        // Overwrites existing files in the destination without prompting.
        args[3] = "-aoa";
        args[4] = "-o" + destinationDirectory.getAbsolutePath();

        return nativeExecute(args);
    }


    /**
     * Only Exceptions map to -1. A failed library load throws an Error, which is not caught.
     */
    public int compressZip(File srcDir, File destZipFile) {
        try {
            System.loadLibrary("7za");
            String outputFile = destZipFile.getAbsolutePath();
            String intputFolder = srcDir.getAbsolutePath();

            String[] args = new String[9];

            args[0] = "7za";
            args[1] = "a";
            args[2] = "-tzip";
            // Sets 30 compression threads and level 1, the fastest and lightest compression.
            args[3] = "-mmt=30";
            args[4] = "-mx=1";
            args[5] = "-aoa";
            // 7-Zip adds its default extension to a name without one. A trailing dot keeps the
            // name as given.
            args[6] = (destZipFile.getName().contains(".")) ? outputFile : outputFile + ".";
            args[7] = "-r";
            args[8] = intputFolder + "/*";
            return nativeExecute(args);
        } catch (Exception ex) {
            return -1;
        }
    }

    public native int nativeExecute(String[] args);
}
