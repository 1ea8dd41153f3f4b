/*
 * Lets the user pick a dialpad digit icon set and a tint color, then saves both to the theme.
 * onCreateView opens the expansion zip, lists the icon sets in one of its folders and gives them
 * to IconSpinnerAdapter. The adapter draws a stock row first, then one row per set with three
 * tinted digit previews. The color picker updates selectedColor and the adapter's tint together,
 * so the previews follow each pick. Done passes the color and the file name for the spinner
 * position to ThemeStorage.fileManager on a worker thread, which reports progress, success or
 * failure through a QueuedHandler to a progress dialog.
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

public class DialpadFragment extends Fragment {
    /**
     * Stays null if opening the zip throws IOException; the adapter reads every preview image from
     * it.
     */
    ZipResourceFile expansionFile = null;
    ProgressDialog progressDialog;
    /**
     * A new handler is assigned on each Done click; the worker thread reads this field, so it is
     * set before the thread starts.
     */
    private QueuedHandler handler = null;
    /**
     * The same list is given to the adapter and read again by getFileName, so spinner positions
     * mean the same entry in both places.
     */
    List<ZipResourceFile.ZipEntryRO> entries;

    /**
     * Holds the color as "#RRGGBB" text; it starts at the saved dialpad color, the picker
     * overwrites it and Done saves it.
     */
    String selectedColor;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootview = (LinearLayout) inflater.inflate(
                R.layout.fragment_contacts_dialpad, container, false);

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_dialpad_buttons));

        context = getContext();

        // An IOException is only logged; the screen still opens with expansionFile null.
        try {
            expansionFile = APKExpansionSupport
                    .getAPKExpansionZipFile(context,
                            ExpansionApplication.mainVersion,
                            ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The icon sets are the entries under this folder of the expansion file. Each row previews
        // three digits of its set. Without the expansion file only the stock row is left.
        entries = expansionFile == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : expansionFile.getEntriesAt("com.android.contacts/dialpad");
        // The suffixes name the three digits previewed per row. The first tint is the saved
        // dialpad color parsed to an int, so that string must be one Color.parseColor accepts, or
        // this line throws IllegalArgumentException.
        final IconSpinnerAdapter adapter = new IconSpinnerAdapter(context, "com.android.contacts", "dialpad", entries, new String[]{"dial_num_1.png", "dial_num_5.png", "dial_num_7.png"}, Color.parseColor(ThemeStorage.fileManager.getDialpadColor()));
        final Spinner spinner = (Spinner) rootview.findViewById(R.id.iconSpinner);
        final View normalColorView = rootview.findViewById(R.id.normalColorView);
        Button normalColorButton = (Button) rootview.findViewById(R.id.normalColorButton);
        Button cancelButton = (Button) rootview.findViewById(R.id.cancelButton);
        Button doneButton = (Button) rootview.findViewById(R.id.doneButton);

        selectedColor = ThemeStorage.fileManager.getDialpadColor();
        normalColorView.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getDialpadColor()));

        spinner.setAdapter(adapter);
        // Maps the saved name to a spinner position. "stock" gives 0, a matching entry name
        // gives its index plus one, and anything else gives -1.
        spinner.setSelection(adapter.getPosition(ThemeStorage.fileManager.getDialpadStyle()));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaves without saving; the picked color and spinner choice are dropped.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Message codes: 0 closes the progress dialog, 1 closes it and shows an alert with
                // the stack trace text in msg.obj, 2 appends msg.obj to the please-wait text.
                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                dialog.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                });
                                AlertDialog alertDialog = dialog.create();
                                alertDialog.show();
                                break;
                            case 2:
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };
                // Shown before the thread starts, so the handler's dismiss and setMessage calls
                // find progressDialog assigned.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The first update shows the saving text before setDialpad runs.
                            Message msg = handler.obtainMessage(2,
                                    context.getString(R.string.saving_data));
                            handler.sendMessage(msg);
                            // The spinner position is read when this thread runs; getFileName
                            // turns 0 into "stock" and position n into the name of entry n - 1.
                            ThemeStorage.fileManager.setDialpad(selectedColor, adapter
                                    .getFileName(spinner
                                            .getSelectedItemPosition()));
                            // Runs only after setDialpad returns; an exception from either step
                            // skips message 0 and sends 1 with the stack trace instead.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            handler.sendEmptyMessage(0);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Message msg = handler.obtainMessage(1,
                                    FileUtils.stackTraceToString(e));
                            handler.sendMessage(msg);
                        }
                    }
                }).start();
                // The screen is popped as soon as the thread starts, not when the save ends; the
                // dialogs use the stored context.
                getFragmentManager().popBackStack();
            }
        });

        normalColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker opens at the saved dialpad color, not at a color picked earlier on
                // this screen.
                int savedColor = Color.parseColor(ThemeStorage.fileManager.getDialpadColor());
                new ColorPickerDialog(getContext(), savedColor,
                        new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                // Alpha is dropped from the saved text: a pick of 0x80FF8000
                                // becomes "#FF8000". The swatch and the adapter still get the full
                                // int.
                                selectedColor = String.format("#%06X", 0xFFFFFF & color);
                                normalColorView.setBackgroundColor(color);
                                adapter.setColor(color);
                            }
                        }).show();
            }
        });

        return rootview;
    }

    /**
     * Position 0 is the stock row and position n (n ≥ 1) is entry n - 1, so the row count is one
     * more than the entry count.
     */
    class IconSpinnerAdapter extends BaseAdapter {
        private Context context;
        private String[] suffixes;
        private int color;
        private List<ZipResourceFile.ZipEntryRO> entries;

        IconSpinnerAdapter(Context context, String packageName, String folderName,
                           List<ZipResourceFile.ZipEntryRO> entries,
                           String[] suffixes, int color) {
            super();
            this.context = context;
            this.color = color;
            this.suffixes = suffixes;
            this.entries = entries;
        }

        /**
         * "stock" is matched ignoring case, but entry names must match mFileName exactly; if names
         * repeat, the first in list order wins.
         */
        int getPosition(String selectedItem) {
            if (selectedItem.equalsIgnoreCase("stock")) {
                return 0;
            } else {
                for (int x = 0; x < entries.size(); x++) {
                    if (selectedItem.equals(entries.get(x).mFileName)) {
                        return x + 1;
                    }
                }
                return -1;
            }
        }

        /**
         * notifyDataSetChanged redraws the rows, so every visible preview is tinted again with the
         * new color.
         */
        void setColor(int color) {
            this.color = color;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With no entries this is 1, the stock row alone.
            return entries.size() + 1;
        }

        @Override
        public ZipResourceFile.ZipEntryRO getItem(int position) {
            // Position 0, or anything lower, has no entry, so it gives null.
            if (position < 1) {
                return null;
            } else {
                return entries.get(position - 1);
            }

        }

        /**
         * Reads the fragment's entries field, the same list this adapter was built with.
         */
        public String getFileName(int position) {
            if (position == 0) {
                return "stock";
            } else {
                return DialpadFragment.this.entries.get(position - 1).mFileName;
            }

        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // There are two view kinds: the stock row is a plain TextView, and preview rows are
            // inflated from icons_spinner_3item. A recycled view is reused only if it is the kind
            // this position needs; otherwise a new one is built.
            if (position == 0) {
                TextView tv;
                if (convertView instanceof TextView) {
                    tv = (TextView) convertView;
                } else {
                    tv = null;
                }
                if (tv == null) {
                    // The row is 50dp tall converted to pixels; at a display density of 2.0 that
                    // is 100 px.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 50, context
                                            .getResources().getDisplayMetrics()));
                    tv = new TextView(context);
                    tv.setGravity(Gravity.CENTER);
                    tv.setLayoutParams(params);
                }
                tv.setText(R.string.stock);
                v = tv;
            } else {
                LayoutInflater inf = LayoutInflater.from(context);
                if (convertView == null) {
                    v = inf.inflate(R.layout.icons_spinner_3item, parent, false);
                } else if (convertView instanceof TextView) {
                    v = inf.inflate(R.layout.icons_spinner_3item, parent, false);
                } else {
                    v = convertView;
                }

                ImageView imageView1 = (ImageView) v
                        .findViewById(R.id.imageView1);
                ImageView imageView2 = (ImageView) v
                        .findViewById(R.id.imageView2);
                ImageView imageView3 = (ImageView) v
                        .findViewById(R.id.imageView3);

                // A zero multiplier paints every pixel in the chosen color
                try {
                    // LightingColorFilter leaves alpha untouched, so the digit keeps its shape and
                    // transparency in the new color.
                    LightingColorFilter filter = new LightingColorFilter(Color.BLACK, color);
                    // The entry name is joined to the suffix with nothing added between them. Each
                    // of the three blocks opens its own stream and builds its own filter.
                    String fullFileName = entries.get(position - 1).mFileName + suffixes[0];
                    // If the stream or the decoded drawable is null, setColorFilter throws
                    // NullPointerException and the catch clears only this image view, so one
                    // missing digit does not blank the other two.
                    Drawable im = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, fullFileName), null);
                    im.setColorFilter(filter);
                    // The tinted drawable goes to Glide as the placeholder of the request into
                    // imageView2. dial_num_1 ends up in imageView2, dial_num_5 in imageView3 and
                    // dial_num_7 in imageView1.
                    Glide.with(context).load("").placeholder(im).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView2);
                } catch (Exception e) {
                    imageView2.setImageDrawable(null);
                }
                try {
                    LightingColorFilter filter = new LightingColorFilter(Color.BLACK, color);
                    String fullFileName = entries.get(position - 1).mFileName + suffixes[1];
                    Drawable im = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, fullFileName), null);
                    im.setColorFilter(filter);
                    Glide.with(context).load("").placeholder(im).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView3);
                } catch (Exception e) {
                    imageView3.setImageDrawable(null);
                }
                try {
                    LightingColorFilter filter = new LightingColorFilter(Color.BLACK, color);
                    String fullFileName = entries.get(position - 1).mFileName + suffixes[2];
                    Drawable im = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, fullFileName), null);
                    im.setColorFilter(filter);
                    Glide.with(context).load("").placeholder(im).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView1);
                } catch (Exception e) {
                    imageView1.setImageDrawable(null);
                }
            }
            return v;
        }
    }
}
