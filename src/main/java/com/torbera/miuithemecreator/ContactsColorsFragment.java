/*
 * Screen for five dialer and contacts colors. onCreateView opens the expansion zip, copies the
 * stored strings into fields, paints each swatch and wires one picker per button; a picker changes
 * only its swatch and its field. On Done, the UI thread creates a QueuedHandler and a progress
 * dialog. A worker thread then commits the fields, marks the config customized, writes the dialer
 * files, clears the temp folder and pops the screen. It reports to the UI only through the handler
 * codes.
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
 * Edits five color strings held in fileManager.getContactsConfig(). Changes stay in these
 * fields until Done copies them back and rewrites the dialer theme files.
 */
public class ContactsColorsFragment extends Fragment {
    /**
     * Working colors, each a string Color.parseColor accepts: the stored value until a pick
     * replaces it with an uppercase #RRGGBB string. The picker listeners and the Done worker
     * thread both read them.
     */
    String dialerTitleBgColor,twelveKeyDigitsBgColor,dialerBottomBarBgColor,missedCallTextColor,otherTextColor;
    /**
     * Opened once per view creation and kept so the Done worker can pass it to the writer.
     */
    ZipResourceFile expansionFile = null;
    /**
     * Replaced on every Done click; that click's worker thread posts its result through it.
     */
    private QueuedHandler messageHandler = null;
    /**
     * Shown in Done before the worker starts; handler codes 0 and 1 dismiss it.
     */
    ProgressDialog progressDialog;

