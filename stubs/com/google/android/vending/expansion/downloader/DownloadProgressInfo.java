package com.google.android.vending.expansion.downloader;

/*
 * Stand-in for the store's expansion downloader library: one progress report of a download.
 */

public class DownloadProgressInfo {
    /** Bytes in all files. */
    public long mOverallTotal;
    /** Bytes downloaded so far. */
    public long mOverallProgress;
    /** Milliseconds still to go. */
    public long mTimeRemaining;
    /** Bytes per millisecond. */
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
