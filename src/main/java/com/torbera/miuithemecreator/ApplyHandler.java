/*
 * Finishes an apply on the thread whose looper this handler was created on, which is the UI thread
 * in ApplyClickListener. On any message it stores the installed-only choice and the pack's package
 * name in ThemeStorage.fileManager, closes the progress dialog and leaves the screen.
 */
package com.torbera.miuithemecreator;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Message;

class ApplyHandler extends Handler {
    final ApplyClickListener listener;
    final ApplicationInfo item;

    ApplyHandler(ApplyClickListener listener, ApplicationInfo item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        ThemeStorage.fileManager.setInstalledOnly(listener.installedOnlyBox.isChecked());
        ThemeStorage.fileManager.setIconPackName(item.packageName);

        ProgressDialog progressDialog = listener.fragment.progressDialog;

        // Checked so that a dialog that is null or no longer showing is not dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            listener.fragment.progressDialog.dismiss();
        }

        try {
            // Any exception from popping the back stack is swallowed, so this finishing step
            // cannot crash the app.
            listener.fragment.getFragmentManager().popBackStack();
        } catch (Exception ignored) {
        }
    }
}
