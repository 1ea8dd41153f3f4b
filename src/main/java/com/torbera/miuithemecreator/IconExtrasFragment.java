/*
 * Builds a screen for editing the icon size and the icon text color. It loads both values from
 * ThemeStorage.fileManager into static fields and updates them from a seek bar and a color picker.
 * When Done is pressed, it writes them back on a background thread. A QueuedHandler created on
 * each Done press receives messages from that thread: progress text (what 2), success (0) or
 * failure (1). These drive a progress dialog and an error alert. Cancel pops the back stack
 * without saving.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.colorpicker.ColorPickerDialog;

public class IconExtrasFragment extends Fragment {

    /**
     * Static, so every instance shares them; onCreateView reloads them from the file manager each
     * time, and the saving thread reads them.
     */
    static int iconSize;
    static String iconTextColor;

    ProgressDialog progressDialog;
    Context context;
    /**
     * Replaced with a new handler on every Done press; the worker thread of that press posts to
     * it.
     */
    private QueuedHandler handler = null;



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        context = getContext();
        // Inflate the layout for this fragment
        LinearLayout linearLayout =
                (LinearLayout) inflater.inflate(R.layout.fragment_icons_extras,
                        container, false);

        ((MainActivity) getActivity()).setToolbarTitle(context.getString(R.string.edit_icon_pack));

        final SeekBar seekIconSize = (SeekBar) linearLayout.findViewById(R.id.seek_icon_size);
        final TextView textIconSize = (TextView) linearLayout.findViewById(R.id.text_icon_size);

        final EditText iconTextColorView = (EditText) linearLayout.findViewById(R.id.color_icon_text_color);

        Button btnIconTextColor = (Button) linearLayout.findViewById(R.id.btn_icon_text_color);

        Button doneButton = (Button) linearLayout.findViewById(R.id.doneButton);
        Button cancelButton = (Button) linearLayout.findViewById(R.id.cancelButton);

        // Loaded before setProgress and parseColor below, which depend on these values being
        // present.
        IconExtrasFragment.iconSize = ThemeStorage.fileManager.getIconSize();
        IconExtrasFragment.iconTextColor = ThemeStorage.fileManager.getIconTextColor();


        seekIconSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb live, but iconSize itself only changes when the
                // touch ends.
                textIconSize.setText(String.valueOf(progress) + "dp");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a finished drag updates iconSize, so the programmatic setProgress at the
                // end of onCreateView leaves the loaded value untouched.
                iconSize = seekBar.getProgress();
            }
        });

        btnIconTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current color string, which must be a format
                // Color.parseColor accepts.
                ColorPickerDialog cpd = new ColorPickerDialog(context, Color.parseColor(iconTextColor),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                iconTextColorView.setBackgroundColor(color);
                                // Masks off the alpha byte and writes six uppercase hex digits,
                                // e.g. 0xFF1A2B3C becomes "#1A2B3C".
                                iconTextColor = String.format("#%06X", (0xFFFFFF & color));
                            }
                        });
                cpd.show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; the static fields keep any edits until the next
                // onCreateView reloads them from storage.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message codes: 2 shows progress text from msg.obj, 0 closes the dialog on
                // success, 1 closes it and shows an alert with the error text.
                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what)
                        {
                            case 0:
                                progressDialog.dismiss();
                                break;

                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;

                            case 2:
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;

                        }
                    }
                };

                // Shown before the thread starts, so the dialog exists by the time any handler
                // message tries to update or dismiss it.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);

                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The saving_data text becomes msg.obj, which case 2 appends to the
                            // please_wait string.
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));

                            // Persists whatever the static fields hold at this moment, including
                            // edits made in this session.
                            ThemeStorage.fileManager.setIconSizeAndTextColor(IconExtrasFragment.iconSize, IconExtrasFragment.iconTextColor);

                            getFragmentManager().popBackStack();

                            handler.sendEmptyMessage(0);

                        } catch (Exception e) {
                            e.printStackTrace();

                            // The stack trace text becomes msg.obj and is shown in the alert after
                            // the error string.
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));

                        }
                    }
                });
                thread.start();
            }
        });

        // Colors the swatch with the loaded text color and moves the seek bar; setProgress fires
        // onProgressChanged, so the dp label shows the stored size.
        iconTextColorView.setBackgroundColor(Color.parseColor(iconTextColor));
        seekIconSize.setProgress(iconSize);
        return linearLayout;
    }
}
