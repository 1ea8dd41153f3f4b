package com.google.android.vending.expansion.downloader;

/*
 * Stand-in for the store's expansion downloader library: what a download screen hears from the
 * download service.
 */

import android.os.Messenger;

public interface IDownloaderClient {
    /** Waiting for the download to start (the screen shows an indeterminate bar). */
    int STATE_IDLE = 1;
    /** The licence check refused the download (the screen hides its progress dashboard). */
    int STATE_FAILED_UNLICENSED = 15;

    /** The service is bound; m reaches it (see DownloaderServiceMarshaller.CreateProxy). */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
