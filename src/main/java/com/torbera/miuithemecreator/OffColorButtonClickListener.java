/*
 * Opens a color picker for the off (primary) color of the tile open in the shortcut edit dialog,
 * starting from that entry's current primary color. OffColorPickedListener handles the chosen
 * color and reads this object's fields to do so.
 */
package com.torbera.miuithemecreator;

import android.view.View;

import com.colorpicker.ColorPickerDialog;

class OffColorButtonClickListener implements View.OnClickListener {
    final View colorView;
    final ThemeEntry entry;
    final ShortcutItemClickListener listener;
    final NotificationShortcutsFragment.ToggleIconAdapter iconAdapter;

    OffColorButtonClickListener(ShortcutItemClickListener listener, ThemeEntry entry, View colorView, NotificationShortcutsFragment.ToggleIconAdapter iconAdapter) {
        this.listener = listener;
        this.entry = entry;
        this.colorView = colorView;
        this.iconAdapter = iconAdapter;
    }

    @Override
    public void onClick(View view) {
        new ColorPickerDialog(listener.fragment.context, entry.getPrimaryColor(), new OffColorPickedListener(this)).show();
    }
}
