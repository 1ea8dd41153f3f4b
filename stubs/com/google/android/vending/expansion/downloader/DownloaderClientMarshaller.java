package com.google.android.vending.expansion.downloader;

/*
 * Stand-in for the store's expansion downloader library: starts the download service and
 * connects a download screen to it through messengers.
 */

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    /** Start result: the expansion files are already there. */
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** Start result: the service was started and first checks the licence. */
    public static final int LVL_CHECK_REQUIRED = 1;

    /** Service to client: arg1 holds the new state. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * Starts serviceClass, which checks the licence and then downloads. notificationClient is
     * the screen a download notification would open; this stand-in shows no notification.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        // The library first checks its download records and returns NO_DOWNLOAD_REQUIRED when the
        // files are already complete; this stub never checks and always starts the service and
        // returns LVL_CHECK_REQUIRED.
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    /**
     * The client's end for itf: connect binds to serviceClass, whose state changes then reach
     * itf on the main thread.
     */
    public static IStub CreateStub(final IDownloaderClient itf, final Class<?> serviceClass) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only state changes are passed on: unlike the library's stub, no progress
                    // message exists here, so itf.onDownloadProgress is never called.
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        itf.onDownloadStateChanged(msg.arg1);
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // A service that hands out no binder cannot be talked to.
                    if (service != null) {
                        itf.onServiceConnected(new Messenger(service));
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public void connect(Context c) {
                if (!mBound) {
                    mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }
        };
    }
}
