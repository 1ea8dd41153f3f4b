/*
 * Edits eight notification and status bar colors in the theme's notification config and writes
 * them out. onCreateView copies each color string from
 * ThemeStorage.fileManager.getNotificationTheme() into a field and paints its swatch. Each button
 * opens a picker seeded from its field, and the chosen color updates both the swatch and the
 * field. Done copies the eight fields back into the config on a worker thread, then calls
 * ThemeXmlWriter.writeStatusBarValues with the expansion zip and clears the temp folder, reporting
 * through a QueuedHandler to a progress dialog. Cancel pops the screen without writing.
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

import androidx.fragment.app.Fragment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.colorpicker.ColorPickerDialog;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;

import java.io.IOException;

public class NotificationColorsFragment extends Fragment {
    /**
     * Stays null when the zip can't be opened, and is passed as it is to writeStatusBarValues on
     * Done.
     */
    ZipResourceFile expansionFile = null;
    ProgressDialog progressDialog;
    /**
     * A new handler is assigned on each Done click, before the worker thread that sends to it
     * starts.
     */
    private QueuedHandler handler = null;

    /**
     * Working copies of the colors as text. Each keeps its config value until a pick replaces it,
     * and only Done copies them back into the config.
     */
    String titleColor, contentColor, infoColor, timeColor, togglePositiveColor, toggleNegativeColor, floatBackgroundColor, incallBackgroundColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_notification_text_color));

        LinearLayout rootview = (LinearLayout) inflater.inflate(
                R.layout.fragment_notifications_colors, container, false);
        // Kept in a final local so the listeners, handler and worker thread all capture the same
        // context.
        final Context fragmentContext = getContext();
        // An IOException is only logged; colors can still be picked, and the null zip goes on to
        // the writer.
        try {
            expansionFile = APKExpansionSupport
                    .getAPKExpansionZipFile(fragmentContext,
                            ExpansionApplication.mainVersion,
                            ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each pair is a button that opens a picker and an EditText used as a color swatch through
        // its background color.
        Button titleColorButton = (Button) rootview.findViewById(R.id.btn_statusbar_content_title);
        final EditText titleColorBg = (EditText) rootview.findViewById(R.id.color_statusbar_content_title);
        Button contentColorButton = (Button) rootview.findViewById(R.id.btn_statusbar_content);
        final EditText contentColorBg = (EditText) rootview.findViewById(R.id.color_statusbar_content);
        Button infoColorButton = (Button) rootview.findViewById(R.id.btn_statusbar_content_info);
        final EditText infoColorBg = (EditText) rootview.findViewById(R.id.color_statusbar_content_info);
        Button timeColorButton = (Button) rootview.findViewById(R.id.btn_statusbar_content_time);
        final EditText timeColorBg = (EditText) rootview.findViewById(R.id.color_statusbar_content_time);
        Button togglePositiveColorButton = (Button) rootview.findViewById(R.id.btn_toggle_lable_color_p);
        final EditText togglePositiveColorBg = (EditText) rootview.findViewById(R.id.color_toggle_lable_color_p);
        Button toggleNegativeColorButton = (Button) rootview.findViewById(R.id.btn_toggle_lable_color_n);
        final EditText toggleNegativeColorBg = (EditText) rootview.findViewById(R.id.color_toggle_lable_color_n);
        Button floatBackgroundButton = (Button) rootview.findViewById(R.id.btn_float_notification_bg);
        final EditText floatBackgroundBg = (EditText) rootview.findViewById(R.id.color_float_notification_bg);
        Button incallBackgroundButton = (Button) rootview.findViewById(R.id.btn_float_incall_notification_bg);
        final EditText incallBackgroundBg = (EditText) rootview.findViewById(R.id.color_float_incall_notification_bg);
        Button cancelButton = (Button) rootview.findViewById(R.id.cancelButton);
        Button doneButton = (Button) rootview.findViewById(R.id.doneButton);

        // This mapping between config fields and screen items must match the save in Done exactly.
        titleColor = ThemeStorage.fileManager.getNotificationTheme().contentTitleColor;
        contentColor = ThemeStorage.fileManager.getNotificationTheme().contentColor;
        infoColor = ThemeStorage.fileManager.getNotificationTheme().contentInfoColor;
        timeColor = ThemeStorage.fileManager.getNotificationTheme().contentTimeColor;
        togglePositiveColor = ThemeStorage.fileManager.getNotificationTheme().toggleLabelOnColor;
        toggleNegativeColor = ThemeStorage.fileManager.getNotificationTheme().toggleLabelOffColor;
        incallBackgroundColor = ThemeStorage.fileManager.getNotificationTheme().floatIncallNotificationBgColor;
        floatBackgroundColor = ThemeStorage.fileManager.getNotificationTheme().floatNotificationBgColor;


        // Color.parseColor accepts both "#RRGGBB" and "#AARRGGBB", so eight-digit values such as
        // "#99ffffff" show with their alpha. A string it can't parse throws
        // IllegalArgumentException here and the screen does not open.
        contentColorBg.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getNotificationTheme().contentColor));
        infoColorBg.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getNotificationTheme().contentInfoColor));
        titleColorBg.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getNotificationTheme().contentTitleColor));
        timeColorBg.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getNotificationTheme().contentTimeColor));
        toggleNegativeColorBg.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getNotificationTheme().toggleLabelOffColor));
        togglePositiveColorBg.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getNotificationTheme().toggleLabelOnColor));
        floatBackgroundBg.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getNotificationTheme().floatNotificationBgColor));
        incallBackgroundBg.setBackgroundColor( Color.parseColor(ThemeStorage.fileManager.getNotificationTheme().floatIncallNotificationBgColor));

        // Each picker opens at its field's current value, so reopening one shows the last color
        // picked on this screen rather than the saved one.
        contentColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(fragmentContext, Color.parseColor(contentColor),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                contentColorBg.setBackgroundColor(color);
                                // Only RGB is kept: a pick of 0x99FFFFFF is stored as "#FFFFFF",
                                // which Color.parseColor later reads as opaque white.
                                contentColor = String.format("#%06X", 0xFFFFFF & color);
                            }
                        }).show();
            }
        });
        // Same pattern as the content color; this field is saved to contentInfoColor.
        infoColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(fragmentContext, Color.parseColor(infoColor),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                infoColorBg.setBackgroundColor(color);
                                infoColor = String.format("#%06X", 0xFFFFFF & color);
                            }
                        }).show();
            }
        });
        // This field is saved to contentTimeColor.
        timeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(fragmentContext, Color.parseColor(timeColor),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                timeColorBg.setBackgroundColor(color);
                                timeColor = String.format("#%06X", 0xFFFFFF & color);
                            }
                        }).show();
            }
        });

        // This field is saved to contentTitleColor.
        titleColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(fragmentContext, Color.parseColor(titleColor),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                titleColorBg.setBackgroundColor(color);
                                titleColor = String.format("#%06X", 0xFFFFFF & color);
                            }
                        }).show();
            }
        });

        // The negative toggle pairs with toggleLabelOffColor, and the positive one below with
        // toggleLabelOnColor, both on load and on save.
        toggleNegativeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(fragmentContext, Color.parseColor(toggleNegativeColor),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                toggleNegativeColorBg.setBackgroundColor(color);
                                toggleNegativeColor = String.format("#%06X", 0xFFFFFF & color);
                            }
                        }).show();
            }
        });
        togglePositiveColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(fragmentContext, Color.parseColor(togglePositiveColor),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                togglePositiveColorBg.setBackgroundColor(color);
                                togglePositiveColor = String.format("#%06X", 0xFFFFFF & color);
                            }
                        }).show();
            }
        });
        // floatBackgroundColor pairs with floatNotificationBgColor and incallBackgroundColor with
        // floatIncallNotificationBgColor. On load the in-call value is read first, but each field
        // keeps its own pair.
        floatBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(fragmentContext, Color.parseColor(floatBackgroundColor),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                floatBackgroundBg.setBackgroundColor(color);
                                floatBackgroundColor = String.format("#%06X", 0xFFFFFF & color);
                            }
                        }).show();
            }
        });
        incallBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(fragmentContext, Color.parseColor(incallBackgroundColor),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                incallBackgroundBg.setBackgroundColor(color);
                                incallBackgroundColor = String.format("#%06X", 0xFFFFFF & color);
                            }
                        }).show();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message codes: 0 closes the progress dialog, 1 closes it and shows an alert with
                // the stack trace text in msg.obj, 2 appends msg.obj to the please-wait text. This
                // worker sends only 0 and 1.
                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentContext);
                                builder.setMessage(fragmentContext.getString(R.string.error_happened) + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(fragmentContext.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                break;
                            case 2:
                                progressDialog.setMessage(fragmentContext.getString(R.string.please_wait) + msg.obj);
                                break;

                        }
                    }
                };
                // Created before the thread starts because handler cases 0 and 1 call dismiss on
                // it.
                progressDialog = ProgressDialog.show(fragmentContext, fragmentContext.getString(R.string.loading),
                        fragmentContext.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The fields are copied into the config before the XML write so
                            // writeStatusBarValues sees the new colors. If the write then throws,
                            // the config object already holds them.
                            ThemeStorage.fileManager.getNotificationTheme().contentColor = contentColor;
                            ThemeStorage.fileManager.getNotificationTheme().contentInfoColor = infoColor;
                            ThemeStorage.fileManager.getNotificationTheme().contentTimeColor = timeColor;
                            ThemeStorage.fileManager.getNotificationTheme().contentTitleColor = titleColor;
                            ThemeStorage.fileManager.getNotificationTheme().toggleLabelOffColor = toggleNegativeColor;
                            ThemeStorage.fileManager.getNotificationTheme().toggleLabelOnColor = togglePositiveColor;
                            ThemeStorage.fileManager.getNotificationTheme().floatNotificationBgColor = floatBackgroundColor;
                            ThemeStorage.fileManager.getNotificationTheme().floatIncallNotificationBgColor = incallBackgroundColor;
                            // Takes the whole fileManager and the expansion zip, which may be null
                            // here.
                            ThemeXmlWriter.writeStatusBarValues(ThemeStorage.fileManager, expansionFile);
                            // Runs only after the write succeeds; an exception from either step
                            // skips message 0 and the pop.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            handler.sendEmptyMessage(0);
                            // The screen closes only after a successful save; on failure it stays
                            // open behind the error alert.
                            getFragmentManager().popBackStack();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // The stack trace text becomes msg.obj, which case 1 shows in the
                            // alert.
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the working fields; the config keeps the values it had before this
                // screen opened.
                getFragmentManager().popBackStack();
            }
        });

        return rootview;
    }
}
