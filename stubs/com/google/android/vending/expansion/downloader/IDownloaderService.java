package com.google.android.vending.expansion.downloader;

/*
 * Stand-in for the store's expansion downloader library: the requests a download screen sends to
 * the download service.
 */

import android.os.Messenger;

public interface IDownloaderService {
    /** Download flag: the user allows downloading over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Tells the service where to send state changes. */
    void onClientUpdated(Messenger clientMessenger);
}
