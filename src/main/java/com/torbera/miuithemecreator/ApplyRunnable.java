/*
 * Runs off the UI thread to turn the selected icon pack into PNG files. It fills
 * IconPackLoader.iconEntries for the pack and writes a bitmap for each component or file entry
 * into the icons folder. It also writes a bitmap scaled to 192x192 for each child entry. It
 * records the pack in the theme settings when anything was loaded, and in every case signals
 * fragment.handler so the UI thread can finish.
 */
package com.torbera.miuithemecreator;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

class ApplyRunnable implements Runnable {
    final ApplyClickListener listener;
    final ApplicationInfo item;

    ApplyRunnable(ApplyClickListener listener, ApplicationInfo item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public void run() {
        IconPackLoader.loadIconPack(listener.fragment.context, item, listener.installedOnlyBox.isChecked());
        if (!IconPackLoader.iconEntries.isEmpty()) {

            for (IconPackLoader.IconEntry entry : IconPackLoader.iconEntries) {
                if (entry instanceof IconPackLoader.ComponentIconEntry || entry instanceof IconPackLoader.FileIconEntry) {
                    Bitmap iconBmp = IconPackLoader.getIconBitmap(listener.fragment.context, entry.name);
                    // Entries with no bitmap are skipped, as are files whose absolute path would
                    // be 200 characters or longer; a failed write is only logged and the loop goes
                    // on.
                    if (iconBmp != null && new File(ThemeStorage.fileManager.getIconsDir(), entry.name + ".png").getAbsolutePath().length() < 200) {
                        try {
                            FileUtils.saveBitmap(iconBmp, new File(ThemeStorage.fileManager.getIconsDir(), entry.name + ".png"), Bitmap.CompressFormat.PNG);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Each child is looked up by the parent's name plus its own name, and children are
                // processed whatever the parent's entry type.
                for (IconPackLoader.IconEntry childEntry : entry.children) {
                    Bitmap iconBmp = IconPackLoader.getActivityIconBitmap(listener.fragment.context, entry.name, childEntry.name);
                    if (iconBmp != null && new File(ThemeStorage.fileManager.getIconsDir(), childEntry.name + ".png").getAbsolutePath().length() < 200) {
                        try {
                            FileUtils.saveBitmap(Bitmap.createScaledBitmap(iconBmp, 192, 192, true), new File(ThemeStorage.fileManager.getIconsDir(), childEntry.name + ".png"), Bitmap.CompressFormat.PNG);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Reached only when the pack yielded at least one entry; with an empty list the
            // settings XML is left as it was.
            ThemeXmlWriter.updateIconPackSettings(ThemeStorage.fileManager, item.packageName, listener.installedOnlyBox.isChecked());
        }
        // Sent whether or not entries were found; ApplyHandler does not read the message content.
        listener.fragment.handler.sendEmptyMessage(0);

    }
}
