package com.colorpicker;

/*
 * Stand-in for a colour picker dialog: a preview swatch and red, green and blue sliders that start
 * at the given colour; OK reports the chosen (opaque) colour through onColorSelected.
 */

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final View swatch;
    private final SeekBar red;
    private final SeekBar green;
    private final SeekBar blue;

    public ColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        red = addSlider(layout, Color.red(initialColor));
        green = addSlider(layout, Color.green(initialColor));
        blue = addSlider(layout, Color.blue(initialColor));
        updateSwatch();
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorSelected(getColor());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /** The colour the sliders are set to. */
    private int getColor() {
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }

    private SeekBar addSlider(LinearLayout layout, int value) {
        SeekBar slider = new SeekBar(getContext());
        slider.setMax(255);
        slider.setProgress(value);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSwatch();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return slider;
    }

    private void updateSwatch() {
        swatch.setBackgroundColor(getColor());
    }
}
