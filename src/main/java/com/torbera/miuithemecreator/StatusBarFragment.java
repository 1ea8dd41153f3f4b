/*
 * Lets the user choose battery, signal and wifi icon styles for the theme's status bar from
 * folders in the APK expansion zip, then writes the chosen icons into the SystemUI resource
 * folders. onCreateView opens the expansion file, lists each category's entries and wraps each
 * list in an IconAdapter, where row 0 stands for the stock style and each later row previews one
 * style's icons. The spinners start at the styles stored in ThemeStorage.fileManager. Done records
 * the new choices, and a background thread then deletes the old icons, copies the new ones at two
 * densities and updates the theme XML, reporting progress, success or a stack trace to a
 * QueuedHandler that drives the progress dialog.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StatusBarFragment extends Fragment {

  /**
   * Opened once per onCreateView and shared by the save thread and every adapter, which read icon
   * bytes from it.
   */
  ZipResourceFile expansionFile = null;
  /**
   * Created by the Done click before the save thread starts, so every handler message finds it
   * set.
   */
  ProgressDialog progressDialog;
  /**
   * Replaced on each Done click. The save thread and processMessage both go through this field.
   */
  private QueuedHandler handler = null;
  /**
   * One entry per style folder under its category path. IconAdapter row n maps to index n - 1 of
   * the matching list.
   */
  List<ZipEntryRO> batteryEntries;
  List<ZipEntryRO> signalEntries;
  List<ZipEntryRO> wifiEntries;
  IconAdapter batteryAdapter = null;
  IconAdapter signalAdapter = null;
  IconAdapter wifiAdapter = null;

  /**
   * Everything depends on expansionFile, so it is opened before the entry lists and adapters are
   * built.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_status_bar));

    final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_status_bar, container, false);
    final Context fragmentContext = getContext();
    try {
      // If opening fails, the trace is printed and expansionFile stays null. The lists below are
      // then empty, so each spinner offers only its stock row.
      expansionFile = APKExpansionSupport.getAPKExpansionZipFile(fragmentContext,
          ExpansionApplication.mainVersion, ExpansionApplication.patchVersion);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // A null expansionFile gives empty lists, so getCount returns 1 and each spinner holds only
    // the stock row.
    batteryEntries = expansionFile == null ? new ArrayList<ZipEntryRO>() : expansionFile.getEntriesAt("status_bar/battery");
    signalEntries = expansionFile == null ? new ArrayList<ZipEntryRO>() : expansionFile.getEntriesAt("status_bar/signal");
    wifiEntries = expansionFile == null ? new ArrayList<ZipEntryRO>() : expansionFile.getEntriesAt("status_bar/wifi");

    // The last argument names the files appended to each style folder path when a row's preview is
    // drawn: five battery previews, then five signal or wifi levels from 0 to 4.
    batteryAdapter =
        new IconAdapter(fragmentContext, "status_bar", "battery", batteryEntries, new String[] {
            "preview/1.png", "preview/2.png", "preview/3.png", "preview/4.png", "preview/5.png"
        });
    signalAdapter =
        new IconAdapter(fragmentContext, "status_bar", "signal", signalEntries, new String[] {
            "stat_sys_signal_0.png", "stat_sys_signal_1.png", "stat_sys_signal_2.png",
            "stat_sys_signal_3.png", "stat_sys_signal_4.png"
        });
    wifiAdapter =
        new IconAdapter(fragmentContext, "status_bar", "wifi", wifiEntries, new String[] {
            "stat_sys_wifi_signal_0.png", "stat_sys_wifi_signal_1.png",
            "stat_sys_wifi_signal_2.png", "stat_sys_wifi_signal_3.png",
            "stat_sys_wifi_signal_4.png"
        });
    final Spinner batterySpinner = (Spinner) layout.findViewById(R.id.batterySpinner);
    final Spinner signalSpinner = (Spinner) layout.findViewById(R.id.signalSpinner);
    final Spinner wifiSpinner = (Spinner) layout.findViewById(R.id.wifiSpinner);
    final Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
    final Button doneButton = (Button) layout.findViewById(R.id.doneButton);
    // clearDirectory is reached only when a density folder is missing. A folder that already
    // exists keeps its files until the save thread removes the matching icons.
    if (!new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi").exists()) {
      FileUtils.clearDirectory(new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"),
          "drawable-xxhdpi"));
    }
    if (!new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "drawable-xhdpi").exists()) {
      FileUtils.clearDirectory(new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"),
          "drawable-xhdpi"));
    }
    if (!new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "raw-xxhdpi").exists()) {
      FileUtils.clearDirectory(new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"),
          "raw-xxhdpi"));
    }
    if (!new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "raw-xhdpi").exists()) {
      FileUtils.clearDirectory(new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"),
          "raw-xhdpi"));
    }
    batterySpinner.setAdapter(batteryAdapter);
    signalSpinner.setAdapter(signalAdapter);
    wifiSpinner.setAdapter(wifiAdapter);
    // Cancel leaves the stored styles and files untouched and just pops this fragment.
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getFragmentManager().popBackStack();
      }
    });
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Message codes sent by the save thread: 0 means success and closes the dialog, 1 carries
        // a stack-trace string for the error alert, and 2 carries text appended to the please-wait
        // message.
        handler = new QueuedHandler() {
          @Override protected void processMessage(Message msg) {
            switch (msg.what) {
              case 0:
                progressDialog.dismiss();
                break;
              case 1:
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentContext);

                // msg.obj is the text from FileUtils.stackTraceToString, so the user sees the
                // whole trace after the error label.
                builder.setMessage(fragmentContext.getString(R.string.error_happened) + " : " + msg.obj)
                    .setCancelable(false)
                    .setPositiveButton(fragmentContext.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                          // The OK button has no action of its own. Pressing it only closes the
                          // dialog.
                          public void onClick(DialogInterface dialog, int id) {
                          }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                break;
              case 2:
                progressDialog.setMessage(fragmentContext.getString(R.string.please_wait) + msg.obj);
                break;
            }
          }
        };
        // The dialog is built on fragmentContext rather than the fragment's view, so it stays up
        // after the popBackStack below.
        progressDialog =
            ProgressDialog.show(fragmentContext, fragmentContext.getString(R.string.loading),
                fragmentContext.getString(R.string.starting_process), true);

        // File work runs off the UI thread. Any exception in any step jumps to the single catch,
        // so the later steps are skipped and code 1 is sent.
        new Thread(new Runnable() {
          @Override public void run() {
            try {
              handler.sendMessage(handler.obtainMessage(2,
                  fragmentContext.getString(R.string.saving_data)));
              // The spinner positions are turned into style paths here: position 0 stores "stock",
              // and any other position stores the mFileName of that category's entry.
              ThemeStorage.fileManager.setBatteryStyle(batteryAdapter.getFileNameAt(batterySpinner.getSelectedItemPosition()));
              ThemeStorage.fileManager.setSignalStyle(signalAdapter.getFileNameAt(signalSpinner.getSelectedItemPosition()));
              ThemeStorage.fileManager.setWifiStyle(wifiAdapter.getFileNameAt(wifiSpinner.getSelectedItemPosition()));
              // Remove the previously applied status bar icons
              for (File f : new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"),
                  "drawable-xxhdpi").listFiles()) {
                // A name matching either prefix is removed, whichever of the two styles it came
                // from.
                if (f.getName().startsWith("stat_sys_wifi_signal_")
                    || f.getName().startsWith("stat_sys_signal_")) {
                  FileUtils.deleteRecursively(f);
                }
              }
              for (File f : new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"),
                  "drawable-xhdpi").listFiles()) {
                if (f.getName().startsWith("stat_sys_wifi_signal_")
                    || f.getName().startsWith("stat_sys_signal_")) {
                  FileUtils.deleteRecursively(f);
                }
              }
              // Battery files are matched by one shorter prefix, so every stat_sys_battery file in
              // the folder is removed.
              for (File f : new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"),
                  "raw-xxhdpi").listFiles()) {
                if (f.getName().startsWith("stat_sys_battery")) {
                  FileUtils.deleteRecursively(f);
                }
              }
              for (File f : new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "raw-xhdpi").listFiles()) {
                if (f.getName().startsWith("stat_sys_battery")) {
                  FileUtils.deleteRecursively(f);
                }
              }
              // Copy the selected icons; xhdpi copies are scaled down from the xxhdpi source
              File directoryInRes;
              directoryInRes = new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi");
              // Entries ending in a separator are folder records and are skipped. Only files
              // inside the chosen style folder are copied.
              for (ZipEntryRO asset : expansionFile.getEntriesAt(ThemeStorage.fileManager.getWifiStyle())) {
                if (!asset.mFileName.endsWith(File.separator)) {
                  // The substring keeps the leading separator, and File(parent, child) joins it
                  // under directoryInRes. For an entry
                  // "status_bar/wifi/a/stat_sys_wifi_signal_0.png", the output is
                  // drawable-xxhdpi/stat_sys_wifi_signal_0.png.
                  File outFile = new File(directoryInRes, asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator)));
                  // The read path is the stored style plus the bare file name. With a style of
                  // "status_bar/wifi/a/", the example above reads
                  // "status_bar/wifi/a/stat_sys_wifi_signal_0.png" again.
                  Bitmap bitmap = FileUtils.loadBitmap(expansionFile, ThemeStorage.fileManager.getWifiStyle() + asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator) + 1));
                  // A failed write of one icon ends the save, which is then reported as failed.
                  FileUtils.saveScaledBitmap(bitmap, outFile, 1.0f, Bitmap.CompressFormat.PNG);
                }
              }
              directoryInRes = new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "drawable-xhdpi");
              for (ZipEntryRO asset : expansionFile.getEntriesAt(ThemeStorage.fileManager.getWifiStyle())) {
                if (!asset.mFileName.endsWith(File.separator)) {
                  File outFile = new File(directoryInRes, asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator)));
                  Bitmap bitmap = FileUtils.loadBitmap(expansionFile, ThemeStorage.fileManager.getWifiStyle() + asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator) + 1));
                  // Same source bitmap as the xxhdpi pass, but saved at factor 0.8333333 into
                  // drawable-xhdpi.
                  FileUtils.saveScaledBitmap(bitmap, outFile, 0.8333333f,
                      Bitmap.CompressFormat.PNG);
                }
              }
              directoryInRes = new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"),
                  "drawable-xxhdpi");
              for (ZipEntryRO asset : expansionFile.getEntriesAt(ThemeStorage.fileManager.getSignalStyle())) {
                if (!asset.mFileName.endsWith(File.separator)) {
                  File outFile = new File(directoryInRes, asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator)));
                  Bitmap bitmap = FileUtils.loadBitmap(expansionFile, ThemeStorage.fileManager.getSignalStyle() + asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator) + 1));
                  FileUtils.saveScaledBitmap(bitmap, outFile, 1.0f, Bitmap.CompressFormat.PNG);
                }
              }
              directoryInRes = new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "drawable-xhdpi");
              for (ZipEntryRO asset : expansionFile.getEntriesAt(ThemeStorage.fileManager.getSignalStyle())) {
                if (!asset.mFileName.endsWith(File.separator)) {
                  File outFile = new File(directoryInRes, asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator)));
                  Bitmap bitmap = FileUtils.loadBitmap(expansionFile, ThemeStorage.fileManager.getSignalStyle() + asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator) + 1));
                  FileUtils.saveScaledBitmap(bitmap, outFile, 0.8333333f,
                      Bitmap.CompressFormat.PNG);
                }
              }
              // Battery icons go to the raw folders, not the drawable ones, matching the
              // stat_sys_battery deletions above.
              directoryInRes = new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "raw-xxhdpi");
              for (ZipEntryRO asset : expansionFile.getEntriesAt(ThemeStorage.fileManager.getBatteryStyle())) {
                if (!asset.mFileName.endsWith(File.separator)) {
                  File outFile = new File(directoryInRes, asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator)));
                  Bitmap bitmap = FileUtils.loadBitmap(expansionFile, ThemeStorage.fileManager.getBatteryStyle() + asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator) + 1));
                  FileUtils.saveScaledBitmap(bitmap, outFile, 1, Bitmap.CompressFormat.PNG);
                }
              }
              directoryInRes = new File(new File(ThemeStorage.fileManager.getSystemUiDir(), "res"), "raw-xhdpi");
              for (ZipEntryRO asset : expansionFile.getEntriesAt(ThemeStorage.fileManager.getBatteryStyle())) {
                if (!asset.mFileName.endsWith(File.separator)) {
                  File outFile = new File(directoryInRes, asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator)));
                  Bitmap bitmap = FileUtils.loadBitmap(expansionFile, ThemeStorage.fileManager.getBatteryStyle() + asset.mFileName.substring(
                      asset.mFileName.lastIndexOf(File.separator) + 1));
                  FileUtils.saveScaledBitmap(bitmap, outFile, 0.8333333f,
                      Bitmap.CompressFormat.PNG);
                }
              }

              // Runs only after every copy has succeeded.
              ThemeXmlWriter.updateBatterySignalWifi(ThemeStorage.fileManager, ThemeStorage.fileManager.getBatteryStyle(),
                  ThemeStorage.fileManager.getSignalStyle(), ThemeStorage.fileManager.getWifiStyle());
              // Cleared only on the success path. When a step throws, the temp folder is left as
              // it is.
              FileUtils.clearDirectory(ThemeStorage.tempDir);
              handler.sendEmptyMessage(0);
            } catch (Exception e) {
              e.printStackTrace();
              handler.sendMessage(
                  handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
            }
          }
        }).start();
        // The fragment is popped at once while the save thread keeps running. The thread keeps
        // fragmentContext and the spinners through its final locals.
        getFragmentManager().popBackStack();
      }
    });
    // Runs after the adapters are attached. A stored style not found in the list, including
    // "stock", gives position 0, the stock row.
    batterySpinner.setSelection(batteryAdapter.getPositionOf(ThemeStorage.fileManager.getBatteryStyle()));
    signalSpinner.setSelection(signalAdapter.getPositionOf(ThemeStorage.fileManager.getSignalStyle()));
    wifiSpinner.setSelection(wifiAdapter.getPositionOf(ThemeStorage.fileManager.getWifiStyle()));
    return layout;
  }

  /**
   * Its row count and previews come from the entries list it is given. getFileNameAt and
   * getPositionOf pick the fragment's list for the category instead, which is the same list each
   * adapter here receives.
   */
  class IconAdapter extends BaseAdapter {

    private Context context;
    private List<ZipEntryRO> entries;
    private String category;
    private String[] iconNames;

    /**
     * category decides which fragment list getFileNameAt and getPositionOf use. It is compared
     * case-insensitively against battery, signal and wifi.
     */
    IconAdapter(Context context, String folder, String category,
        List<ZipEntryRO> entries, String[] iconNames) {
      this.category = category;
      this.iconNames = iconNames;
      this.entries = entries;
      this.context = context;
    }

    // Position 0 is the "stock" entry, the rest map to entries shifted by one
    public String getFileNameAt(int position) {
      // The literal "stock" is stored and later passed back to getPositionOf, where no entry
      // matches it, so it maps back to row 0.
      if (position == 0) {
        return "stock";
      }
      if (category.equalsIgnoreCase("battery")) {
        return batteryEntries.get(position - 1).mFileName;
      }
      else if (category.equalsIgnoreCase("signal")) {
        return signalEntries.get(position - 1).mFileName;
      }
      else {
        return wifiEntries.get(position - 1).mFileName;
      }
    }

    @Override public int getCount() {
      // One extra row for stock. An empty entry list still yields 1, so the spinner is never
      // empty.
      return entries.size() + 1;
    }

    /**
     * Row 0 is a plain TextView and every other row is an inflated layout with five ImageViews, so
     * a recycled view must be checked for type before it is reused.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      if (position == 0) {
        if (convertView instanceof TextView) {
          return convertView;
        }
        // The height is 50 dp converted to pixels. At a display density of 3.0, that is 150 px.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                parent.getContext().getResources().getDisplayMetrics()));
        TextView textView = new TextView(parent.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(layoutParams);
        textView.setText(R.string.stock);
        return textView;
      }
      else {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (convertView == null) {
          convertView = inflater.inflate(R.layout.sbar_icons_spinneritem, parent, false);
        }
        else {
          // A recycled stock TextView has no image views, so it is replaced by a fresh inflation
          // instead of being passed to findViewById.
          if (convertView instanceof TextView) {
            convertView = inflater.inflate(R.layout.sbar_icons_spinneritem, parent, false);
          }
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
        ImageView imageView2 = (ImageView) convertView.findViewById(R.id.imageView2);
        ImageView imageView3 = (ImageView) convertView.findViewById(R.id.imageView3);
        ImageView imageView4 = (ImageView) convertView.findViewById(R.id.imageView4);
        ImageView imageView5 = (ImageView) convertView.findViewById(R.id.imageView5);
        // With a single icon name, only the middle view, imageView3, gets a picture. With more
        // names, names 0 to 4 fill imageView to imageView5 in order, so iconNames needs at least
        // five elements in that branch.
        if (iconNames.length == 1) {
          try {
            // The stream path is the style folder's mFileName plus the icon name, for example a
            // battery row's folder followed by "preview/1.png".
            InputStream is = FileUtils.tryOpenEntryStream(expansionFile, entries.get(position - 1).mFileName + iconNames[0]);
            Drawable d = Drawable.createFromStream(is, null);
            // The drawable decoded from the zip is handed to Glide as the placeholder. Glide is
            // given an empty string to load.
            Glide.with(context).load("").placeholder(d).diskCacheStrategy(
                DiskCacheStrategy.RESULT).into(imageView3);
          } catch (Exception e) {
            // A missing entry or a failed decode clears this view, so a recycled row does not keep
            // another style's icon.
            imageView3.setImageDrawable(null);
          }
        }
        else {
          try {
            InputStream is = FileUtils.tryOpenEntryStream(expansionFile, entries.get(position - 1).mFileName + iconNames[0]);
            Drawable d = Drawable.createFromStream(is, null);
            Glide.with(context).load("").placeholder(d).diskCacheStrategy(
                DiskCacheStrategy.RESULT).into(imageView);
          } catch (Exception e) {
            imageView.setImageDrawable(null);
          }
          try {
            InputStream is = FileUtils.tryOpenEntryStream(expansionFile, entries.get(position - 1).mFileName + iconNames[1]);
            Drawable d = Drawable.createFromStream(is, null);
            Glide.with(context).load("").placeholder(d).diskCacheStrategy(
                DiskCacheStrategy.RESULT).into(imageView2);
          } catch (Exception e) {
            imageView2.setImageDrawable(null);
          }

          try {
            InputStream is = FileUtils.tryOpenEntryStream(expansionFile, entries.get(position - 1).mFileName + iconNames[2]);
            Drawable d = Drawable.createFromStream(is, null);
            Glide.with(context).load("").placeholder(d).diskCacheStrategy(
                DiskCacheStrategy.RESULT).into(imageView3);
          } catch (Exception e) {
            imageView3.setImageDrawable(null);
          }
          try {
            InputStream is = FileUtils.tryOpenEntryStream(expansionFile, entries.get(position - 1).mFileName + iconNames[3]);
            Drawable d = Drawable.createFromStream(is, null);
            Glide.with(context).load("").placeholder(d).diskCacheStrategy(
                DiskCacheStrategy.RESULT).into(imageView4);
          } catch (Exception e) {
            imageView4.setImageDrawable(null);
          }
          try {
            InputStream is = FileUtils.tryOpenEntryStream(expansionFile, entries.get(position - 1).mFileName + iconNames[4]);
            Drawable d = Drawable.createFromStream(is, null);
            Glide.with(context).load("").placeholder(d).diskCacheStrategy(
                DiskCacheStrategy.RESULT).into(imageView5);
          } catch (Exception e) {
            imageView5.setImageDrawable(null);
          }
        }
        return convertView;
      }
    }

    @Override public ZipEntryRO getItem(int position) {
      // Row 0 and negative positions have no zip entry behind them and give null.
      if (position < 1) {
        return null;
      }
      return entries.get(position - 1);
    }

    /**
     * Searches the category's list by mFileName, ignoring case, and returns the index plus one to
     * skip the stock row. With entries "a/" and "b/", the input "B/" returns 2. No match returns
     * 0.
     */
    public int getPositionOf(String file) {
      if (category.equalsIgnoreCase("battery")) {
        for (int i = 0; i < batteryEntries.size(); i++) {
          if (batteryEntries.get(i).mFileName.equalsIgnoreCase(file)) {
            return i + 1;
          }
        }
      }
      else if (category.equalsIgnoreCase("signal")) {
        for (int i = 0; i < signalEntries.size(); i++) {
          if (signalEntries.get(i).mFileName.equalsIgnoreCase(file)) {
            return i + 1;
          }
        }
      }
      else if (category.equalsIgnoreCase("wifi")) {
        for (int i = 0; i < wifiEntries.size(); i++) {
          if (wifiEntries.get(i).mFileName.equalsIgnoreCase(file)) {
            return i + 1;
          }
        }
      }
      return 0;
    }

    /**
     * Every row reports id 0, so callers cannot tell rows apart by id.
     */
    @Override public long getItemId(int position) {
      return 0;
    }
  }
}
