/*
 * Tests the Icons section's mask screen and icon-pack screen, using icon-pack apps that the test
 * itself builds and registers with Robolectric's package manager. installPack builds a real apk
 * with the external aapt tool and hands its Resources to ShadowPackageManager, so the app reads
 * the pack's xml and drawables as if it were installed. It also registers an activity that answers
 * the pack intent action. The tests then pick from spinners and dialogs, and check the files under
 * icons/res, the settings.xml tags, and the state restored after reopening. Shared navigation and
 * file helpers come from EditorScreensTest.
 */
package com.torbera.miuithemecreator;

import static com.torbera.miuithemecreator.AppHost.current;
import static com.torbera.miuithemecreator.AppHost.waitUntil;
import static com.torbera.miuithemecreator.EditorScreensTest.bytes;
import static com.torbera.miuithemecreator.EditorScreensTest.done;
import static com.torbera.miuithemecreator.EditorScreensTest.expansionEntry;
import static com.torbera.miuithemecreator.EditorScreensTest.openSection;
import static com.torbera.miuithemecreator.EditorScreensTest.pngSize;
import static com.torbera.miuithemecreator.EditorScreensTest.project;
import static com.torbera.miuithemecreator.EditorScreensTest.reopen;
import static com.torbera.miuithemecreator.EditorScreensTest.tag;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.zip.ZipFile;

/** J9, J10: Icons → Mask (mask set, folder icon from a set, the gallery or an icon pack) and Icons → Pack. */
@RunWith(RobolectricTestRunner.class)
public class IconScreensTest {
    /**
     * These package names exist only in the shadow package manager, and APP is the one component
     * in the appfilter that is installed.
     */
    static final String PACK = "org.example.iconpack";
    static final String APP = "org.example.app";

    /**
     * The host's part: an installed icon-pack app whose activity answers the ADW theme action; its
     * apk (built by aapt) holds ic_app and, withData, the appfilter and drawable lists.
     */
    static File installPack(String pkg, boolean withData) throws Exception {
        // Each package gets its own temporary folder, which holds both the aapt sources and the
        // built apk.
        File dir = RuntimeEnvironment.getTempDirectory().create(pkg).toFile();
        write(new File(dir, "AndroidManifest.xml"), "<manifest package=\"" + pkg + "\"/>");
        if (withData) {
            write(new File(dir, "res/xml/appfilter.xml"), "<resources>"
                    + "<item component=\"ComponentInfo{" + APP + "/" + APP + ".Main}\" drawable=\"ic_app\"/>"
                    + "<item component=\"ComponentInfo{org.example.gone/org.example.gone.Main}\" drawable=\"ic_app\"/>" // not installed
                    + "</resources>");
            write(new File(dir, "res/xml/drawable.xml"), "<resources><item drawable=\"ic_app\"/></resources>");
        }
        File icon = new File(dir, "res/drawable-nodpi/ic_app.png");
        icon.getParentFile().mkdirs();
        // The pack's only drawable is a 48×48 red PNG. Its stored size appears again in the
        // icon-pack test.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(icon)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File apk = new File(dir, "pack.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml",
                "-S", dir + "/res", "-F", apk.getPath()).inheritIO().start();
        // aapt must be on the PATH. A non-zero exit, or a missing tool, fails the test here.
        assertEquals(0, aapt.waitFor());
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Resources own = RuntimeEnvironment.getApplication().getResources();
        // The Resources built over the apk are registered under the package name, so lookups of
        // the pack's own resources go to the apk.
        ShadowPackageManager.resources.put(pkg, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
        // The pack's activity answers the theme action string, which is how the app finds
        // installed packs.
        install(pkg, new IntentFilter("org.adw.launcher.THEMES"));
        return apk;
    }

    /** The pack, with data, and the launcher app APP that its appfilter names. */
    static void installPackAndApp() throws Exception {
        installPack(PACK, true);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install(APP, launcher);
    }

    /** Installs an app whose activity <pkg>.Main answers filter. */
    static void install(String pkg, IntentFilter filter) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // The activity is registered before its filter is added.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A new project's Icons menu, then one of its screens. */
    static MainActivity openIcons(String name, int button, Class<?> screen) throws Exception {
        MainActivity activity = AppHost.openProject(name);
        openSection(activity, 2, IconsFragment.class);
        activity.findViewById(button).performClick();
        waitUntil(() -> screen.isInstance(current(activity)));
        return activity;
    }

