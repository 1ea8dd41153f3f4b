/*
 * Applies a color picked for the on state: it becomes the edited entry's accent color and fills
 * the dialog's swatch view. The icon spinner is then refreshed so its accent-tinted icons redraw.
 */
package com.torbera.miuithemecreator;

import com.colorpicker.ColorPickerDialog;

class OnColorPickedListener implements ColorPickerDialog.OnColorSelectedListener {
    final OnColorButtonClickListener listener;

    OnColorPickedListener(OnColorButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onColorSelected(int color) {
        listener.entry.setAccentColor(color);
        listener.colorView.setBackgroundColor(color);
        listener.iconAdapter.notifyDataSetChanged();
    }

}
