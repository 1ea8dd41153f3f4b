/*
 * Handles a message whose obj is an AlertDialog.Builder. It builds the builder into the fragment's
 * shared dialog field, dismisses the progress dialog and then shows the new dialog, on the looper
 * of the thread that created this handler.
 */
package com.torbera.miuithemecreator;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class DialogHandler extends Handler
{
    final IconPackItemListener itemListener;
    final ProgressDialog progressDialog;

    DialogHandler(IconPackItemListener iconPackItemListener, ProgressDialog progressdialog)
    {
        itemListener = iconPackItemListener;
        progressDialog = progressdialog;
    }

    @Override
    public void handleMessage(Message message)
    {
        super.handleMessage(message);
        // The dialog is kept on the fragment so that IconItemClickListener can dismiss it after an
        // icon is picked.
        itemListener.dialogListener.selectListener.fragment.dialog = ((android.app.AlertDialog.Builder)message.obj).create();
        progressDialog.dismiss();
        itemListener.dialogListener.selectListener.fragment.dialog.show();
    }
}
