package com.google.android.vending.expansion.downloader;

/*
 * Stand-in for the store's expansion downloader library: expansion file names and places, and the
 * texts a download screen shows.
 */

import android.content.Context;
import android.os.Environment;

import com.torbera.miuithemecreator.R;

import java.io.File;
import java.util.Locale;

public class Helpers {

    /** "main.<version>.<package>.obb", or "patch.…" for a patch file. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The folder expansion files live in: <external storage>/Android/obb/<package>. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "Android"
                + File.separator + "obb" + File.separator + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /**
     * True when fileName is in the expansion folder with exactly fileSize bytes. A file of
     * another size is deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    /** e.g. "1.50MB / 25.14MB". */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal == 0) {
            return "";
        }
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / (1024f * 1024f),
                overallTotal / (1024f * 1024f));
    }

    /** Kilobytes per second from bytes per millisecond, e.g. "97.66". */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        if (seconds >= 3600) {
            // The library drops the seconds once past an hour ("HH:mm"), while this stub keeps
            // them: 3,725,000 ms is 3725 s, which gives 1, (3725 / 60) % 60 = 2 and 3725 % 60 = 5,
            // so "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The text shown for a state reported by the download service. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.downloader_state_idle;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.downloader_state_failed_unlicensed;
            // The library has a text for each of its many states; here every state but the two
            // above gets the unknown text.
            default:
                return R.string.downloader_state_unknown;
        }
    }
}
