/*
 * Builds the screen where the user picks an icon style and a normal and a pressed color for the
 * contacts extra icons, then saves that choice through ThemeStorage.fileManager. The expansion zip
 * is opened once, and its entries under the contacts extra folder feed IconSpinnerAdapter, which
 * shows a stock row followed by one row of five tinted preview icons per entry. The color buttons
 * open pickers that store hex strings in fields and update swatches, and the normal color also
 * retints the previews. Done builds a QueuedHandler to drive a progress dialog and starts a
 * background thread that saves and clears the temp directory. That thread reports with message 2
 * for status, 0 for success and 1 for an error carrying a stack trace.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExtrasFragment extends Fragment {

    /**
     * Set in onCreateView and later used by the handler callbacks and the save thread, which may
     * run after the fragment has been popped.
     */
    Context context;
    /**
     * Created by the Done click and dismissed by the handler on message 0 or 1.
     */
    ProgressDialog progressDialog;
    /**
     * Stays null when the expansion file cannot be opened. getView then fails for every icon, and
     * each failure is caught and blanks its view.
     */
    ZipResourceFile expansionFile=null;
    /**
     * Backs spinner rows 1 to n. The same list is handed to the adapter, and getFileName reads
     * this outer field, so both see the same order.
     */
    List<ZipResourceFile.ZipEntryRO> entries;
    /**
     * Held as "#RRGGBB" strings. They start from the stored values, are replaced by the pickers,
     * and are passed to setContactsExtra on Done.
     */
    String normalColor,pressedColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_contacts_extra, container, false);

        // changing action bar title
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.extras));
        context=getContext();
        try {
            // Get a ZipResourceFile representing a merger of both the main and patch files
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, com.torbera.miuithemecreator.Expansion.ExpansionApplication.mainVersion, com.torbera.miuithemecreator.Expansion.ExpansionApplication.patchVersion);

        } catch (IOException e1) {
            // The failure is only printed, and the screen still opens with the stock row alone.
            e1.printStackTrace();
        }
        // Entries under "com.android.contacts/extra" in the expansion file. Each one becomes a
        // spinner row after the stock row; without the expansion file only the stock row is left.
        entries=expansionFile==null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : expansionFile.getEntriesAt("com.android.contacts" + '/' + "extra");
        // The five names are fixed icon files that every style folder is expected to contain. The
        // initial tint is the stored normal color, not a picked one.
        final IconSpinnerAdapter adapter=new IconSpinnerAdapter(context,"com.android.contacts","extra",entries, new String[]{"action_button_call_normal_light.png","action_button_open_dialpad_normal_light.png","contact_detail_circle_photo_n.png","notify_merge_contact.png","dialer_menu_setting.png"}, Color.parseColor(ThemeStorage.fileManager.getContactsExtraNormalColor()));
        final Spinner iconSpinner = (Spinner) layout.findViewById(R.id.iconSpinner);
        final View normalPatchColor= layout.findViewById(R.id.normalColorView);
        final Button normalColorButton = (Button) layout.findViewById(R.id.normalColorButton);
        final View pressedPatchColor= layout.findViewById(R.id.pressedColorView);
        final Button pressedColorButton = (Button) layout.findViewById(R.id.pressedColorButton);
        final Button cancelButton=(Button) layout.findViewById(R.id.cancelButton);
        final Button doneButton=(Button) layout.findViewById(R.id.doneButton);
        // Seeding both fields from storage means that pressing Done without touching a picker
        // saves the current colors unchanged.
        normalColor= ThemeStorage.fileManager.getContactsExtraNormalColor();
        pressedColor= ThemeStorage.fileManager.getContactsExtraPressedColor();
        // The swatches show the stored colors until a picker replaces them.
        normalPatchColor.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getContactsExtraNormalColor()));
        pressedPatchColor.setBackgroundColor(Color.parseColor(ThemeStorage.fileManager.getContactsExtraPressedColor()));
        iconSpinner.setAdapter(adapter);
        // positionOf maps "stock" to row 0 and an entry name to its index plus one.
        iconSpinner.setSelection(adapter.positionOf(ThemeStorage.fileManager.getContactsExtraStyle()));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving, and colors picked so far are dropped along with the
                // fragment.
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler is created on the UI thread during the click, so processMessage runs
                // there even though the save thread sends the messages.
                handler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message message) {
                        switch (message.what) {
                            case 0:
                                // Message 0 means the save and cleanup finished.
                                progressDialog.dismiss();
                                break;
                            case 1:
                                // For message 1, obj holds the stack trace text built by
                                // FileUtils.stackTraceToString.
                                progressDialog.dismiss();
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                dialogBuilder
                                        .setMessage(context.getString(R.string.error_happened)+" : "+message.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            // OK only closes the dialog, and nothing is retried.
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = dialogBuilder.create();
                                alert.show();
                                break;
                            case 2:
                                // For message 2, obj is a status string appended to the "please
                                // wait" text.
                                progressDialog.setMessage(context.getString(R.string.please_wait)+message.obj);
                                break;
                        }
                    }
                };
                // The dialog is assigned before the thread starts, so a message 0 or 1 from the
                // thread always finds a dialog to dismiss.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // The spinner position is read on the worker thread. getFileName turns
                            // position 0 into "stock" and position n into the name of entry n-1.
                            ThemeStorage.fileManager.setContactsExtra(normalColor,pressedColor,adapter.getFileName(iconSpinner.getSelectedItemPosition()));
                            // Runs only after setContactsExtra returns. An exception from either
                            // call skips message 0 and sends message 1 instead.
                            FileUtils.clearDirectory(ThemeStorage.tempDir);
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The stack trace text becomes the message's obj, which case 1 shows
                            // in an alert.
                            handler.sendMessage(handler.obtainMessage(1,FileUtils.stackTraceToString(e)));
                        }

                    }
                }).start();
                // The fragment leaves at once without waiting for the save. Progress and errors
                // still appear through the handler and dialog, which use the captured context.
                getFragmentManager().popBackStack();
            }
        });

        normalColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the stored normal color rather than at normalColor, so a
                // second pick starts from the saved value again.
                ColorPickerDialog colorPickerDialog= new ColorPickerDialog(getContext(), Color.parseColor(ThemeStorage.fileManager.getContactsExtraNormalColor()), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // Masking drops alpha and "%06X" pads to six digits. For example,
                        // 0xFF00A0FF becomes "#00A0FF".
                        normalColor=String.format("#%06X", (0xFFFFFF & color));
                        normalPatchColor.setBackgroundColor(color);
                        // Only the normal color retints the previews, while the pressed color
                        // changes just its swatch and field.
                        adapter.setFilterColor(color);
                    }

                });

                colorPickerDialog.show();
            }
        });
        pressedColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog colorPickerDialog= new ColorPickerDialog(getContext(), Color.parseColor(ThemeStorage.fileManager.getContactsExtraPressedColor()), new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // Uses the same formatting as the normal color, so 0x80112233 is stored as
                        // "#112233" and its alpha is lost.
                        pressedColor=String.format("#%06X", (0xFFFFFF & color));
                        pressedPatchColor.setBackgroundColor(color);
                    }

                });

                colorPickerDialog.show();
            }
        });
        return layout;
    }

    /**
     * Stays null until the first Done click, and each click replaces it with a new instance.
     */
    private QueuedHandler handler = null;

    /**
     * Adapter whose row 0 is the stock text and whose row n shows five icons from entry n-1, each
     * tinted with filterColor.
     */
    class IconSpinnerAdapter extends BaseAdapter
    {
        private List<ZipResourceFile.ZipEntryRO> entries;
        private int filterColor;
        private String[] iconFileNames;
        private Context context;
        /**
         * pkg and zipPath are accepted but not stored. Preview paths are built only from the entry
         * names and iconFileNames.
         */
        IconSpinnerAdapter(Context context, String pkg, String zipPath, List<ZipResourceFile.ZipEntryRO> entries, String[] iconFileNames, int filterColor) {
            this.context=context;
            this.filterColor=filterColor;
            this.iconFileNames=iconFileNames;
            this.entries=entries;
        }

        int positionOf(String fileName) {
            // "stock" matches regardless of case, while entry names must match exactly.
            if(fileName.equalsIgnoreCase("stock")) return 0;
            for(int i=0; i<entries.size(); i++) {
                if(fileName.equals(entries.get(i).mFileName)) return i+1;
            }
            // Returned when the name matches neither "stock" nor any entry.
            return -1;
        }
        void setFilterColor(int color) {
            this.filterColor=color;
            // Rebinds the visible rows so that getView repaints every preview with the new tint.
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // One extra row for stock, so an empty entry list still yields a count of 1.
            return entries.size()+1;
        }

        @Override
        public ZipResourceFile.ZipEntryRO getItem(int position) {
            // Row 0 has no entry behind it, so null stands for stock.
            if(position<1) return null;
            return entries.get(position-1);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so positions, not ids, identify the selection.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(position==0) {
                TextView textView=null;
                // A recycled stock TextView is reused. Any other recycled view is skipped, because
                // icon rows use a different layout.
                if(convertView instanceof TextView) textView=(TextView) convertView;
                if(textView==null) {
                    // 50 dp converted for this screen. At a density of 2.0 this gives 100 pixels.
                    int sizeInPixels50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,context.getResources().getDisplayMetrics());
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,sizeInPixels50);
                    textView=new TextView(context);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(lp);
                }
                textView.setText(R.string.stock);
                return textView;
            }
            View v;
            LayoutInflater inflater = LayoutInflater.from(context);

            if(convertView==null) v = inflater.inflate(R.layout.icons_spinner_5item, parent, false);
            else {
                // A recycled stock row cannot hold icons, so a fresh icon row is inflated instead.
                if(convertView instanceof TextView) {
                    v = inflater.inflate(R.layout.icons_spinner_5item, parent, false);
                } else v=convertView;
            }

            final ImageView imageView1=(ImageView) v.findViewById(R.id.imageView1);
            final ImageView imageView2=(ImageView) v.findViewById(R.id.imageView2);
            final ImageView imageView3=(ImageView) v.findViewById(R.id.imageView3);
            final ImageView imageView4=(ImageView) v.findViewById(R.id.imageView4);
            final ImageView imageView5=(ImageView) v.findViewById(R.id.imageView5);
            try {
                // Multiplying by black zeroes each RGB channel and then adds filterColor, so every
                // pixel takes the filter color while keeping its own alpha. The icon becomes a
                // solid silhouette in that color.
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, filterColor);
                // The entry name is joined to "normal" with no separator in between. An entry
                // named "x/" therefore gives "x/normal/action_button_call_normal_light.png".
                String entryName = entries.get(position-1).mFileName + "normal" + '/' + iconFileNames[0];
                // tryOpenEntryStream gives null for a missing entry. Any failure to open, decode
                // or tint ends in the catch.
                Drawable drawable = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, entryName), null);
                drawable.setColorFilter(filter);
                // The tinted drawable reaches the view only as Glide's placeholder, because the
                // model loaded is an empty string.
                Glide.with(context)
                        .load("")
                        .placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imageView2);
            } catch(Exception e) {
                // Clearing the view keeps a recycled row from showing the previous style's icon
                // when this style lacks the file.
                imageView2.setImageDrawable(null);
            }
            try {
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, filterColor);
                String entryName = entries.get(position-1).mFileName + "normal" + '/' + iconFileNames[1];
                Drawable drawable = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, entryName), null);
                drawable.setColorFilter(filter);
                Glide.with(context)
                        .load("")
                        .placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imageView3);
            } catch(Exception e) {
                imageView3.setImageDrawable(null);
            }
            try {
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, filterColor);
                // The order of iconFileNames does not follow the view order. Index 2 goes to
                // imageView1, while indexes 0 and 1 go to imageView2 and imageView3.
                String entryName = entries.get(position-1).mFileName + "normal" + '/' + iconFileNames[2];
                Drawable drawable = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, entryName), null);
                drawable.setColorFilter(filter);
                Glide.with(context)
                        .load("")
                        .placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imageView1);
            } catch(Exception e) {
                imageView1.setImageDrawable(null);
            }
            try {
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, filterColor);
                String entryName = entries.get(position-1).mFileName + "normal" + '/' + iconFileNames[3];
                Drawable drawable = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, entryName), null);
                drawable.setColorFilter(filter);
                Glide.with(context)
                        .load("")
                        .placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imageView4);
            } catch(Exception e) {
                imageView4.setImageDrawable(null);
            }
            try {
                LightingColorFilter filter = new LightingColorFilter(Color.BLACK, filterColor);
                String entryName = entries.get(position-1).mFileName + "normal" + '/' + iconFileNames[4];
                Drawable drawable = Drawable.createFromStream(FileUtils.tryOpenEntryStream(expansionFile, entryName), null);
                drawable.setColorFilter(filter);
                Glide.with(context)
                        .load("")
                        .placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imageView5);
            } catch(Exception e) {
                imageView5.setImageDrawable(null);
            }
            return v;

        }

        public String getFileName(int pos) {
            // Does the reverse of positionOf. Position 0 gives "stock" and position n gives the
            // name of entry n-1 from the outer entries field.
            if(pos==0) return "stock";
            return ExtrasFragment.this.entries.get(pos-1).mFileName;
        }

    }
}
