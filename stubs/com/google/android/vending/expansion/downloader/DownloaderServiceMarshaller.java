package com.google.android.vending.expansion.downloader;

/*
 * Stand-in for the store's expansion downloader library: turns IDownloaderService calls into
 * messages to the download service's messenger.
 */

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    /** arg1 holds the flags. */
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    /** replyTo holds the client's messenger. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    /**
     * The service side as seen by a client that got msg from onServiceConnected.
     */
    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }

            private void send(int what, int arg1, Messenger replyTo) {
                Message message = Message.obtain(null, what, arg1, 0);
                message.replyTo = replyTo;
                try {
                    msg.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
