/*
 * Done button of the shortcut edit dialog. It puts the edited ThemeEntry into its slot of the
 * shared entries array, replacing the original, then refreshes the grid and closes the dialog.
 * Nothing reaches the theme itself until the fragment's own Done saves the array.
 */
package com.torbera.miuithemecreator;

import android.content.DialogInterface;

class ShortcutConfirmListener implements DialogInterface.OnClickListener {
    final ShortcutItemClickListener listener;
    private final int position;
    private final ThemeEntry entry;

    ShortcutConfirmListener(ShortcutItemClickListener listener, int position, ThemeEntry entry) {
        this.listener = listener;
        this.position = position;
        this.entry = entry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.entries[this.position] = this.entry;
        listener.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}
