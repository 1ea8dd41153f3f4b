package com.google.android.vending.expansion.downloader.impl;

/*
 * Stand-in for the store's expansion download service. It starts with the store's licence check,
 * which here always refuses: there is no store to ask and no key. So a started download ends in
 * IDownloaderClient.STATE_FAILED_UNLICENSED, reported to the connected client; nothing is
 * downloaded. Pause, continue and flag requests are only recorded.
 */

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;
    private boolean mPauseRequested;
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    mPauseRequested = true;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    mPauseRequested = false;
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    mFlags = msg.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClientMessenger = msg.replyTo;
                    notifyClient();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    /** The store's licensing key of the app. */
    public abstract String getPublicKey();

    /** Salt for the stored licence answers. */
    public abstract byte[] getSALT();

    /** The receiver that restarts this service after a retry alarm. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getPublicKey, getSALT and getAlarmReceiverClassName are never called here, whereas the
        // library's licence check uses the key and salt to ask the store; the refusal does not
        // depend on what they return.
        if (!isLicensed()) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * The licence check: always refuses.
     */
    private boolean isLicensed() {
        return false;
    }

    private void setState(int state) {
        mState = state;
        notifyClient();
    }

    private void notifyClient() {
        if (mClientMessenger == null) return;
        try {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** The state last reported (for tests). */
    public int getDownloadState() {
        return mState;
    }

    /** The flags last set through setDownloadFlags (for tests). */
    public int getDownloadFlags() {
        return mFlags;
    }

    /** Whether the last pause/continue request was a pause (for tests). */
    public boolean isPauseRequested() {
        return mPauseRequested;
    }
}
