/*
 * Lets the user choose the theme's font, either one bundled in the expansion archive's fonts
 * folder or a font file picked from storage, and writes that choice into the theme. On view
 * creation it opens the expansion archive, loads one preview typeface per bundled entry, fills the
 * spinner through FontAdapter and restores the radio buttons from ThemeStorage.fileManager.
 * Pressing done starts a worker thread that stores the settings, writes the chosen font under
 * every name in fontFileNames inside the theme's fonts folder, updates theme.xml and reports back
 * through a QueuedHandler that updates or closes the progress dialog. Spinner position 0 stands
 * for the default font, so position p maps to archive entry p - 1.
 */
package com.torbera.miuithemecreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FontFragment extends Fragment {
    Context context;
    /**
     * Opened in onCreateView and read again by the done worker, which extracts fonts from it, so
     * deploying a bundled or default font depends on this archive having opened.
     */
    ZipResourceFile expansionZip = null;

    /**
     * Entries found under the archive's fonts folder; index k here is spinner position k + 1 and
     * also index k of fontTypefaces.
     */
    List<ZipResourceFile.ZipEntryRO> fontEntries;
    /**
     * Preview typefaces kept parallel to fontEntries; a slot stays null when loading that entry
     * throws.
     */
    static Typeface[] fontTypefaces;
    EditText customFontEditText;
    /**
     * Relative path used only to compute the boolean passed when the adapter is built.
     */
    File fontsDir = new File("system/fonts");
    FontAdapter adapter = null;
    /**
     * Every one of these names in the theme's fonts folder gets a copy of the same chosen font, so
     * all of them render with it.
     */
    String fontFileNames[] = new String[]{
            "DroidSansChinese.ttf", "Roboto-Bold.ttf", "Arial.ttf", "DroidSans-Bold.ttf",
            "Roboto-Regular.ttf", "Roboto-Italic.ttf", "Roboto-HeavyItalic.ttf",
            "Roboto-Heavy.ttf", "Roboto-ExtraBoldItalic.ttf", "Roboto-ExtraBold.ttf",
            "Roboto-BoldItalic.ttf"};

    /**
     * Created anew on each done press; the worker thread posts its progress and results to it.
     */
    private QueuedHandler handler = null;
    /**
     * Shown just before the worker starts and dismissed by handler messages 0, 1 and 3.
     */
    ProgressDialog progressDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //0: font file picked
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Request code 0 comes from the picker started by customFontButton; the picked URI
            // becomes a file path in the text field, which the done worker reads later.
            Uri pickedFileUri = data.getData();
            customFontEditText.setText(com.nononsenseapps.filepicker.Utils.getFileForUri(pickedFileUri).getPath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored in a field because the handler and the worker thread use it for strings and
        // dialogs.
        context = this.getContext();

        ((MainActivity) getActivity()).setToolbarTitle(context.getString(R.string.edit_font));

        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_font, container, false);

        final RadioButton builtInFontRadio = (RadioButton) linearLayout.findViewById(R.id.builtInFontRadio);
        final Spinner builtInFontSpinner = (Spinner) linearLayout.findViewById(R.id.builtInFontSpinner);

        final RadioButton customFontRadio = (RadioButton) linearLayout.findViewById(R.id.customFontRadio);
        customFontEditText = (EditText) linearLayout.findViewById(R.id.customFontEditText);
        final Button customFontButton = (Button) linearLayout.findViewById(R.id.customFontButton);

        final Button cancel = (Button) linearLayout.findViewById(R.id.cancelButton);
        final Button done = (Button) linearLayout.findViewById(R.id.doneButton);

        //open expansion zip
        try {
            // The main and patch version numbers pick which expansion archive is opened; an
            // IOException leaves expansionZip null.
            expansionZip = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionApplication.mainVersion, ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without the expansion file there are no bundled fonts to list.
        fontEntries = expansionZip == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : expansionZip.getEntriesAt("fonts");
        // Sized to the entry count so index k matches fontEntries index k.
        fontTypefaces = new Typeface[fontEntries.size()];
        for (int i = 0; i < fontEntries.size(); i++) {
            try {
                // Any failure is swallowed, so one unreadable font leaves only its own preview
                // slot empty instead of stopping the screen.
                fontTypefaces[i] = FileUtils.loadTypeface(expansionZip.getInputStream(fontEntries.get(i).mFileName));
            } catch (Exception e) {
                //Nothing
            }
        }

        // The flag is true only when the directory exists, is a directory and lists at least one
        // file.
        adapter = new FontAdapter(context, fontsDir.exists() && fontsDir.isDirectory() && fontsDir.list().length > 0);
        builtInFontSpinner.setAdapter(adapter);

        // Checking the built-in radio enables the spinner and disables the custom path field and
        // browse button; unchecking it does the reverse. It is registered before the initial
        // setChecked calls below, so a state change made there also updates these controls.
        builtInFontRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                builtInFontSpinner.setEnabled(isChecked);
                customFontEditText.setEnabled(!isChecked);
                customFontButton.setEnabled(!isChecked);
            }
        });

        //Set OnClick listener for custom font button
        customFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras ask the picker for a single file, with no folder creation, in mode 0,
                // starting at the external storage root; the result returns in onActivityResult
                // with request code 0.
                Intent i = new Intent(getActivity(), FilePickers.fontFilePickerActivity.class);
                i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                i.putExtra("nononsense.intent.MODE", 0);
                i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());

                startActivityForResult(i, 0);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without touching the stored font settings.
                getFragmentManager().popBackStack();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Create the handler
                handler = new QueuedHandler() {

                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0: //Complete
                                progressDialog.dismiss();
                                break;
                            case 1: //Error
                                progressDialog.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)

                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                //NOP
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            case 2: //Update Text
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                            case 3: //Bad custom font
                                progressDialog.dismiss();

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setMessage(context.getString(R.string.not_valid_font))

                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                //NOP
                                            }
                                        });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                                break;
                        }
                    }
                };

                // Shown on the UI thread before the worker starts, so the worker's first progress
                // message always has a dialog to update.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
                // File copying and theme.xml writing run here, off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //write data to actual objects
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));

                            // The radio state chooses between deploying an archive font and
                            // copying the user's file.
                            if (builtInFontRadio.isChecked()) {
                                //Builtin font is selected
                                ThemeStorage.fileManager.setBuiltInFont(builtInFontRadio.isChecked());
                                ThemeStorage.fileManager.setSelectedFont(builtInFontSpinner.getSelectedItemPosition());
                                ThemeStorage.fileManager.setCustomFontPath("");

                                // Position 0 yields null, which means the default font; position p
                                // > 0 yields fontEntries[p - 1]. Example: choosing the third row,
                                // position 2, deploys the second archive entry.
                                ZipResourceFile.ZipEntryRO entry = adapter.getItem(ThemeStorage.fileManager.getSelectedFont());

                                //Deploy font to its location
                                if (entry == null) {
                                    //Default Font
                                    for (String fontFileName : fontFileNames) {
                                        // An existing file is deleted first, then the archive's
                                        // default font entry is extracted under this name; with 11
                                        // names the same font is written 11 times.
                                        File fontFile = new File(ThemeStorage.fileManager.getFontsDir(), fontFileName);
                                        if (fontFile.exists()) {
                                            FileUtils.deleteRecursively(fontFile);
                                        }
                                        FileUtils.extractNamedEntry(expansionZip, "default_font.ttf", fontFile);
                                    }
                                } else {
                                    //Other fonts
                                    for (String fontFileName : fontFileNames) {
                                        // Same replace-then-extract step as the default branch,
                                        // but using the chosen archive entry.
                                        File fontFile = new File(ThemeStorage.fileManager.getFontsDir(), fontFileName);
                                        if (fontFile.exists()) {
                                            FileUtils.deleteRecursively(fontFile);
                                        }
                                        FileUtils.extractEntry(expansionZip, entry, fontFile);
                                    }
                                }

                                //update theme.xml
                                ThemeXmlWriter.updateFontSettings(ThemeStorage.fileManager, ThemeStorage.fileManager.isBuiltInFont(), ThemeStorage.fileManager.getSelectedFont(), ThemeStorage.fileManager.getCustomFontPath());

                                // Leaves the screen once the font files and theme.xml are written.
                                getFragmentManager().popBackStack();
                            } else {
                                //Custom font is selected
                                //Check if custom font is a valid file
                                File customFontFile = new File(customFontEditText.getText().toString());
                                // A path that does not exist sends message 3, and then nothing is
                                // stored or copied.
                                if (customFontFile.exists()) {
                                    //DEPLOY
                                    ThemeStorage.fileManager.setBuiltInFont(builtInFontRadio.isChecked());
                                    // A custom font stores selected font 0 with the absolute
                                    // path as the custom font path. The copy below reads the path
                                    // back through getCustomFontPath().
                                    ThemeStorage.fileManager.setSelectedFont(0);
                                    ThemeStorage.fileManager.setCustomFontPath(customFontFile.getAbsolutePath());

                                    //Deploy font to its location
                                    for (String fontFileName : fontFileNames) {
                                        File fontFile = new File(ThemeStorage.fileManager.getFontsDir(), fontFileName);
                                        if (fontFile.exists()) {
                                            FileUtils.deleteRecursively(fontFile);
                                        }
                                        // Copies the user's file over each target name, replacing
                                        // any existing file first.
                                        FileUtils.copyFile(new File(ThemeStorage.fileManager.getCustomFontPath()), fontFile);
                                    }

                                    //update theme.xml
                                    ThemeXmlWriter.updateFontSettings(ThemeStorage.fileManager, ThemeStorage.fileManager.isBuiltInFont(), ThemeStorage.fileManager.getSelectedFont(), ThemeStorage.fileManager.getCustomFontPath());

                                    getFragmentManager().popBackStack();
                                } else {
                                    //Not a valid font file
                                    handler.sendEmptyMessage(3);
                                }
                            }
                            // Sent after both branches, so it also follows message 3 for a missing
                            // custom file.
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception in saving, extracting or copying reaches here; the
                            // stack trace text becomes message 1 and is shown in an alert.
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });

        //Set Initial values from theme
        builtInFontRadio.setChecked(ThemeStorage.fileManager.isBuiltInFont());
        // The two radios are set to opposite values from the single stored flag.
        customFontRadio.setChecked(!ThemeStorage.fileManager.isBuiltInFont());
        // The spinner position comes from the selected font. The custom path is only filled in
        // when custom font is active.
        if (ThemeStorage.fileManager.isBuiltInFont()) {
            builtInFontSpinner.setSelection(ThemeStorage.fileManager.getSelectedFont());
        } else {
            customFontEditText.setText(ThemeStorage.fileManager.getCustomFontPath());
        }

        return linearLayout;
    }

    /**
     * Spinner adapter with one leading row for the default font followed by one row per archive
     * entry; getItem returns null for the leading row.
     */
    class FontAdapter extends BaseAdapter {

        public FontAdapter(Context context, boolean hasSystemFonts) {
            //Nothing here yet
        }

        @Override
        public int getCount() {
            // One extra row for the default font; with 4 archive entries the spinner shows 5 rows.
            return 1 + fontEntries.size();
        }

        @Override
        public ZipResourceFile.ZipEntryRO getItem(int i) {
            return (i < 1) ? null : fontEntries.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView textView;
            // A new 50dp row is built only when there is no recycled view; otherwise the given
            // view is reused and only its text and typeface change.
            if (view == null) {
                textView = new TextView(viewGroup.getContext());
                // Rows fill the width and are 50dp tall with 20dp text.
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, viewGroup.getContext().getResources().getDisplayMetrics())));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                textView.setGravity(Gravity.CENTER);
            } else {
                textView = (TextView) view;
            }
            // Row 0 is the default item drawn in the platform default typeface.
            if (i == 0) {
                textView.setText(R.string.default_item);
                textView.setTypeface(Typeface.DEFAULT);
            } else {
                // The label is the entry's file name without folder or extension, drawn in that
                // font's own typeface as a preview.
                textView.setText(FileUtils.stripExtension(FileUtils.stripPath(fontEntries.get(i - 1).mFileName)));
                textView.setTypeface(fontTypefaces[i - 1]);
            }
            return textView;
        }
    }
}