    /**
     * Rebuilds the screen from the shared config each time the view is created, so picks made in
     * an earlier view are replaced by the stored values.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_notification_text_color));
        // Every view id looked up below must exist in this layout.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_contacts_color, container, false);
        // Captured once for the pickers, the dialogs and the worker thread.
        final Context context = getContext();

        try {
            // expansionFile stays null if opening fails. It is passed as-is to
            // writeDialerThemeFiles.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionApplication.mainVersion, ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each color pairs a button that opens its picker with an EditText used as a swatch; this
        // code sets the swatch's background and never reads its text.
        Button dialerTitleBgButton = (Button) layout.findViewById(R.id.btn_dialer_title_bg);
        final EditText dialerTitleBgEditText = (EditText) layout.findViewById(R.id.color_dialer_title_bg);

        Button twelveKeyDigitsBgButton = (Button) layout.findViewById(R.id.btn_twelve_key_digits_bg);
        final EditText twelveKeyDigitsBgEditText = (EditText) layout.findViewById(R.id.color_twelve_key_digits_bg);

        Button dialerBottomBarBgButton = (Button) layout.findViewById(R.id.btn_dialer_bottom_bar_bg);
        final EditText dialerBottomBarBgEditText = (EditText) layout.findViewById(R.id.color_dialer_bottom_bar_bg);

        Button missedCallTextButton = (Button) layout.findViewById(R.id.btn_missed_call_text);
        final EditText missedCallTextEditText = (EditText) layout.findViewById(R.id.color_missed_call_text);

        Button otherTextButton = (Button) layout.findViewById(R.id.btn_other_text);
        final EditText otherTextEditText = (EditText) layout.findViewById(R.id.color_other_text);

        Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
        Button doneButton = (Button) layout.findViewById(R.id.doneButton);

        // These are working copies. The shared object is written only in Done, so Cancel discards
        // every pick.
        dialerTitleBgColor = ThemeStorage.fileManager.getContactsConfig().dialerTitleBgColor;
        twelveKeyDigitsBgColor = ThemeStorage.fileManager.getContactsConfig().twelveKeyDigitsBgColor;
        dialerBottomBarBgColor = ThemeStorage.fileManager.getContactsConfig().dialerBottomBarBgColor;
        missedCallTextColor = ThemeStorage.fileManager.getContactsConfig().missedCallTextColor;
        otherTextColor = ThemeStorage.fileManager.getContactsConfig().otherTextColor;
        
        // Color.parseColor throws IllegalArgumentException on a malformed string. A stored value
        // that fails to parse stops this screen from opening.
        twelveKeyDigitsBgEditText.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getContactsConfig().twelveKeyDigitsBgColor));
        dialerTitleBgEditText.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getContactsConfig().dialerTitleBgColor));
        dialerBottomBarBgEditText.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getContactsConfig().dialerBottomBarBgColor));
        missedCallTextEditText.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getContactsConfig().missedCallTextColor));
        otherTextEditText.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getContactsConfig().otherTextColor));

        dialerTitleBgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker starts from the current working value, so later picks build on
                // earlier ones in the same visit.
                new ColorPickerDialog(context, Color.parseColor(dialerTitleBgColor), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // The swatch gets the picked int as it is, alpha included.
                        dialerTitleBgEditText.setBackgroundColor(color);
                        // Alpha is dropped. 0x80FF6C00 becomes "#FF6C00", which parses back as
                        // opaque 0xFFFF6C00, and a stored "#ff000000" becomes "#000000" once
                        // picked.
                        dialerTitleBgColor = String.format("#%06X", (0xFFFFFF & color));
                    }
                }).show();
            }
        });

        // Same steps as the title bar button, for the twelve-key digits background.
        twelveKeyDigitsBgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ColorPickerDialog(context, Color.parseColor(twelveKeyDigitsBgColor), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        twelveKeyDigitsBgEditText.setBackgroundColor(color);
                        // Example: picking 0xFF00FF00 stores "#00FF00".
                        twelveKeyDigitsBgColor = String.format("#%06X", (0xFFFFFF & color));
                    }
                }).show();
            }
        });

        // Same steps for the bottom bar background.
        dialerBottomBarBgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ColorPickerDialog(context, Color.parseColor(dialerBottomBarBgColor), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        dialerBottomBarBgEditText.setBackgroundColor(color);
                        dialerBottomBarBgColor = String.format("#%06X", (0xFFFFFF & color));
                    }
                }).show();
            }
        });

        // Same steps for the missed call text color.
        missedCallTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ColorPickerDialog(context, Color.parseColor(missedCallTextColor), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        missedCallTextEditText.setBackgroundColor(color);
                        missedCallTextColor = String.format("#%06X", (0xFFFFFF & color));
                    }
                }).show();
            }
        });

        // Same steps for the other text color.
        otherTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ColorPickerDialog(context, Color.parseColor(otherTextColor), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        otherTextEditText.setBackgroundColor(color);
                        otherTextColor = String.format("#%06X", (0xFFFFFF & color));
                    }
                }).show();
            }
        });


        // Each click builds a fresh handler and progress dialog and starts its own worker thread.
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same codes as the other editors: 0 dismisses the dialog, 1 shows msg.obj as an
                // error, and 2 appends msg.obj to the progress text.
                messageHandler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                // Code 0 only closes the dialog; the worker pops the screen
                                // itself.
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                // Because the dialog cannot be cancelled, only the OK button
                                // closes it, and its empty listener does nothing more.
                                alert.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                });
                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();
                                break;
                            case 2:
                                // msg.obj is appended directly after the please_wait text, with no
                                // separator.
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };

                // The last argument, true, makes the dialog indeterminate. It is assigned before
                // the worker starts, so codes 0 and 1 always find a dialog.
                progressDialog = ProgressDialog.show(context,
                        context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);

                // Writing the theme files runs off the UI thread. Progress and errors reach the UI
                // only through messageHandler.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The values must be copied before writeDialerThemeFiles runs, because
                            // the writer receives fileManager and not these fields.
                            ThemeStorage.fileManager.getContactsConfig().dialerTitleBgColor=dialerTitleBgColor;
                            ThemeStorage.fileManager.getContactsConfig().twelveKeyDigitsBgColor=twelveKeyDigitsBgColor;
                            ThemeStorage.fileManager.getContactsConfig().dialerBottomBarBgColor=dialerBottomBarBgColor;
                            ThemeStorage.fileManager.getContactsConfig().missedCallTextColor=missedCallTextColor;
                            ThemeStorage.fileManager.getContactsConfig().otherTextColor=otherTextColor;
                            // This is set on every Done, even when no color was changed.
                            ThemeStorage.fileManager.getContactsConfig().customized=true;
                            // Receives expansionFile as it is, including null when opening failed;
                            // any exception it throws skips the clear, code 0 and the pop.
                            ThemeXmlWriter.writeDialerThemeFiles(ThemeStorage.fileManager, expansionFile);
                            // tempDir is cleared only after the theme files are written.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            // The dialog is dismissed before the fragment is popped.
                            messageHandler.sendEmptyMessage(0);
                            // Called from the worker thread after code 0 has been posted.
                            getFragmentManager().popBackStack();
                        } catch (Exception e) {
                            // Any exception from the copy, the write, the clear or the pop ends
                            // here. Its stack trace text becomes msg.obj for code 1, shown after
                            // error_happened.
                            e.printStackTrace();
                            // If writing fails, the colors already copied into the shared object
                            // stay set.
                            messageHandler.sendMessage(messageHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });

        // Cancel never touches fileManager, so picked colors are lost.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only pops the back stack; the working fields are dropped with the fragment.
                getFragmentManager().popBackStack();
            }
        });
        // Inflated with attachToRoot false, so the fragment manager attaches the returned layout.
        return layout;
    }

}
