/*
 * Screen for five MMS colors, with the same copy, edit and commit steps as the other color
 * editors. onCreateView opens the expansion zip, copies the stored strings into fields, paints
 * each swatch and wires one picker per button; a picker changes only its swatch and its field.
 * Done creates a QueuedHandler and a progress dialog on the UI thread. A worker thread then
 * commits the fields, writes the MMS theme files, clears the temp folder, posts code 0 and pops
 * the screen.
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

/**
 * Edits the five MMS colors held by ThemeStorage.fileManager.getMmsConfig(). Picks stay in this
 * fragment's fields, and only the Done button copies them back to the shared model and rewrites
 * the theme files.
 */
public class MmsColorsFragment extends Fragment {
    /**
     * Replaced on each Done click and dismissed by handler codes 0 and 1.
     */
    ProgressDialog progressDialog;
    /**
     * Stays null if the expansion zip cannot be opened, and is then passed to writeMmsThemeFiles
     * as it is.
     */
    ZipResourceFile expansionFile = null;
    /**
     * The five working colors hold the stored strings until a pick replaces one with an uppercase
     * #RRGGBB string, which Color.parseColor reads back on the next click.
     */
    String textColor1;
    String textColor2;
    String extrasColor1;
    String extrasColor2;
    String extrasColor3;
    /**
     * Replaced on every Done click; that click's worker reaches the dialogs only through it.
     */
    private QueuedHandler handler = null;

