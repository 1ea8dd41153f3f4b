/*
 * Lets the user pick a call button icon set from the APK expansion file, plus a normal and a
 * pressed color, then saves these choices on a background thread. onCreateView opens the expansion
 * zip, lists the icon-set entries and hands them to IconAdapter. The adapter's first row is the
 * stock choice, and each other row shows three tinted previews of one set. The color picker
 * callbacks write hex strings into normalColor and pressedColor. Done shows a progress dialog,
 * saves through ThemeStorage.fileManager on a new thread, and reports progress, completion or an
 * error back through a QueuedHandler.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.colorpicker.ColorPickerDialog;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the contacts call button icon set and its normal and pressed colors. The choices are
 * stored through ThemeStorage.fileManager.setCallButton when Done is pressed.
 */
public class IconSettingsFragment extends Fragment {
    /**
     * Taken from getContext() once the view is created and used for dialogs, strings and the
     * adapter.
     */
    Context context;
    ProgressDialog progressDialog;
    /**
     * Stays null when the expansion zip cannot be opened; the adapter reads its preview images
     * from it.
     */
    ZipResourceFile expansionFile = null;
    /**
     * Hex strings of the form "#RRGGBB" that Done passes to setCallButton; they start from the
     * stored values and are replaced by the color pickers.
     */
    String normalColor, pressedColor;
    /**
     * Icon-set folder entries; spinner position p maps to entries.get(p - 1), because position 0
     * is the stock row.
     */
    List<ZipResourceFile.ZipEntryRO> entries;
    /**
     * Created anew on each Done press; the worker thread posts code 0 when finished, 1 with a
     * stack trace in obj, and 2 with progress text in obj.
     */
    private QueuedHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_contacts_call_button, container, false);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_call_button));
        context = getContext();
        // An IOException is only printed, which leaves expansionFile null so the entry list below
        // falls back to empty.
        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context,
                    ExpansionApplication.mainVersion,
                    ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each entry under this folder is one icon set. Its mFileName is used as a path prefix
        // that the three file names below are appended to. Without the expansion file only the
        // stock row is left.
        entries = expansionFile == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : expansionFile.getEntriesAt("com.android.contacts/call button");
        // The three names are appended to each set's prefix to load its previews; the initial tint
        // is the stored normal color.
        final IconAdapter adapter = new IconAdapter(context, "com.android.contacts", "call button", entries, new String[]{"dialer_btn_call_normal.png", "btn_call_sim1_press.9.png", "btn_call_sim2_normal.9.png"}, Color.parseColor(ThemeStorage.fileManager.getCallButtonNormalColor()));
        final Spinner iconSpinner = (Spinner) view.findViewById(R.id.iconSpinner);
        final View normalColorView = (View) view.findViewById(R.id.normalColorView);
        Button normalColorButton = (Button) view.findViewById(R.id.normalColorButton);
        final View pressedColorView = (View) view.findViewById(R.id.pressedColorView);
        Button pressedColorButton = (Button) view.findViewById(R.id.pressedColorButton);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        Button doneButton = (Button) view.findViewById(R.id.doneButton);
        normalColor = ThemeStorage.fileManager.getCallButtonNormalColor();
        pressedColor = ThemeStorage.fileManager.getCallButtonPressedColor();
        normalColorView.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getCallButtonNormalColor()));
        pressedColorView.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getCallButtonPressedColor()));
        iconSpinner.setAdapter(adapter);
        // Selects the stored style: "stock" gives row 0, and a matching entry name gives its index
        // plus one.
        iconSpinner.setSelection(adapter.getPositionOf(ThemeStorage.fileManager.getCallButtonStyle()));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        // Code 0 closes the progress dialog; 1 closes it and shows msg.obj in a
                        // dialog whose OK button only dismisses it; 2 appends msg.obj to the wait
                        // text.
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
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
                // Indeterminate dialog that stays up until the handler receives code 0 or 1.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Saving runs off the UI thread, so every change to the dialogs goes
                            // through the handler.
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // The icon name is "stock" for row 0 and otherwise the chosen entry's
                            // mFileName; for example, row 2 with entries [A, B] saves B's name.
                            ThemeStorage.fileManager.setCallButton(normalColor, pressedColor, adapter.getFileName(iconSpinner.getSelectedItemPosition()));
                            // The temp directory is emptied only after setCallButton returns; if
                            // either step throws, code 1 carries the stack trace text instead of
                            // code 0 being sent.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            handler.sendEmptyMessage(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(ex)));
                        }
                    }
                }).start();
                // The fragment is popped right after the thread starts, without waiting for the
                // save to finish.
                getFragmentManager().popBackStack();
            }
        });
        normalColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the stored normal color; a pick updates the field, the
                // swatch and the preview tint.
                new ColorPickerDialog(getContext(), Color.parseColor(ThemeStorage.fileManager.getCallButtonNormalColor()), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // Drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
                        normalColor = String.format("#%06X", 0xFFFFFF & color);
                        normalColorView.setBackgroundColor(color);
                        adapter.setColor(color);
                    }
                }).show();
            }
        });
        pressedColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pressed color changes only its field and swatch, because the previews are
                // tinted with the normal color.
                new ColorPickerDialog(getContext(), Color.parseColor(ThemeStorage.fileManager.getCallButtonPressedColor()), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        pressedColor = String.format("#%06X", 0xFFFFFF & color);
                        pressedColorView.setBackgroundColor(color);
                    }
                }).show();
            }
        });
        return view;
    }

    /**
     * Spinner adapter with one extra leading row: row 0 is a plain stock label, and row p from 1
     * up shows the three previews of entries.get(p - 1), all tinted with color.
     */
    class IconAdapter extends BaseAdapter {

        private Context context;
        private List<ZipResourceFile.ZipEntryRO> entries;
        private String[] fileNames;
        private int color;

        IconAdapter(Context context, String packageName, String folderName, List<ZipResourceFile.ZipEntryRO> entries, String[] fileNames, int color) {
            this.context = context;
            this.color = color;
            this.fileNames = fileNames;
            this.entries = entries;
        }

        /**
         * Returns 0 for "stock", i + 1 when entry i matches, and -1 when nothing matches.
         */
        int getPositionOf(String name) {
            // The stock name is matched case-insensitively, but entry names are matched
            // case-sensitively.
            if (name.equalsIgnoreCase("stock"))
                return 0;
            for (int i = 0; i < entries.size(); i++)
                if (name.equals(entries.get(i).mFileName))
                    return i + 1;
            return -1;
        }

        /**
         * Replaces the preview tint and makes the spinner redraw its rows with it.
         */
        void setColor(int color) {
            this.color = color;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One more than the number of entries to make room for the stock row, so an empty list
            // still yields 1.
            return entries.size() + 1;
        }

        @Override
        public ZipResourceFile.ZipEntryRO getItem(int i) {
            // Row 0 is the stock choice and has no zip entry.
            if (i < 1)
                return null;
            return entries.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports the same id, 0.
            return 0;
        }

        public String getFileName(int i) {
            if (i == 0)
                return "stock";
            // Reads the fragment's entries field, which is the same list passed to the
            // constructor.
            return IconSettingsFragment.this.entries.get(i - 1).mFileName;
        }

        @Override
        public View getView(final int i, View view, ViewGroup parent) {
            if (i == 0) {
                final TextView result;
                // A recycled view may be the three-image layout from another row; such views are
                // dropped so row 0 always gets a TextView.
                if (!(view instanceof TextView))
                    view = null;
                if (view == null) {
                    // A fixed height of 50dp converted to pixels, for example 100 px at density
                    // 2.0.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    result = new TextView(context);
                    result.setGravity(Gravity.CENTER);
                    result.setLayoutParams(params);
                } else
                    result = (TextView) view;
                result.setText(R.string.stock);
                return result;
            }
            LayoutInflater mInflater = LayoutInflater.from(context);
            // A null or TextView convertView cannot supply the three ImageViews, so the layout is
            // inflated again; any other recycled view is reused.
            if (view == null)
                view = mInflater.inflate(R.layout.icons_spinner_3item, parent, false);
            else if (view instanceof TextView)
                view = mInflater.inflate(R.layout.icons_spinner_3item, parent, false);
            ImageView imageView1 = (ImageView) view.findViewById(R.id.imageView1);
            ImageView imageView2 = (ImageView) view.findViewById(R.id.imageView2);
            ImageView imageView3 = (ImageView) view.findViewById(R.id.imageView3);
            try {
                // Multiplying by black zeroes each RGB channel and adding color then sets it, so
                // every pixel takes the tint while alpha keeps the icon's shape; a tint of
                // 0xFF00FF00 makes the icon solid green.
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, color);
                // The path is the set's prefix followed by the first file name; this image goes
                // into imageView2.
                String path = entries.get(i - 1).mFileName + fileNames[0];
                Drawable img = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, path), null);
                img.setColorFilter(filter);
                // The tinted drawable is shown as the Glide placeholder for an empty load request.
                Glide.with(context).load("").placeholder(img).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView2);
            } catch (Exception ex) {
                // Any failure, such as a file the set lacks, clears only this image; the other two
                // previews still make their own attempts.
                imageView2.setImageDrawable(null);
            }
            try {
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, color);
                // The second file name fills imageView3.
                String path = entries.get(i - 1).mFileName + fileNames[1];
                Drawable img = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, path), null);
                img.setColorFilter(filter);
                Glide.with(context).load("").placeholder(img).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView3);
            } catch (Exception ex) {
                imageView3.setImageDrawable(null);
            }
            try {
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, color);
                // The third file name fills the first slot, imageView1.
                String path = entries.get(i - 1).mFileName + fileNames[2];
                Drawable img = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, path), null);
                img.setColorFilter(filter);
                Glide.with(context).load("").placeholder(img).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView1);
            } catch (Exception ex) {
                imageView1.setImageDrawable(null);
            }
            return view;
        }
    }
}
