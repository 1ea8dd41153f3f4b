package com.google.android.vending.expansion.downloader.impl;

/*
 * Stand-in for the store's expansion downloader library's download database; the app only logs
 * under its tag.
 */

public class DownloadsDB {
    public static final String LOG_TAG = "DownloadsDB";
}
