/*
 * Screen for choosing the theme's icon mask and folder icon. Both lists come from the APK
 * expansion zip: entries under icons_masks and folder_masks fill two spinners, and each spinner
 * starts with a stock row. The folder spinner also has a custom row, whose image the
 * SourceSelectListener chain takes from another installed icon pack app or from a gallery image
 * cropped square with uCrop. Done copies the chosen files into the theme's icons directory on a
 * worker thread and then records both choices in the theme XML. The nested adapters read the
 * fragment's entry lists and zipFile directly.
 */
package com.torbera.miuithemecreator;

import static com.torbera.miuithemecreator.ThemeStorage.fileManager;
import static com.torbera.miuithemecreator.ThemeStorage.tempDir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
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
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconMaskFragment extends Fragment {
    Context context;
    ProgressDialog progressDialog;
    /**
     * A new handler is made on each Done press; the worker posts progress (what 2), success (0)
     * and failure (1) to it.
     */
    QueuedHandler messageHandler = null;
    IconAdapter iconAdapter;
    FolderAdapter folderAdapter;
    AppAdapter appAdapter;
    /**
     * Filled in onCreateView; IconAdapter row i maps to entry i - 1.
     */
    List<ZipResourceFile.ZipEntryRO> iconEntries;
    /**
     * FolderAdapter row i maps to entry i - 2, after the stock and custom rows.
     */
    List<ZipResourceFile.ZipEntryRO> folderEntries;
    /**
     * Icon pack picker dialog; DialogHandler sets it and IconItemClickListener dismisses it.
     */
    AlertDialog dialog = null;
    Spinner folderSpinner = null;
    /**
     * Stays false until SourceSelectListener's first onItemSelected call. The spinner makes that
     * call when it is set up, so opening the screen with the custom row already selected does not
     * pop the source dialog.
     */
    Boolean spinnerReady = false;
    /**
     * Stays null when the expansion file can't be opened; both entry lists are then empty.
     */
    ZipResourceFile zipFile = null;

    /**
     * Builds the custom folder image in two steps. Request 0 is the gallery pick started by
     * SourceDialogListener; its image is sent to uCrop as request 1. Request 1 returns the cropped
     * file, which becomes the custom row's image. Any other result, such as a cancelled pick or
     * crop, puts the folder spinner back on stock.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            UCrop.Options options = new UCrop.Options();
            // The crop is saved as PNG, the same format as the icon_folder.png it later becomes.
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            try {
                // uCrop writes its output into this empty temp file in tempDir.
                File outputFile = File.createTempFile("folder_mask", "", tempDir);
                if (outputFile != null) {
                    // The 1:1 aspect ratio forces a square crop, and request code 1 brings the
                    // result back to the second branch below.
                    UCrop.of(selectedImage, Uri.fromFile(outputFile))
                            .withOptions(options)
                            .withAspectRatio(1, 1)
                            .start(context, this, 1);
                }
            } catch (Exception ex) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                folderSpinner.setSelection(0);
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            final Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                try {
                    // The temp file now holds the crop; the custom row shows it, and Done later
                    // moves it into the icons directory.
                    folderAdapter.setSelectedFile(new File(resultUri.getPath()));
                    folderAdapter.notifyDataSetChanged();

                } catch (Exception ex) {
                    folderSpinner.setSelection(0);
                }
            }
        } else {
            folderSpinner.setSelection(0);
        }
    }

    /**
     * Sets up the screen in order: it opens the expansion zip, fills the entry lists and adapters,
     * and seeds the custom row with the theme's current folder icon. It then selects the rows that
     * match the saved choices, and only after that attaches SourceSelectListener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getContext();
        ((MainActivity) getActivity()).setToolbarTitle(context.getString(R.string.edit_icon_mask));
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_icons_mask, container, false);
        final Spinner appsSpinner = (Spinner) view.findViewById(R.id.appsIconsMaskSpinner);
        folderSpinner = (Spinner) view.findViewById(R.id.foldersIconsMaskSpinner);
        final Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        final Button doneButton = (Button) view.findViewById(R.id.doneButton);
        try {
            // The two version numbers select which main and patch expansion files are opened.
            zipFile = APKExpansionSupport.getAPKExpansionZipFile(context,
                    ExpansionApplication.mainVersion,
                    ExpansionApplication.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Entry names serve as pack identifiers and as path prefixes: an entry name plus
        // "Preview.png" or "icon_folder.png" addresses a file inside the zip. Without the
        // expansion file both lists are empty.
        iconEntries = zipFile == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : zipFile.getEntriesAt("icons_masks");
        folderEntries = zipFile == null ? new ArrayList<ZipResourceFile.ZipEntryRO>() : zipFile.getEntriesAt("folder_masks");
        // With showPreview true, each icon mask row shows the entry's Preview.png.
        iconAdapter = new IconAdapter(context, true);
        folderAdapter = new FolderAdapter(getActivity(), false);
        // appAdapter fills no spinner; SourceDialogListener uses it as the list of icon pack apps.
        appAdapter = new AppAdapter(context, true);
        appsSpinner.setAdapter(iconAdapter);
        folderSpinner.setAdapter(folderAdapter);
        File currentFolderIcon = new File(fileManager.getIconsDir(), "icon_folder.png");
        if (currentFolderIcon.exists()) {
            try {
                // tempDir is emptied first, which drops older temp crops. The current folder icon
                // is then copied there, so the custom row shows it; Done works on this copy, not
                // on the original.
                FileUtils.clearDirectory(tempDir);
                FileUtils.copyFile(new File(fileManager.getIconsDir(), "icon_folder.png"), new File(tempDir, "icon_folder"));
                folderAdapter.selectedFile = new File(tempDir, "icon_folder");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves the theme files and XML untouched.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageHandler = new QueuedHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        // Message codes: 0 closes the progress dialog, 1 closes it and shows the
                        // error text in obj, and 2 appends obj to the progress text.
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });
                                builder.create().show();
                                break;
                            case 2:
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };
                // Indeterminate progress dialog; the worker's messages update it and close it.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            messageHandler.sendMessage(messageHandler.obtainMessage(
                                    2, context.getString(R.string.saving_data)));
                            if (!fileManager.getIconsDir().exists()) {
                                FileUtils.clearDirectory(fileManager.getIconsDir());
                            }
                            // Spinner positions become names: row 0 gives stock, icon rows give
                            // the entry name, and folder row 1 gives custom.
                            fileManager.setIconMask(iconAdapter.getIconName(appsSpinner.getSelectedItemPosition()));
                            fileManager.setFolder(folderAdapter.getFolderName(folderSpinner.getSelectedItemPosition()));

                            // When both choices are stock, no files are touched and only the XML
                            // is updated below.
                            if (!fileManager.getIconMask().equalsIgnoreCase("stock") || !fileManager.getFolder().equalsIgnoreCase("stock")) {
                                if (!fileManager.getIconMask().equalsIgnoreCase("stock")) {
                                    // Before a new mask is extracted, the old mask, border and
                                    // folder icon are deleted, together with every
                                    // icon_background*.png, so no file from the previous mask
                                    // stays behind.
                                    final String[] oldFiles = new String[]{"icon_mask.png", "icon_border.png", "icon_folder.png"};
                                    File[] files = fileManager.getIconsDir().listFiles(new FileFilter() {
                                        @Override
                                        public boolean accept(File file) {
                                            return Arrays.asList(oldFiles).contains(file.getName()) ||
                                                    (file.getName().startsWith("icon_background") && file.getName().toLowerCase().endsWith(".png"));
                                        }
                                    });
                                    for (File file : files) {
                                        FileUtils.deleteRecursively(file);
                                    }
                                    if (!fileManager.getIconMask().equalsIgnoreCase("stock")) {
                                        // Every file under the chosen mask entry is extracted flat
                                        // into the icons directory under its last path segment;
                                        // for example, icons_masks/Round/icon_mask.png becomes
                                        // icon_mask.png. Preview.png and icon_folder.png are
                                        // skipped.
                                        for (ZipResourceFile.ZipEntryRO e : zipFile.getEntriesAt(fileManager.getIconMask())) {
                                            if (!e.mFileName.endsWith("Preview.png") && !e.mFileName.endsWith("icon_folder.png")) {
                                                FileUtils.extractEntry(zipFile, e, new File(fileManager.getIconsDir(), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1, e.mFileName.length())));
                                            }
                                        }
                                    }
                                }
                                if (!fileManager.getFolder().equalsIgnoreCase("stock")) {
                                    File folderIconFile = new File(fileManager.getIconsDir(), "icon_folder.png");
                                    // For custom, the temp file chosen earlier is moved into the
                                    // icons directory as icon_folder.png.
                                    if (fileManager.getFolder().equalsIgnoreCase("custom") && folderAdapter.getSelectedFile() != null) {
                                        if (fileManager.getFolder().equalsIgnoreCase("custom")) {
                                            folderAdapter.getSelectedFile().renameTo(new File(fileManager.getIconsDir(), "icon_folder.png"));
                                            FileUtils.deleteRecursively(folderAdapter.getSelectedFile());
                                        }
                                    }
                                    if (!fileManager.getFolder().equalsIgnoreCase("custom")) {
                                        // A pack folder is read from the zip at its entry name
                                        // plus icon_folder.png; for example, folder_masks/Blue/
                                        // gives folder_masks/Blue/icon_folder.png.
                                        FileUtils.extractNamedEntry(zipFile, fileManager.getFolder() + "icon_folder.png", folderIconFile);
                                    }
                                }
                            }
                            // This runs for every choice, so picking stock for both is still
                            // recorded in the theme XML.
                            ThemeXmlWriter.updateMaskSettings(fileManager, fileManager.getIconMask(), fileManager.getFolder());
                            messageHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On failure, the full stack trace becomes the text of the error
                            // dialog.
                            messageHandler.sendMessage(messageHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
                // The fragment is popped at once; the worker keeps running and reports through the
                // progress dialog built on context.
                getFragmentManager().popBackStack();
            }

        });
        // Restores the saved choices; a name with no matching entry falls back to row 0, stock.
        appsSpinner.setSelection(iconAdapter.findIconPosition(fileManager.getIconMask()));
        folderSpinner.setSelection(folderAdapter.findFolderPosition(fileManager.getFolder()));
        // The listener is attached after the rows are selected in code; its first call is still
        // absorbed by spinnerReady.
        folderSpinner.setOnItemSelectedListener(new SourceSelectListener(this));
        return view;
    }

    /**
     * Lists the installed apps that answer any of six launcher theme intents, each package once,
     * optionally behind a leading placeholder row.
     */
    class AppAdapter extends BaseAdapter {
        private Context context;
        private List<ApplicationInfo> apps;
        private PackageManager packageManager;
        private boolean showPlaceholder;

        public AppAdapter(Context context, boolean showPlaceholder) {
            this.context = context;
            this.showPlaceholder = showPlaceholder;
            packageManager = context.getPackageManager();
            List<ResolveInfo> adwThemes = packageManager.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), PackageManager.GET_META_DATA);
            List<ResolveInfo> goThemes = packageManager.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), PackageManager.GET_META_DATA);
            List<ResolveInfo> atomThemes = packageManager.queryIntentActivities(new Intent("com.dlto.atom.launcher.THEME"), PackageManager.GET_META_DATA);
            List<ResolveInfo> novaThemes = packageManager.queryIntentActivities(new Intent("com.novalauncher.THEME"), PackageManager.GET_META_DATA);
            List<ResolveInfo> nextThemes = packageManager.queryIntentActivities(new Intent("com.gtp.nextlauncher.theme"), PackageManager.GET_META_DATA);
            List<ResolveInfo> turboThemes = packageManager.queryIntentActivities(new Intent("com.phonemetra.turbo.launcher.icons.ACTION_PICK_ICON"), PackageManager.GET_META_DATA);
            List<ResolveInfo> themes = new ArrayList<ResolveInfo>(adwThemes);
            themes.addAll(goThemes);
            themes.addAll(atomThemes);
            themes.addAll(novaThemes);
            themes.addAll(nextThemes);
            themes.addAll(turboThemes);
            apps = new ArrayList<ApplicationInfo>();
            boolean found = false;
            // A package that matches several intents is added once, at the place where it is first
            // found.
            for (ResolveInfo resolveInfo : themes) {
                try {
                    found = false;
                    for (ApplicationInfo app : apps) {
                        if (app.packageName.equals(resolveInfo.activityInfo.packageName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // An app whose info can't be read is skipped by the empty catch.
                        apps.add(packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA));
                    }
                } catch (Exception ex) {

                }
            }
        }

        @Override
        public int getCount() {
            // The placeholder adds one row, so n apps give n + 1 rows.
            return showPlaceholder ? apps.size() + 1 : apps.size();
        }

        @Override
        public ApplicationInfo getItem(int i) {
            // Row 0 is the placeholder and returns null; every other row shifts down by one, so
            // row 3 returns apps[2].
            if (showPlaceholder) {
                if (i == 0) return null;
                --i;
            }
            return apps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View reuseView, ViewGroup viewGroup) {
            if (showPlaceholder) {
                if (i == 0) {
                    // The placeholder is the only bare TextView, so a recycled TextView can be
                    // returned as it is.
                    if (reuseView instanceof TextView)
                        return reuseView;
                    //We must create text view with height of list items
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    TextView result = new TextView(context);
                    result.setGravity(Gravity.CENTER);
                    result.setLayoutParams(params);
                    result.setText(R.string.non_selected);
                    return result;
                } else {
                    --i;
                    // A recycled placeholder view lacks the app row's children, so it is dropped
                    // and a row layout is inflated below.
                    if (reuseView != null) {
                        if (reuseView instanceof TextView)
                            reuseView = null;
                    }
                }
            }
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            if (reuseView == null) {
                reuseView = layoutInflater.inflate(R.layout.app_spinneritem, viewGroup, false);
            }
            ImageView image = (ImageView) reuseView.findViewById(R.id.iconImage);
            TextView text = (TextView) reuseView.findViewById(R.id.iconText);
            image.setImageDrawable(apps.get(i).loadIcon(packageManager));
            text.setText(apps.get(i).loadLabel(packageManager));
            return reuseView;
        }
    }

    /**
     * Rows for the icon mask spinner: row 0 is stock, and row i shows iconEntries[i - 1] with its
     * name and image.
     */
    class IconAdapter extends BaseAdapter {
        private Context context;
        private boolean showPreview;

        IconAdapter(Context context, boolean showPreview) {
            this.showPreview = showPreview;
            this.context = context;
        }

        /**
         * Returns the name stored in the theme: stock for row 0, otherwise the entry name, which
         * findIconPosition maps back to a row.
         */
        public String getIconName(int i) {
            if (i == 0)
                return "stock";
            return iconEntries.get(i - 1).mFileName;
        }

        @Override
        public int getCount() {
            return iconEntries.size() + 1;
        }

        @Override
        public ZipResourceFile.ZipEntryRO getItem(int i) {
            if (i < 1) return null;
            return iconEntries.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View reuseView, ViewGroup viewGroup) {
            if (i == 0) {
                if (reuseView instanceof TextView)
                    return reuseView;
                final DisplayMetrics dm = viewGroup.getContext().getResources().getDisplayMetrics();
                //We must create text view with height of list items
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm)));
                TextView result = new TextView(viewGroup.getContext());
                result.setGravity(Gravity.CENTER);
                result.setLayoutParams(params);
                result.setText(R.string.stock);
                return result;
            }
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            if (reuseView == null) {
                reuseView = layoutInflater.inflate(R.layout.app_spinneritem, viewGroup, false);
            } else {
                // A recycled stock TextView has no image or text child, so a row layout is
                // inflated in its place.
                if (reuseView instanceof TextView) {
                    reuseView = layoutInflater.inflate(R.layout.app_spinneritem, viewGroup, false);
                }
            }
            ImageView image = (ImageView) reuseView.findViewById(R.id.iconImage);
            TextView text = (TextView) reuseView.findViewById(R.id.iconText);
            // Shows the text between the first separator and the last character; for example,
            // icons_masks/Round/ shows Round.
            text.setText(iconEntries.get(i - 1).mFileName.substring(iconEntries.get(i - 1).mFileName.indexOf(File.separator) + 1, iconEntries.get(i - 1).mFileName.length() - 1));
            try {
                // showPreview decides which file of the entry is shown; any failure to read or
                // decode it leaves the image empty.
                String fileName = iconEntries.get(i - 1).mFileName + (showPreview ? "Preview.png" : "icon_folder.png");
                Drawable d = Drawable.createFromStream(FileUtils.tryOpenEntryStream(zipFile, fileName), null);
                Glide
                        .with(context)
                        .load("")
                        .placeholder(d)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(image);
            } catch (Exception ex) {
                image.setImageDrawable(null);
            }
            return reuseView;
        }

        /**
         * Returns the row of the first entry whose name matches ignoring case, which is the entry
         * index plus 1; stock and any unmatched name give row 0.
         */
        public int findIconPosition(final String name) {
            int i = 0;
            for (i = 0; i < iconEntries.size(); i++) {
                if (iconEntries.get(i).mFileName.equalsIgnoreCase(name)) {
                    return i + 1;
                }
            }
            return 0;
        }
    }

    /**
     * Rows for the folder icon spinner: 0 is stock, 1 is custom and shows selectedFile, and row i
     * ≥ 2 shows folderEntries[i - 2].
     */
    class FolderAdapter extends BaseAdapter {
        private Context context;
        /**
         * The custom image in tempDir, set from the current theme, a gallery crop or an icon pack
         * pick; Done moves it into the icons directory.
         */
        File selectedFile = null;

        FolderAdapter(FragmentActivity fragmentActivity, boolean showPreview) {
            context = fragmentActivity;
        }

        File getSelectedFile() {
            return selectedFile;
        }

        @Override
        public int getCount() {
            // Two fixed rows come before the entries, so n entries give n + 2 rows.
            return folderEntries.size() + 2;
        }

        @Override
        public ZipResourceFile.ZipEntryRO getItem(int i) {
            if (i < 2) return null;
            return folderEntries.get(i - 2);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View reuseView, ViewGroup viewGroup) {
            if (i == 0) {
                if (reuseView instanceof TextView)
                    return reuseView;
                final DisplayMetrics dm = viewGroup.getContext().getResources().getDisplayMetrics();
                //We must create text view with height of list items
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm)));
                TextView result = new TextView(viewGroup.getContext());
                result.setGravity(Gravity.CENTER);
                result.setLayoutParams(params);
                result.setText(R.string.stock);
                return result;
            }
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            if (reuseView == null) {
                reuseView = layoutInflater.inflate(R.layout.app_spinneritem, viewGroup, false);
            } else {
                if (reuseView instanceof TextView) {
                    reuseView = layoutInflater.inflate(R.layout.app_spinneritem, viewGroup, false);
                }
            }
            ImageView image = (ImageView) reuseView.findViewById(R.id.iconImage);
            TextView text = (TextView) reuseView.findViewById(R.id.iconText);
            if (i == 1) {
                text.setText(R.string.custom);
                try {
                    if (selectedFile != null) {
                        // A selected file that no longer exists is forgotten and the image is
                        // cleared.
                        if (!selectedFile.exists()) {
                            selectedFile = null;
                            image.setImageDrawable(null);
                        }
                        Glide
                                .with(context)
                                .load(Uri.fromFile(selectedFile))
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(image);
                    } else {
                        image.setImageDrawable(null);
                    }
                } catch (Exception ex) {
                    image.setImageDrawable(null);
                }
            } else {
                // Same labelling as the icon rows; for example, folder_masks/Blue/ shows Blue.
                text.setText(folderEntries.get(i - 2).mFileName.substring(folderEntries.get(i - 2).mFileName.indexOf(File.separator) + 1, folderEntries.get(i - 2).mFileName.length() - 1));
                try {
                    String fileName = folderEntries.get(i - 2).mFileName + "icon_folder.png";
                    Drawable d = Drawable.createFromStream(FileUtils.tryOpenEntryStream(zipFile, fileName), null);
                    Glide
                            .with(context)
                            .load("")
                            .placeholder(d)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(image);
                } catch (Exception ex) {
                    image.setImageDrawable(null);
                }
            }
            return reuseView;
        }

        void setSelectedFile(File file) {
            selectedFile = file;
            // Refreshing here makes row 1 show the new file at once.
            this.notifyDataSetChanged();
        }

        /**
         * stock and custom are reserved names; any other row returns its entry name, for example
         * folder_masks/Blue/.
         */
        public String getFolderName(int i) {
            if (i == 0)
                return "stock";
            else if (i == 1)
                return "custom";
            return folderEntries.get(i - 2).mFileName;
        }

        /**
         * Entry names are checked first, then the two reserved names; for example, custom gives
         * row 1, and an unknown name gives row 0.
         */
        public int findFolderPosition(final String name) {
            int i = 0;
            for (i = 0; i < folderEntries.size(); i++) {
                if (folderEntries.get(i).mFileName.equalsIgnoreCase(name)) {
                    return i + 2;
                }
            }
            if (name.equalsIgnoreCase("stock")) return 0;
            else if (name.equalsIgnoreCase("custom")) return 1;
            return 0;
        }
    }

    /**
     * Lists the drawable names that an installed icon pack app declares in its drawable.xml,
     * keeping only those that resolve to a drawable in that app. A (Current) row comes first. If
     * the list can't be found or read, it stays empty.
     */
    class IconPackAdapter extends BaseAdapter {
        private List<String> icons = new ArrayList<String>();
        private Context context;
        private ApplicationInfo packInfo;
        private Resources packResources = null;
        private List<String> filteredIcons;

        public IconPackAdapter(Context context, ApplicationInfo application) {
            this.context = context;
            this.packInfo = application;
            try {
                packResources = context.getPackageManager().getResourcesForApplication(application);
                // The list is looked up first as the app's xml resource named drawable, then as
                // the asset drawable.xml, and then as icons/res/xml/drawable.xml.
                int id = packResources.getIdentifier("drawable", "xml", application.packageName);
                XmlPullParser parser = null;
                InputStream fis = null;
                if (id > 0) {
                    parser = packResources.getXml(id);
                } else {
                    try {
                        fis = packResources.getAssets().open("drawable.xml");
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        parser = factory.newPullParser();
                        parser.setInput(fis, "utf-8");
                    } catch (IOException e2) {
                        try {
                            fis = packResources.getAssets().open("icons/res/xml/drawable.xml");
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            parser = factory.newPullParser();
                            parser.setInput(fis, "utf-8");
                        } catch (IOException e3) {
                        }
                    }
                }
                if (parser != null) {
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("item")) {
                                // Only item tags whose single attribute is drawable count; for
                                // example, <item drawable="ic_phone"/> adds ic_phone if the app
                                // has that drawable.
                                if (parser.getAttributeCount() == 1) {
                                    if (parser.getAttributeName(0).equals("drawable")) {
                                        String drawableName = parser.getAttributeValue(0);
                                        int iconId = packResources.getIdentifier(drawableName, "drawable", application.packageName);
                                        if (iconId > 0) {
                                            icons.add(drawableName);
                                        }
                                    }
                                }
                            }
                        }
                        eventType = parser.next();
                    }
                    // The list is read; its asset stream or resource parser is closed.
                    if (fis != null) fis.close();
                    else ((XmlResourceParser) parser).close();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Can't load the icon pack data!\r\nPlease report us")
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    // The adapter is built on IconPackLoader's worker thread, so the dialog is made
                    // and shown on the main one.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            builder.create().show();
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (XmlPullParserException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Can't parse the icon pack data!\r\nPlease report us")
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        builder.create().show();
                    }
                });
            } catch (IOException e) {
            }
            // The adapter starts unfiltered; filter replaces this list with a subset of icons.
            filteredIcons = new ArrayList<String>(icons);
        }

        /**
         * Returns null when the name doesn't resolve in the pack.
         */
        public Drawable getIconDrawable(final String name) {
            Drawable d = null;
            int id = packResources.getIdentifier(name, "drawable", packInfo.packageName);
            if (id > 0) {
                d = ResourcesCompat.getDrawable(packResources, id, null);
            }
            return d;
        }

        /**
         * Keeps the names that contain the lowercased constraint once underscores are read as
         * spaces; for example, "phone" matches ic_phone_dialer, and an empty constraint keeps
         * every name.
         */
        public void filter(final String constraint) {
            List<String> subItems = new ArrayList<String>();
            for (String entry : icons) {
                if (entry.replace('_', ' ').contains(constraint.toLowerCase())) {
                    subItems.add(entry);
                }
            }
            filteredIcons = subItems;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Row 0 is (Current), so position i shows filteredIcons[i - 1].
            return filteredIcons.size() + 1;
        }

        @Override
        public String getItem(int i) {
            if (i == 0) {
                return "(Current)";
            } else {
                return filteredIcons.get(i - 1);
            }
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View reuseView, ViewGroup viewGroup) {
            if (i == 0) {
                if (reuseView instanceof TextView) return reuseView;
                final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                //We must create text view with height of list items
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm)));
                TextView result = new TextView(context);
                result.setGravity(Gravity.CENTER);
                result.setLayoutParams(params);
                result.setText(R.string.current_item);
                return result;
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                if (reuseView == null)
                    reuseView = layoutInflater.inflate(R.layout.app_spinneritem, viewGroup, false);
                else {
                    if (reuseView instanceof TextView) {
                        reuseView = layoutInflater.inflate(R.layout.app_spinneritem, viewGroup, false);
                    }
                }
                ImageView image = (ImageView) reuseView.findViewById(R.id.iconImage);
                TextView text = (TextView) reuseView.findViewById(R.id.iconText);
                // Names are shown with underscores as spaces, the same form that filter matches
                // against.
                text.setText(filteredIcons.get(i - 1).replace('_', ' '));

                Glide
                        .with(context)
                        .load("")
                        .placeholder(getIconDrawable(filteredIcons.get(i - 1)))
                        .into(image);
                return reuseView;
            }
        }
    }
}
