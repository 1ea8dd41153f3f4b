/*
 * Applies a color picked for the off state: it becomes the edited entry's primary color and fills
 * the dialog's swatch view. The icon spinner is then refreshed so its primary-tinted icons redraw.
 */
package com.torbera.miuithemecreator;

import com.colorpicker.ColorPickerDialog;

class OffColorPickedListener implements ColorPickerDialog.OnColorSelectedListener {
    final OffColorButtonClickListener listener;

    OffColorPickedListener(OffColorButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onColorSelected(int color) {
        listener.entry.setPrimaryColor(color);
        listener.colorView.setBackgroundColor(color);
        listener.iconAdapter.notifyDataSetChanged();
    }

}
