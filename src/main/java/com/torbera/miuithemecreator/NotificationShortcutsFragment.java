/*
 * Shows the notification shade toggle tiles as a grid and lets the user recolor them and change
 * each tile's icon before writing the result back to the theme. onCreateView builds the working
 * array entries from the notification theme's items. The grid adapter, the tile click listener and
 * the two global color buttons all edit that same array. Icons come from the expansion zip opened
 * into zipFile, under "toggle/" plus the tile title. Done stores the array in the theme and
 * regenerates the notification colors on a worker thread, reporting through a QueuedHandler and
 * the shared progressDialog, while the fragment leaves the back stack at once.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.colorpicker.ColorPickerDialog;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;

import java.io.IOException;
import java.util.List;

public class NotificationShortcutsFragment extends Fragment {

    Context context;
    ProgressDialog progressDialog;
    /**
     * Expansion archive that holds the toggle icons. It stays null if opening fails, and both
     * adapters read it.
     */
    ZipResourceFile zipFile = null;
    private QueuedHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        context = this.getContext();
        try {
            zipFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionApplication.mainVersion, ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_shortcuts_panel_icons));

        // Working copy: each theme item is wrapped in a new ThemeEntry, and every edit on this
        // screen goes to these objects. Done stores the array with setItems, while Cancel drops
        // it.
        final ThemeEntry[] entries = new ThemeEntry[ThemeStorage.fileManager.getNotificationTheme().getItems().length];
        for (int i = 0; i < ThemeStorage.fileManager.getNotificationTheme().getItems().length; i++) {
            entries[i] = new ThemeEntry(ThemeStorage.fileManager.getNotificationTheme().getItems()[i]);
        }

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_notification_shortcuts, container, false);
        Button onColorButton    = (Button)   root.findViewById(R.id.onColorButton);
        final Button offColorButton   = (Button)   root.findViewById(R.id.offColorButton);
        GridView grid           = (GridView) root.findViewById(R.id.shortcutsGridView);
        Button cancelButton     = (Button)   root.findViewById(R.id.cancelButton);
        Button doneButton       = (Button)   root.findViewById(R.id.doneButton);

        final ShortcutGridAdapter adapter = new ShortcutGridAdapter(context, entries);
        grid.setAdapter(adapter);

        onColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the accent (on) color of every tile at once, with the picker starting at a
                // fixed blue. The grid is then redrawn, because tiles are tinted with the accent
                // color.
                new ColorPickerDialog(context, 0xFF068ECC, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        for (ThemeEntry entry : entries) {
                            entry.setAccentColor(color);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }).show();
            }
        });
        offColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the primary (off) color of every tile. The grid tiles draw only the accent
                // color, so no tile changes on screen here.
                new ColorPickerDialog(context, 0xFFBCBCBC, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        for (ThemeEntry entry : entries) {
                            entry.setPrimaryColor(color);
                        }
                    }
                }).show();
            }
        });
        // Tapping a tile opens the per-tile editor, which writes back into the same entries array
        // and refreshes this adapter.
        grid.setOnItemClickListener(new ShortcutItemClickListener(this, entries, adapter));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch(msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                    .setCancelable(false)
                                    .setPositiveButton(context.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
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

                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);

                final Thread generateAndSaveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));

                            // save data
                            ThemeStorage.fileManager.getNotificationTheme().setItems(entries);
                            ThemeXmlWriter.updateNotificationColors(ThemeStorage.fileManager);
                            
                            // dismiss progress bar
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                });
                generateAndSaveThread.start();

                // Runs right after start, without waiting for the save. The thread goes on using
                // context and the handler after the fragment has left the back stack.
                getFragmentManager().popBackStack();
            }
        });
        return root;
    }

    /**
     * Grid adapter. getView draws from the working array items, while getCount and getItem read
     * the theme's current item list. The two have the same length because onCreateView built one
     * entry per theme item.
     */
    class ShortcutGridAdapter extends BaseAdapter {

        private Object[] items;
        private Context context;

        ShortcutGridAdapter(Context context, Object[] items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return ThemeStorage.fileManager.getNotificationTheme().getItems().length;
        }

        @Override
        public Object getItem(int i) {
            return ThemeStorage.fileManager.getNotificationTheme().getItems()[i];
        }

        @Override
        public long getItemId(int i) {
            // IDs are not used, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            TextView tv;

            Resources res = context.getResources();
            // A new tile is a fixed 100dp square with 4dp padding and a single bold 11sp title
            // line; a recycled tile keeps these settings and only gets new text and a new icon. At
            // density 2.0, 4dp is 8 px and 100dp is 200 px, and casting to int drops any fraction.
            if (v == null) {
                int dp4  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4  , res.getDisplayMetrics());
                int dp100 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, res.getDisplayMetrics());
                tv = new TextView(context);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setPadding(dp4, dp4, dp4, dp4);
                tv.setMaxLines(1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setBackgroundResource(R.drawable.border);
                tv.setCompoundDrawablePadding(dp4);

                tv.setLayoutParams(new AbsListView.LayoutParams(dp100, dp100));

            } else {
                tv = (TextView) v;
            }

            ThemeEntry entry = (ThemeEntry) items[position];
            tv.setText(entry.getTitle());

            // The icon is 75dp, which is 150 px at density 2.0, inside a 100dp tile. On any
            // failure the tile shows no icon, so a recycled tile drops the one it had.
            try {
                int dp75 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, res.getDisplayMetrics());

                // The stock variant uses the bundled stock drawable, scaled with filtering. Other
                // variants load the named image from the zip, pass it through tintDarkPixels with
                // the accent color, and scale it without filtering.
                if (entry.getVariantName().equals("(Stock)")) {
                    Drawable stockDrawable = ResourcesCompat.getDrawable(res, R.drawable.stock, null);
                    Bitmap stockBitmap = ((BitmapDrawable) stockDrawable).getBitmap();
                    Drawable icon = new BitmapDrawable(context.getResources(),
                            Bitmap.createScaledBitmap(stockBitmap, dp75, dp75, true));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                } else {
                    Drawable icon = new BitmapDrawable(context.getResources(),
                            Bitmap.createScaledBitmap(
                                ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(
                                        zipFile, entry.getVariantName()), entry.getAccentColor()), dp75, dp75, false));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                }
            } catch (Exception e) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            return tv;
        }
    }

    /**
     * Spinner adapter for one tile's icon choice in the edit dialog. item is the dialog's own
     * ThemeEntry, so a color change there shows on the next redraw after notifyDataSetChanged.
     */
    class ToggleIconAdapter extends BaseAdapter {

        private String[] iconNames;
        private ThemeEntry item;
        private String itemKey;
        private Context context;

        ToggleIconAdapter(ThemeEntry item) {
            // Opens its own handle on the expansion zip only to list names. If opening or listing
            // fails, iconNames is empty and the spinner offers only the stock option.
            context = getContext();

            this.item = item;
            this.itemKey = item.getTitle();

            ZipResourceFile expansionFile = null;
            try {
                expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionApplication.mainVersion, ExpansionApplication.patchVersion);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                List<ZipResourceFile.ZipEntryRO> entries = expansionFile.getEntriesAt("toggle/" + itemKey);
                iconNames = new String[entries.size()];
                for (int i = 0; i < entries.size(); i++) {
                    iconNames[i] = entries.get(i).mFileName;
                }
            } catch (Exception e) {
                iconNames = new String[]{};
            }
        }

        // position 0 is the stock entry, the icons follow
        @Override
        public int getCount() {
            return iconNames.length + 1;
        }

        @Override
        public String getItem(int i) {
            if (i == 0) return "(Stock)";
            // Shifted by one for the stock slot. With three icons, positions 1, 2 and 3 return
            // iconNames[0] to [2], and getCount returns 4.
            return iconNames[i - 1];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (position == 0) {
                TextView tv;
                // A recycled view is reused only when it is the TextView built for this stock row;
                // icon rows use an inflated layout instead.
                if (v instanceof TextView) {
                    tv = (TextView) v;
                } else {
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            50,
                            context.getResources().getDisplayMetrics()
                        )
                    );

                    tv = new TextView(context);
                    tv.setGravity(Gravity.CENTER);
                    tv.setLayoutParams(layoutParams);
                }

                if (position == 0) tv.setText(R.string.stock);
                return tv;
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            if (v == null) {
                v = inflater.inflate(R.layout.shortcut2_spinneritem, parent, false);
            } else if (v instanceof TextView) {
                v = inflater.inflate(R.layout.shortcut2_spinneritem, parent, false);
            }

            ImageView iv1 = (ImageView) v.findViewById(R.id.imageView1);
            ImageView iv2 = (ImageView) v.findViewById(R.id.imageView2);

            // Looks the list up again in the fragment's zipFile rather than using iconNames.
            // position - 1 maps the row back to its zip entry, the same mapping getItem uses.
            List<ZipResourceFile.ZipEntryRO> entries = zipFile.getEntriesAt("toggle/" + itemKey);
            try {
                // The same icon is drawn twice, in iv1 with the accent color and in iv2 with the
                // primary color. LightingColorFilter multiplies by black and then adds the color,
                // so each pixel takes the color's RGB and keeps its own alpha; with 0xFF068ECC a
                // pixel becomes R 0x06, G 0x8E, B 0xCC. On any failure the image view is cleared,
                // so a recycled row shows no old icon.
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, item.getAccentColor());
                String name = entries.get(position - 1).mFileName;
                Drawable d = Drawable.createFromStream(FileUtils.tryOpenEntryStream(zipFile, name), null);
                d.setColorFilter(filter);

                Glide.with(context)
                    .load("")
                    .placeholder(d)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(iv1);
            } catch (Exception e) {
                iv1.setImageDrawable(null);
            }

            try {
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, item.getPrimaryColor());
                String name = entries.get(position - 1).mFileName;
                Drawable d = Drawable.createFromStream(FileUtils.tryOpenEntryStream(zipFile, name), null);
                d.setColorFilter(filter);

                Glide.with(context)
                    .load("")
                    .placeholder(d)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(iv2);
            } catch (Exception e) {
                iv2.setImageDrawable(null);
            }

            return v;
        }

        /**
         * Inverse of getItem: "(Stock)" gives 0, a listed name gives its index plus one
         * (iconNames[2] gives 3), and a name not in the list gives -1.
         */
        int indexOfIcon(String name) {
            if (name.equals("(Stock)")) return 0;
            for (int i = 0; i < iconNames.length; i++) {
                if (name.equals(iconNames[i])) return i + 1;
            }
            return -1;
        }
    }


}