    /**
     * Reloads the working values from the shared config every time the view is created, so picks
     * from an earlier view do not survive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_notification_text_color));
        // Inflated without attaching; every id looked up below must exist in fragment_mmscolor.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_mmscolor, container, false);
        // Captured once for the pickers, the dialogs and the worker thread.
        final Context context = getContext();
        try {
            // An IOException here is only logged and the screen still builds.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context,
                    ExpansionApplication.mainVersion,
                    ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each color pairs a button that opens a picker with an EditText used as a swatch; only
        // its background is set here, and its text is never read.
        final Button btnCancel = (Button) view.findViewById(R.id.cancelButton);
        Button btnDone = (Button) view.findViewById(R.id.doneButton);
        Button btnExtraColor1 = (Button) view.findViewById(R.id.btn_extras_color_1);
        final EditText colorExtras1 = (EditText) view.findViewById(R.id.color_extras_color_1);
        Button btnExtraColor2 = (Button) view.findViewById(R.id.btn_extras_color_2);
        final EditText colorExtras2 = (EditText) view.findViewById(R.id.color_extras_color_2);
        Button btnExtraColor3 = (Button) view.findViewById(R.id.btn_extras_color_3);
        final EditText colorExtras3 = (EditText) view.findViewById(R.id.color_extras_color_3);
        Button btnTextColor1 = (Button) view.findViewById(R.id.btn_text_color_1);
        final EditText colorTextColor1 = (EditText) view.findViewById(R.id.color_text_color_1);
        Button btnTextColor2 = (Button) view.findViewById(R.id.btn_text_color_2);
        final EditText colorTextColor2 = (EditText) view.findViewById(R.id.color_text_color_2);
        // These string fields are the working values. The picker listeners overwrite them, so
        // Cancel leaves the shared model as it was.
        extrasColor1 = ThemeStorage.fileManager.getMmsConfig().extra1Color;
        extrasColor2 = ThemeStorage.fileManager.getMmsConfig().extra2Color;
        extrasColor3 = ThemeStorage.fileManager.getMmsConfig().extra3Color;
        textColor1 = ThemeStorage.fileManager.getMmsConfig().textColor1;
        textColor2 = ThemeStorage.fileManager.getMmsConfig().textColor2;
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every
        // stored value must already be a valid color string before this screen opens.
        colorExtras1.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getMmsConfig().extra1Color));
        colorExtras2.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getMmsConfig().extra2Color));
        colorExtras3.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getMmsConfig().extra3Color));
        colorTextColor1.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getMmsConfig().textColor1));
        colorTextColor2.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getMmsConfig().textColor2));
        btnExtraColor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the working value rather than the stored one, so
                // reopening it shows the last pick.
                new ColorPickerDialog(context, Color.parseColor(extrasColor1), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // The swatch shows the picked int as it is, alpha included.
                        colorExtras1.setBackgroundColor(color);
                        // The mask drops alpha and the format pads to six hex digits. For example,
                        // 0x80FF8800 becomes "#FF8800" and 0xFF0000FF becomes "#0000FF". The
                        // result stays parseable by Color.parseColor on the next click.
                        extrasColor1 = String.format("#%06X", color & 0xFFFFFF);
                    }
                }).show();
            }
        });
        btnExtraColor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the first extras button, for the second extras color.
                new ColorPickerDialog(context, Color.parseColor(extrasColor2), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorExtras2.setBackgroundColor(color);
                        extrasColor2 = String.format("#%06X", color & 0xFFFFFF);
                    }
                }).show();
            }
        });
        btnExtraColor3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps for the third extras color.
                new ColorPickerDialog(context, Color.parseColor(extrasColor3), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorExtras3.setBackgroundColor(color);
                        extrasColor3 = String.format("#%06X", color & 0xFFFFFF);
                    }
                }).show();
            }
        });
        btnTextColor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps for the first text color.
                new ColorPickerDialog(context, Color.parseColor(textColor1), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorTextColor1.setBackgroundColor(color);
                        textColor1 = String.format("#%06X", color & 0xFFFFFF);
                    }
                }).show();
            }
        });
        btnTextColor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps for the second text color. Example: picking 0xFFFFFFFF stores
                // "#FFFFFF".
                new ColorPickerDialog(context, Color.parseColor(textColor2), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorTextColor2.setBackgroundColor(color);
                        textColor2 = String.format("#%06X", color & 0xFFFFFF);
                    }
                }).show();
            }
        });
        // Each click starts a separate worker with its own handler and progress dialog.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message codes: 0 means finished and dismisses the dialog. 1 means failed, and
                // obj carries the stack trace text. 2 is progress, and obj is appended to the
                // please_wait text. The handler is built before the thread starts, so the worker
                // never sees it null.
                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                // The progress dialog is dismissed first so only the error alert
                                // stays on screen.
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                // Because the alert cannot be cancelled, it closes only through
                                // OK, whose listener does nothing else.
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            case 2:
                                // msg.obj is joined straight onto the please_wait text, with no
                                // separator.
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };
                // Indeterminate and assigned before the worker starts, so every message the
                // handler receives finds a dialog to dismiss or update.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
                // Writing the theme files and clearing the temp directory run off the UI thread.
                // Dialog changes go back through the handler.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The shared model is updated before the write so the writer reads the
                            // new colors. If the write throws, the model keeps them anyway.
                            ThemeStorage.fileManager.getMmsConfig().extra1Color = extrasColor1;
                            ThemeStorage.fileManager.getMmsConfig().extra2Color = extrasColor2;
                            ThemeStorage.fileManager.getMmsConfig().extra3Color = extrasColor3;
                            ThemeStorage.fileManager.getMmsConfig().textColor1 = textColor1;
                            ThemeStorage.fileManager.getMmsConfig().textColor2 = textColor2;
                            ThemeXmlWriter.writeMmsThemeFiles(ThemeStorage.fileManager, expansionFile);
                            // Reached only when the write succeeds. After an exception the temp
                            // directory is left as it is.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            // Code 0 is posted before the pop, so the dialog is dismissed even
                            // though the screen is closing.
                            handler.sendEmptyMessage(0);
                            // The screen closes only after a successful write. On failure the
                            // error dialog appears and the screen stays open.
                            getFragmentManager().popBackStack();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // The full stack trace text becomes msg.obj and is shown in the alert
                            // after the error_happened text.
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(ex)));
                        }
                    }
                }).start();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops without writing, so the working values are dropped with the fragment.
                getFragmentManager().popBackStack();
            }
        });
        // Returned unattached for the fragment manager to attach.
        return view;
    }
}
