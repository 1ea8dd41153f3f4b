/*
 * Loads an icon pack's appfilter into the shared static iconEntries tree, looks icons up in it,
 * and holds the Runnable that builds the pack's picker dialog off the main thread. iconEntries
 * holds one entry per target package. Each entry has an optional package-wide drawable and child
 * entries per activity. loadIconPack rebuilds the tree and the get methods only read it, so a
 * lookup sees the icons of the last pack loaded. Every lookup first tries the pack's drawable,
 * resolved in the pack's own resources, and otherwise falls back to the installed app's or
 * activity's own icon.
 */
package com.torbera.miuithemecreator;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the chosen icon pack and builds the picker dialog on a worker thread. It then sends the
 * builder to resultHandler, which creates and shows the dialog. position is the appAdapter row of
 * the chosen pack. The static part reads a pack's appfilter into iconEntries and resolves the
 * icons it names.
 */
public class IconPackLoader implements Runnable {

    /**
     * run() reaches the fragment, and through it the context and appAdapter, only by walking this
     * listener's dialogListener.selectListener chain.
     */
    final IconPackItemListener itemListener;
    final int position;
    final Handler resultHandler;

    IconPackLoader(IconPackItemListener iconpackitemlistener, int position, Handler handler)
    {
        itemListener = iconpackitemlistener;
        this.position = position;
        resultHandler = handler;
    }