    /** Folder spinner → "custom": the "from where" dialog, answered with source (0 pack, 1 gallery). */
    static void chooseCustomFolder(MainActivity activity, int source) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // laid out: the spinner's first report
        ((Spinner) activity.findViewById(R.id.foldersIconsMaskSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog from = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.from_where_icon), shadowOf(from).getTitle().toString());
        // Item 0 continues with an icon pack and item 1 with the gallery.
        shadowOf(from).clickOnItem(source);
    }

    static void waitForMessage(String message) throws Exception {
        // Every shown dialog is searched, not only the latest, so a progress or list dialog opened
        // later cannot hide the message. The match is a prefix.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(message)));
    }

    @Test
    public void maskSetAndFolderFromSetThenNewSetWithStockFolder() throws Exception {
        MainActivity activity = openIcons("Mask", R.id.iconMaskButton, IconMaskFragment.class);
        ((Spinner) activity.findViewById(R.id.appsIconsMaskSpinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.foldersIconsMaskSpinner)).setSelection(3);
        done(activity, IconsFragment.class);
        File icons = new File(project("Mask"), "icons/res");
        // A mask set brings three files, the mask, border and background, and a folder set adds
        // icon_folder.png.
        assertEquals(Set.of("icon_mask.png", "icon_border.png", "icon_background_1.png", "icon_folder.png"), Set.of(icons.list()));
        assertArrayEquals(expansionEntry("icons_masks/Circle/icon_mask.png"), bytes(new File(icons, "icon_mask.png")));
        assertArrayEquals(expansionEntry("folder_masks/Orange/icon_folder.png"), bytes(new File(icons, "icon_folder.png")));
        assertEquals("icons_masks/Circle/", tag("Mask", "icon_mask"));
        // The tag name is spelled foldr_mask in settings.xml.
        assertEquals("folder_masks/Orange/", tag("Mask", "foldr_mask"));

        reopen(activity);
        openSection(activity, 2, IconsFragment.class);
        activity.findViewById(R.id.iconMaskButton).performClick();
        waitUntil(() -> current(activity) instanceof IconMaskFragment);
        assertEquals(1, ((Spinner) activity.findViewById(R.id.appsIconsMaskSpinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.foldersIconsMaskSpinner)).getSelectedItemPosition());
        ((Spinner) activity.findViewById(R.id.appsIconsMaskSpinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.foldersIconsMaskSpinner)).setSelection(0);
        done(activity, IconsFragment.class);
        assertArrayEquals(expansionEntry("icons_masks/Square/icon_mask.png"), bytes(new File(icons, "icon_mask.png")));
        assertFalse(new File(icons, "icon_folder.png").exists());
        assertEquals("stock", tag("Mask", "foldr_mask"));
    }

    @Test
    public void folderCustomFromGalleryIsCroppedSquare() throws Exception {
        MainActivity activity = openIcons("Gallery", R.id.iconMaskButton, IconMaskFragment.class);
        chooseCustomFolder(activity, 1);
        // A 60×40 photo is cropped to the square of its shorter side, 40×40. The centre pixel at
        // (20, 20) stays blue.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File image = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
        image.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(image)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppHost.pickAndCrop(activity, image);
        done(activity, IconsFragment.class);
        Bitmap folder = BitmapFactory.decodeFile(new File(project("Gallery"), "icons/res/icon_folder.png").getPath());
        assertEquals("40x40", folder.getWidth() + "x" + folder.getHeight());
        assertEquals(Color.BLUE, folder.getPixel(20, 20));
        assertEquals("custom", tag("Gallery", "foldr_mask"));
    }

    @Test
    public void folderCustomFromIconPack() throws Exception {
        File apk = installPack(PACK, true);
        MainActivity activity = openIcons("FromPack", R.id.iconMaskButton, IconMaskFragment.class);
        chooseCustomFolder(activity, 0);
        // Item 1 in the pack list is chosen, and the wait below lasts until the pack's icon list
        // has appeared in the latest dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iconsListView) != null);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iconsListView);
        assertEquals("ic_app", list.getAdapter().getItem(1));
        // Adapter item 1 is ic_app.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        done(activity, IconsFragment.class);
        try (ZipFile zip = new ZipFile(apk)) { // the pack's icon as stored
            // aapt stores the drawable under drawable-nodpi-v4, and the folder icon must equal
            // those stored bytes exactly.
            assertArrayEquals(zip.getInputStream(zip.getEntry("res/drawable-nodpi-v4/ic_app.png")).readAllBytes(),
                    bytes(new File(project("FromPack"), "icons/res/icon_folder.png")));
        }
        assertEquals("custom", tag("FromPack", "foldr_mask"));
    }

    /** A pack applied over a mask set keeps the set's mask, border and background, also in the export. */
    @Test
    public void iconPackOverMaskSetInstalledOnlyThenAll() throws Exception {
        installPackAndApp();
        MainActivity activity = openIcons("Pack", R.id.iconMaskButton, IconMaskFragment.class);
        ((Spinner) activity.findViewById(R.id.appsIconsMaskSpinner)).setSelection(2);
        done(activity, IconsFragment.class);
        activity.findViewById(R.id.iconPackButton).performClick();
        waitUntil(() -> current(activity) instanceof IconPackFragment);
        CheckBox installedOnly = activity.findViewById(R.id.installedOnlyCheckBox);
        // Include installed only starts ticked, so only APP's icon is written, named after its
        // package.
        assertTrue(installedOnly.isChecked());
        ((Spinner) activity.findViewById(R.id.iconPackSpinner)).setSelection(1);
        done(activity, IconsFragment.class);
        File icons = new File(project("Pack"), "icons/res");
        assertEquals(Set.of("icon_mask.png", "icon_border.png", "icon_background_1.png", APP + ".png"), Set.of(icons.list()));
        // The installed app's icon keeps the pack drawable's 48×48 size.
        assertArrayEquals(new int[]{48, 48}, pngSize(new File(icons, APP + ".png")));
        assertEquals(PACK, tag("Pack", "icon_pack"));
        assertEquals("true", tag("Pack", "include_installed_only"));

        reopen(activity);
        openSection(activity, 2, IconsFragment.class);
        activity.findViewById(R.id.iconPackButton).performClick();
        waitUntil(() -> current(activity) instanceof IconPackFragment);
        assertEquals(1, ((Spinner) activity.findViewById(R.id.iconPackSpinner)).getSelectedItemPosition());
        activity.findViewById(R.id.installedOnlyCheckBox).performClick();
        done(activity, IconsFragment.class);
        // Unticking adds the icon for the component that is not installed, named after its
        // activity class.
        assertEquals(Set.of("icon_mask.png", "icon_border.png", "icon_background_1.png", APP + ".png", "org.example.gone.Main.png"),
                Set.of(icons.list()));
        // This icon is 192×192, not 48×48 like the installed app's icon.
        assertArrayEquals(new int[]{192, 192}, pngSize(new File(icons, "org.example.gone.Main.png")));
        assertEquals("false", tag("Pack", "include_installed_only"));

        reopen(activity);
        // After the reopen, the export's icons part still holds the mask set's background at
        // xxhdpi.
        Set<String> packed = AppHost.packed(AppHost.export(activity), "icons");
        assertTrue(packed.toString(), packed.contains("res/drawable-xxhdpi/icon_background_1.png"));
    }

    /** None deletes the pack's icons and saves the empty pack name, so the next start shows None. */
    @Test
    public void iconPackNoneIsSaved() throws Exception {
        installPackAndApp();
        MainActivity activity = openIcons("None", R.id.iconPackButton, IconPackFragment.class);
        ((Spinner) activity.findViewById(R.id.iconPackSpinner)).setSelection(1);
        done(activity, IconsFragment.class);
        assertEquals(PACK, tag("None", "icon_pack"));
        activity.findViewById(R.id.iconPackButton).performClick();
        waitUntil(() -> current(activity) instanceof IconPackFragment);
        ((Spinner) activity.findViewById(R.id.iconPackSpinner)).setSelection(0);
        // Done is tapped directly, and the wait is for the screen only, not for the progress
        // dialog that done() would also wait on.
        activity.findViewById(R.id.doneButton).performClick();
        waitUntil(() -> current(activity) instanceof IconsFragment);
        // No mask set was applied in this project, so choosing None leaves icons/res empty.
        assertEquals(0, new File(project("None"), "icons/res").list().length);
        assertEquals("", tag("None", "icon_pack"));

        reopen(activity);
        openSection(activity, 2, IconsFragment.class);
        activity.findViewById(R.id.iconPackButton).performClick();
        waitUntil(() -> current(activity) instanceof IconPackFragment);
        // An empty icon_pack tag restores the spinner to position 0, None.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.iconPackSpinner)).getSelectedItemPosition());
    }

    @Test
    public void packWithoutDataShowsItsMessageOnBothScreens() throws Exception {
        installPack(PACK, false);
        MainActivity activity = openIcons("Bare", R.id.iconPackButton, IconPackFragment.class);
        ((Spinner) activity.findViewById(R.id.iconPackSpinner)).setSelection(1);
        activity.findViewById(R.id.doneButton).performClick();
        // A pack without appfilter or drawable lists shows cant_load_icon_pack, still returns to
        // the Icons menu, and saves an empty pack name.
        waitForMessage(activity.getString(R.string.cant_load_icon_pack));
        waitUntil(() -> current(activity) instanceof IconsFragment);
        assertEquals("", tag("Bare", "icon_pack"));

        activity.findViewById(R.id.iconMaskButton).performClick();
        waitUntil(() -> current(activity) instanceof IconMaskFragment);
        chooseCustomFolder(activity, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The mask screen's pack path reports the failure with this fixed English text instead of
        // the string resource.
        waitForMessage("Can't load the icon pack data!");
    }
}
