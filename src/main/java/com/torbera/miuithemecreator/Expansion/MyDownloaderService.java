/*
 * Gives the library's DownloaderService the values it asks for: the licensing public key, a salt
 * and the alarm receiver used for retries.
 */
package com.torbera.miuithemecreator.Expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion-file download service. The licensing key is not part of the code.
 */
public class MyDownloaderService extends DownloaderService {

    /**
     * The same array object is returned on every getSALT call.
     */
    private static final byte[] SALT = new byte[]{
            3, 17, -45, 88, -2, 61, 104, -77, 29, 0, -90, 12, 55, -13, 71, -128, 40, 9, -66, 23
    };

    @Override
    public String getPublicKey() {
        return "";
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Returned as a class name so the library can target DownloaderAlarmReceiver when it sets
        // its retry alarm.
        return DownloaderAlarmReceiver.class.getName();
    }
}
