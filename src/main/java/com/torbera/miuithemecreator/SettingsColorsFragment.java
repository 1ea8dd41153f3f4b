/*
 * Lets the user pick three theme colors and saves them on Done. onCreateView opens the expansion
 * zip, copies the stored values into fields, paints each swatch from them and wires one picker per
 * color, each pick updating its swatch and field. Done creates a QueuedHandler and a progress
 * dialog, then starts a worker thread. That thread copies the fields into the shared settings, has
 * ThemeXmlWriter write them using the expansion file, clears the temp folder and pops the screen.
 * The worker reports back only through the handler: message 0 on success, 1 with the error text.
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

import java.io.IOException;

/**
 * Editor for two extras colors and one text color. Picks stay in fields and reach the shared color
 * settings only when Done is pressed, so Cancel discards them.
 */
public class SettingsColorsFragment extends Fragment {

    /**
     * Working values in "#RRGGBB" form. The pickers on the main thread write them, and the Done
     * worker thread copies them into the shared settings.
     */
    String extrasColor1;
    String extrasColor2;
    String textColor1;

    /**
     * Null until Done is pressed; handler cases 0 and 1 dismiss it and case 2 rewrites its
     * message.
     */
    ProgressDialog progressDialog;
    /**
     * Opened once per view creation and handed unchanged to ThemeXmlWriter on Done.
     */
    ZipResourceFile expansionFile = null;
    /**
     * Assigned a new QueuedHandler on every Done press; the worker thread reads this field at the
     * moment it posts.
     */
    private QueuedHandler handler = null;

    /**
     * Runs on each view creation, so returning to the screen resets the working values from the
     * stored settings and drops earlier unsaved picks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_notification_text_color));
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_settings_color,
                container, false);

        // Final so the listeners and the handler, which run after onCreateView returns, can build
        // dialogs and strings with it.
        final Context context = getContext();

        // If opening the expansion zip throws, expansionFile stays null and that null is what the
        // writer later receives.
        try {
            // Looks the expansion zip up by the main and patch version numbers held by
            // ExpansionApplication.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, com.torbera.miuithemecreator.Expansion.ExpansionApplication.mainVersion, com.torbera.miuithemecreator.Expansion.ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // These ids must all be present in fragment_settings_color; a null here makes the calls
        // below throw.
        final Button cancelButton = linearLayout.findViewById(R.id.cancelButton);
        Button doneButton = linearLayout.findViewById(R.id.doneButton);
        final Button btnExtrasColor1 = linearLayout.findViewById(R.id.btn_extras_color_1);
        final EditText colorExtras1 = linearLayout.findViewById(R.id.color_extras_color_1);
        final Button btnExtrasColor2 = linearLayout.findViewById(R.id.btn_extras_color_2);
        final EditText colorExtras2 = linearLayout.findViewById(R.id.color_extras_color_2);
        final Button btnTextColor1 = linearLayout.findViewById(R.id.btn_text_color_1);
        final EditText colorTextColor1 = linearLayout.findViewById(R.id.color_text_color_1);

        // Working copies start from the stored settings. Each must stay a string Color.parseColor
        // accepts, such as "#000000".
        extrasColor1 = ThemeStorage.fileManager.getSettingsConfig().extrasColor1;
        extrasColor2 = ThemeStorage.fileManager.getSettingsConfig().extrasColor2;
        textColor1 = ThemeStorage.fileManager.getSettingsConfig().textColor1;

        // parseColor throws IllegalArgumentException on a string it cannot read, such as one
        // without the leading '#', so a bad stored value makes onCreateView throw.
        colorExtras1.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getSettingsConfig().extrasColor1));
        colorExtras2.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getSettingsConfig().extrasColor2));
        colorTextColor1.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getSettingsConfig().textColor1));

        btnExtrasColor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the working value, so a second pick before Done starts from
                // the first pick rather than the stored color.
                new ColorPickerDialog(context, Color.parseColor(extrasColor1),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                // The swatch shows the pick at once; the field holds it until Done
                                // or until the view is rebuilt.
                                colorExtras1.setBackgroundColor(color);
                                // Masking off alpha keeps the stored form #RRGGBB, e.g. 0x80FF0000
                                // becomes "#FF0000".
                                extrasColor1 = String.format("#%06X", (0xFFFFFF & color));
                            }
                        }).show();
            }
        });

        btnExtrasColor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(context, Color.parseColor(extrasColor2),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                colorExtras2.setBackgroundColor(color);
                                // Same alpha masking as the first extras color.
                                extrasColor2 = String.format("#%06X", (0xFFFFFF & color));
                            }
                        }).show();
            }
        });

        btnTextColor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(context, Color.parseColor(textColor1),
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                colorTextColor1.setBackgroundColor(color);
                                textColor1 = String.format("#%06X", (0xFFFFFF & color));
                            }
                        }).show();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message codes: 0 done, 1 error with the stack trace string in obj, 2 progress
                // text appended after please_wait.
                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        // Any other what value is ignored.
                        switch (msg.what)
                        {
                            case 0:
                                progressDialog.dismiss();
                                break;

                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                // For case 1, msg.obj is the stack trace text built on the worker,
                                // so the whole trace is shown after the error label.
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            // OK only closes the alert; the fragment stays open
                                            // because the failed run never reached popBackStack.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;

                            case 2:
                                // msg.obj is appended right after the please_wait text with no
                                // separator added here.
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;

                        }
                    }
                };

                // Created before the thread starts because all three message cases use
                // progressDialog.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);

                // The write runs off the main thread so the progress dialog can show; its outcome
                // reaches the UI only through handler messages.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The shared settings change only here, on the worker thread. They
                            // must be set before writeSettingsColorValues reads them from
                            // fileManager.
                            ThemeStorage.fileManager.getSettingsConfig().extrasColor1 = extrasColor1;
                            ThemeStorage.fileManager.getSettingsConfig().extrasColor2 = extrasColor2;
                            ThemeStorage.fileManager.getSettingsConfig().textColor1 = textColor1;
                            ThemeXmlWriter.writeSettingsColorValues(ThemeStorage.fileManager, expansionFile);
                            // Temp files are cleared only after the write succeeds; if an
                            // exception is thrown they are left in place.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            // Message 0 is posted before the pop, so the handler dismisses the
                            // progress dialog on success.
                            handler.sendEmptyMessage(0);
                            getFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();

                            // A failure in the copy, the write or the cleanup becomes message 1
                            // with the full stack trace text.
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));

                        }
                    }
                }).start();
            }
        });

        // Pops with no write, no worker thread and no progress dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return linearLayout;
    }
}
