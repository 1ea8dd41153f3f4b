/*
 * Handles the done button of the icon-pack screen. It marks the fragment as busy and clears
 * generated icons from the theme's icons folder. It then either starts a background ApplyRunnable
 * behind a progress dialog, with an ApplyHandler to finish on the UI thread, or, when the default
 * row is chosen, drops the pack settings at once. Work is shared through the fragment's applying,
 * progressDialog and handler fields and the static ThemeStorage.fileManager and
 * IconPackLoader.iconEntries.
 */
package com.torbera.miuithemecreator;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;

class ApplyClickListener implements View.OnClickListener {
    final IconPackFragment fragment;
    final Spinner spinner;
    final CheckBox installedOnlyBox;

    ApplyClickListener(IconPackFragment fragment, Spinner spinner, CheckBox installedOnlyBox) {
        this.fragment = fragment;
        this.spinner = spinner;
        this.installedOnlyBox = installedOnlyBox;
    }

    @Override
    public void onClick(View v) {
        // applying is only ever set to true in the shown code, so once a tap gets past this check,
        // further taps on the same fragment instance are ignored.
        if (fragment.applying)
            return;

        fragment.applying = true;
        // Position 0 is the adapter's default row, for which getItem returns null; any other
        // position p maps to packs[p - 1].
        ApplicationInfo selectedPack = fragment.adapter.getItem(spinner.getSelectedItemPosition());

        // Keep the folder, border, mask and background icons; remove everything else
        if (ThemeStorage.fileManager.getIconsDir().exists()) {
            for (File file : ThemeStorage.fileManager.getIconsDir().listFiles()) {
                if (!file.getName().equalsIgnoreCase("icon_folder.png") && !file.getName().equalsIgnoreCase("icon_border.png") && !file.getName().equalsIgnoreCase("icon_mask.png") && !file.getName().startsWith("icon_background_"))
                    FileUtils.deleteRecursively(file);
            }
        } else
            FileUtils.clearDirectory(ThemeStorage.fileManager.getIconsDir());

        if (selectedPack != null) {
            fragment.progressDialog = ProgressDialog.show(fragment.context, "Loading", "Please wait...\r\nProcessing the icon pack", true);

            // The handler must be assigned before the thread starts, because ApplyRunnable ends by
            // sending a message through fragment.handler.
            fragment.handler = new ApplyHandler(this, selectedPack);

            new Thread(new ApplyRunnable(this, selectedPack)).start();

        } else {
            // With no pack chosen, the entries and saved name are cleared at once, also in
            // settings.xml; the installed-only setting is left unchanged.
            IconPackLoader.iconEntries = new ArrayList<>();
            ThemeStorage.fileManager.setIconPackName("");
            ThemeXmlWriter.updateIconPackSettings(ThemeStorage.fileManager, "", ThemeStorage.fileManager.isInstalledOnly());
            fragment.getFragmentManager().popBackStack();
        }
    }
}