    @Override
    public void run()
    {
        // The slow part is the constructor, because it parses the pack's drawable XML.
        final IconMaskFragment.IconPackAdapter adapter = itemListener.dialogListener.selectListener.fragment.new IconPackAdapter(itemListener.dialogListener.selectListener.fragment.context, itemListener.dialogListener.selectListener.fragment.appAdapter.getItem(position));
        // The builder is only configured here; creating and showing the dialog is left to whoever
        // handles the message sent at the end.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(itemListener.dialogListener.selectListener.fragment.context);
        // With a null root the inflated layout's own layout parameters are dropped; setView below
        // supplies the parent instead.
        LinearLayout linearlayout = (LinearLayout)LayoutInflater.from(itemListener.dialogListener.selectListener.fragment.context).inflate(R.layout.fragment_pack_icon_picker, null);
        final EditText searchText = (EditText)linearlayout.findViewById(R.id.searchEditText);
        final ImageView clearButton = (ImageView)linearlayout.findViewById(R.id.clearSearchButton);
        ListView listview = (ListView)linearlayout.findViewById(R.id.iconsListView);
        // The list is filtered again after every edit. Clearing the text filters with "", which
        // shows every icon.
        searchText.addTextChangedListener(new TextWatcher() {
        	@Override
        	public void afterTextChanged(Editable editable) {
        		adapter.filter(editable.toString());
        	}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
        });
        // Setting "" fires afterTextChanged, so the clear button also resets the filter.
        clearButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View view) {
        		searchText.setText("");
        	}
        });
        listview.setOnItemClickListener(new IconItemClickListener(this, adapter));
        listview.setAdapter(adapter);
        builder.setTitle(R.string.select_icon_for_app);
        builder.setNegativeButton(R.string.cancel, new IconPickerCancelListener(this));
        builder.setView(linearlayout);
        // The builder goes in obj. DialogHandler does not check the message code.
        resultHandler.sendMessage(resultHandler.obtainMessage(0, builder));
    }

    /**
     * Node of the icon tree. At the top level, name is a target package name. Among children, name
     * is an activity class name as written in the appfilter. Only top-level entries get children
     * from loadIconPack.
     */
    static class IconEntry {
        public String name;
        public List<IconEntry> children = new ArrayList<>();

        public IconEntry(String name) {
            this.name = name;
        }
    }

    /**
     * drawableName is a drawable resource name, and packageName is the icon pack that owns it, not
     * the target app. Both null means the entry carries no icon of its own and only its children
     * do.
     */
    static class ComponentIconEntry extends IconEntry {
        public String drawableName;
        public String packageName;

        public ComponentIconEntry(String name, String drawableName, String packageName) {
            super(name);
            this.drawableName = drawableName;
            this.packageName = packageName;
        }
    }

    /**
     * Icon taken from a file on disk; lookups use it only when the file exists and can be read.
     */
    static class FileIconEntry extends IconEntry {
        public File iconFile;

        protected FileIconEntry() {
            super(null);
        }
    }

    /**
     * Shared by every static method. loadIconPack swaps in a new list, so an earlier pack's
     * entries are gone once a new load starts, even if that load then fails.
     */
    static List<IconEntry> iconEntries = new ArrayList<>();

    /**
     * Fills iconEntries from the pack app's appfilter, tried in order as a compiled XML resource,
     * then assets appfilter.xml, then assets icons/res/xml/appfilter.xml. Each item's component,
     * in the form ComponentInfo{package/activity}, becomes a package entry and, where the activity
     * gets its own icon, a child under it. With checkExist true, items for packages that are not
     * installed are skipped.
     */
    static void loadIconPack(Context context, ApplicationInfo app, boolean checkExist) {
        iconEntries = new ArrayList<>();

        // Fetched once, and only scanned when checkExist is true.
        List<ApplicationInfo> installedPackages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        try {
            // Throws NameNotFoundException when the pack app is gone; that is caught below without
            // any dialog and leaves iconEntries as the empty list made above.
            Resources resources = context.getPackageManager().getResourcesForApplication(app);
            int appfilterid = resources.getIdentifier("appfilter", "xml", app.packageName);
            XmlPullParser parser = null;
            InputStream is = null;
            // getIdentifier gives 0 when the pack has no such resource, which sends the search on
            // to the assets.
            if (appfilterid > 0) {
                parser = resources.getXml(appfilterid);
            } else {
                try {
                    is = resources.getAssets().open("appfilter.xml");
                    // Asset files are raw XML and need a pull parser of their own, while the
                    // compiled resource above comes ready to parse.
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    parser.setInput(is, "utf-8");
                } catch (IOException e1) {
                    // The second asset path is tried only when the first is missing. If both fail,
                    // parser stays null and the cant_load_icon_pack dialog is shown below.
                    try {
                        is = resources.getAssets().open("icons/res/xml/appfilter.xml");
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        parser = factory.newPullParser();
                        parser.setInput(is, "utf-8");
                    } catch (IOException e3) {
                    }
                }
            }

            // Launcher activities tell whether an item's activity declares its own icon; an icon
            // of 0 means it uses its app's icon.
            Intent startupIntent = new Intent(Intent.ACTION_MAIN, null);
            startupIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(startupIntent, 0);

            if (parser != null) {
                // Walks every parse event; only start tags named item are used, and everything
                // else is passed over.
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                        String component = null;
                        String drawable = null;

                        // If an attribute repeats, the last value wins.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equals("component")) {
                                component = parser.getAttributeValue(i);
                            } else if (parser.getAttributeName(i).equals("drawable")) {
                                drawable = parser.getAttributeValue(i);
                            }
                        }

                        if (drawable == null && component != null) {
                            // No drawable given: derive it from the component name.
                            int componentNameStart = component.indexOf("{") + 1;
                            int componentNameEnd = component.indexOf("}", componentNameStart);
                            if (componentNameEnd > componentNameStart) {
                                drawable = component.substring(componentNameStart, componentNameEnd)
                                        .toLowerCase(Locale.ROOT)
                                        .replace('.', '_')
                                        .replace('/', '_');
                                int drawableId = resources.getIdentifier(drawable, "drawable", app.packageName);
                                if (drawableId <= 0) {
                                    drawable = null;
                                }
                            }
                        }

                        if (drawable != null && component != null) {
                            // Splits on "/", "{" and "}". String.split drops the trailing empty
                            // string after "}", so ComponentInfo{com.example/com.example.Main}
                            // gives three parts and ComponentInfo{com.example} gives two. Any
                            // other shape leaves packageName null and the item is skipped.
                            String[] parts = component.split(
                                    "/|" +
                                            "\\{|" +
                                            "\\}"
                            );
                            String packageName = null;
                            String activityClass = null;
                            if (parts.length > 0 && parts[0].equalsIgnoreCase("ComponentInfo")) {
                                if (parts.length == 2) {
                                    packageName = parts[1];
                                    activityClass = null;
                                } else if (parts.length == 3) {
                                    packageName = parts[1];
                                    activityClass = parts[2];
                                }
                            }

                            if (packageName != null) {
                                boolean exists = false;
                                // With checkExist false every package counts as present, and the
                                // scan of installed apps is skipped.
                                if (!checkExist) {
                                    exists = true;
                                }
                                if (!exists) {
                                    for (ApplicationInfo installedPackage : installedPackages) {
                                        if (installedPackage.packageName.equals(packageName)) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                }

                                if (exists) {
                                    ActivityInfo component_info = null;
                                    // Needs an exact match of package and full class name. A null
                                    // activityClass never matches, so such items keep
                                    // component_info null.
                                    for (ResolveInfo launchable : launchables) {
                                        if (launchable.activityInfo.packageName.equals(packageName)
                                                && launchable.activityInfo.name.equals(activityClass)) {
                                            component_info = launchable.activityInfo;
                                            break;
                                        }
                                    }
                                    Boolean is_added = false;
                                    // Each package has at most one top-level entry, since a new
                                    // one is made only when this scan finds none.
                                    for (IconEntry entry : iconEntries) {
                                        if (entry.name.equals(packageName)) {
                                            // The package can have a different icon for each of their activities. Add the specific activity components
                                            if ((component_info == null || component_info.icon > 0) && activityClass != null) {
                                                entry.children.add(new ComponentIconEntry(activityClass, drawable, app.packageName));
                                            }

                                            // When the activity has no own icon, store the drawable on the package entry
                                            if (entry instanceof ComponentIconEntry && component_info != null && component_info.icon == 0) {
                                                ((ComponentIconEntry) entry).drawableName = drawable;
                                                ((ComponentIconEntry) entry).packageName = app.packageName;
                                            }
                                            is_added = true;

                                            break;
                                        }
                                    }

                                    if (!is_added) {
                                        // We couldn't find the package in our list. Let's add it
                                        IconEntry iEntry;
                                        // Same split as above, for the first item of a package. An
                                        // item without an activity class yields an entry with no
                                        // drawable and no children, so lookups for that package
                                        // fall back to the installed icon unless a later item adds
                                        // one.
                                        if (component_info != null && component_info.icon == 0) {
                                            // When the activity has no own icon, put the icon on the package entry
                                            iEntry = new ComponentIconEntry(packageName, drawable, app.packageName);
                                        } else {
                                            iEntry = new ComponentIconEntry(packageName, null, null);
                                            // Otherwise keep the icon per activity
                                            if (activityClass != null) {
                                                iEntry.children.add(new ComponentIconEntry(activityClass, drawable, app.packageName));
                                            }
                                        }
                                        iconEntries.add(iEntry);
                                    }
                                }
                            }
                        }
                    }
                }
                // The filter is read; its asset stream or resource parser is closed.
                if (is != null) is.close();
                else ((XmlResourceParser) parser).close();
            } else {
                // Show Popup
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.cant_load_icon_pack)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // Nothing to do here: the button already dismisses the dialog, and
                            // setCancelable(false) makes it the only way out.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                // This runs on a worker thread, so the dialog is made and shown on the main one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        alertDialogBuilder.create().show();
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (XmlPullParserException e2) {
            // Show Popup
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.cant_parse_icon_pack)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            // Entries read before the malformed XML stay in iconEntries; this dialog is posted to
            // the main looper like the one above.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    alertDialogBuilder.create().show();
                }
            });
        } catch (IOException e) {
            // Read or close errors are only logged, and the entries read so far are kept.
            e.printStackTrace();
        }
    }

    /**
     * Only a BitmapDrawable yields a bitmap. Any other icon type, such as a vector drawable, gives
     * null even when an icon exists.
     */
    static public Bitmap getIconBitmap(Context context, String packageName) {
        Drawable drawable = getIconDrawable(context, packageName);
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    static public Bitmap getActivityIconBitmap(Context context, String packageName, String activityName) {
        Drawable drawable = getActivityIconDrawable(context, packageName, activityName);
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * Finds the package's top-level entry and returns its package-wide pack drawable. When the
     * entry has no usable drawable, or the package is not listed, it returns the installed app's
     * icon, or null if the app is not installed.
     */
    static Drawable getIconDrawable(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        for (IconEntry iconEntry : iconEntries) {
            if (iconEntry.name.equals(packageName)) {
                // Package name saved
                if (iconEntry instanceof ComponentIconEntry) {
                    ComponentIconEntry fEntry = (ComponentIconEntry) iconEntry;
                    // An entry without a package-wide drawable skips this block and reaches the
                    // break below, going straight to the installed icon.
                    if (fEntry.drawableName != null && fEntry.packageName != null) {
                        try {
                            Resources resources;
                            resources = pm.getResourcesForApplication(fEntry.packageName);

                            int id = resources.getIdentifier(fEntry.drawableName, "drawable", fEntry.packageName);
                            if (id > 0)
                                return ResourcesCompat.getDrawable(resources, id, null);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        // A failed resolve keeps scanning. loadIconPack makes one entry per
                        // package, though, so in practice the loop ends and the installed icon is
                        // used.
                        continue;
                    }
                } else if (iconEntry instanceof FileIconEntry) {
                    FileIconEntry fEntry = (FileIconEntry) iconEntry;
                    if (fEntry.iconFile != null && fEntry.iconFile.exists() && fEntry.iconFile.canRead()) {
                        return Drawable.createFromPath(fEntry.iconFile.getPath());
                    }
                } else {
                    continue;
                }

                break;
            }
        }

        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (ai != null) {
                return ai.loadIcon(pm);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /**
     * Resolves an activity's icon in three steps. First comes a child entry for the activity. Next
     * comes the package-wide drawable, but only when the activity declares no icon of its own.
     * Last comes the activity's installed icon. Returns null only when nothing matched and the
     * activity cannot be looked up.
     */
    static public Drawable getActivityIconDrawable(Context context, String packageName, String activityName) {
        PackageManager pm = context.getPackageManager();

        ActivityInfo activityInfo = null;
        try {
            // Throws NameNotFoundException for an unknown activity. activityInfo then stays null,
            // which also rules out the package-wide fallback below.
            activityInfo = pm.getActivityInfo(new ComponentName(packageName, activityName), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        for (IconEntry iconEntry : iconEntries) {
            if (iconEntry.name.equals(packageName)) {
                // Find the specific Activity
                for (IconEntry iEntry : iconEntry.children) {
                    if (iEntry.name.equals(activityName)) {
                        if (iEntry instanceof ComponentIconEntry) {
                            ComponentIconEntry fEntry = (ComponentIconEntry) iEntry;
                            if (fEntry.drawableName != null && fEntry.packageName != null) {
                                try {
                                    Resources resources = pm.getResourcesForApplication(fEntry.packageName);

                                    int id = resources.getIdentifier(fEntry.drawableName, "drawable", fEntry.packageName);
                                    if (id > 0)
                                        return ResourcesCompat.getDrawable(resources, id, null);
                                } catch (PackageManager.NameNotFoundException ignored) {
                                }
                                // Moves on to the next child, which may be a duplicate entry for
                                // this same activity.
                                continue;
                            }
                        } else if (iEntry instanceof FileIconEntry) {
                            FileIconEntry fEntry = (FileIconEntry) iEntry;
                            if (fEntry.iconFile != null && fEntry.iconFile.exists() && fEntry.iconFile.canRead()) {
                                return Drawable.createFromPath(fEntry.iconFile.getPath());
                            }
                        } else {
                            continue;
                        }
                        break;
                    }
                }

                // Example: an activity with icon 0 and no child gets the package entry's drawable.
                // One with its own icon and no child skips ahead to activityInfo.loadIcon.
                if (activityInfo != null && activityInfo.icon == 0) {
                    // Fallback on package icon for specific Activity icon only when really necessary, ie : when the activity does not even have an icon
                    if (iconEntry instanceof ComponentIconEntry) {
                        ComponentIconEntry fEntry = (ComponentIconEntry) iconEntry;
                        if (fEntry.drawableName != null && fEntry.packageName != null) {
                            try {
                                Resources resources = pm.getResourcesForApplication(fEntry.packageName);

                                int id = resources.getIdentifier(fEntry.drawableName, "drawable", fEntry.packageName);
                                if (id > 0)
                                    return ResourcesCompat.getDrawable(resources, id, null);
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                            // Unlike the one in the child loop, this continue leaves the package
                            // entry and scans the remaining top-level entries.
                            continue;
                        }
                        break;
                    } else if (iconEntry instanceof FileIconEntry) {
                        FileIconEntry fEntry = (FileIconEntry) iconEntry;
                        if (fEntry.iconFile != null && fEntry.iconFile.exists() && fEntry.iconFile.canRead()) {
                            return Drawable.createFromPath(fEntry.iconFile.getPath());
                        }
                        break;
                    }
                }
            }
        }
        if (activityInfo != null) {
            // loadIcon gives the activity's icon, or its app's icon when the activity has none.
            return activityInfo.loadIcon(pm);
        }

        return null;
    }
}
