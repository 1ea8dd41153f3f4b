/*
 * Receiver that MyDownloaderService names through getAlarmReceiverClassName. On each alarm it
 * builds a PendingIntent that opens MainActivity and passes it to DownloaderClientMarshaller,
 * which starts MyDownloaderService only if the expansion download still needs it.
 */
package com.torbera.miuithemecreator.Expansion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.torbera.miuithemecreator.MainActivity;

/**
 * Restarts MyDownloaderService when the download service's retry alarm goes off.
 */
public class DownloaderAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent notifierIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP brings
            // back an existing MainActivity, clearing the activities above it.
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifierIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent,
                    MyDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // The error is only logged, and no service is started for this alarm.
            e.printStackTrace();
        }
    }
}
