/*
 * Builds an .mtz theme by drawing tinted, rescaled PNGs from a ZipResourceFile into the resource
 * folders named by ThemeStorage's fileManager, then packing those folders with SevenZip.
 * buildTheme runs in one blocking pass: launcher icons, quick-settings toggles, then contacts, MMS
 * and Settings images, then the optional SystemUI, framework-res, home and toggle folders, and
 * last the whole data folder. It relies on shared static state from ThemeStorage. tempDir is
 * scratch space, projectDataDir holds the per-app archives, and themeDir with currentTheme sets
 * the output path. Progress text goes to a caller-supplied Handler, and a package certificate
 * check runs between stages and ends the process on a mismatch. The remaining methods pass work to
 * ThemePacker or reset stored preferences and scratch folders at start-up.
 */
package com.torbera.miuithemecreator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Process;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.torbera.SevenZip.SevenZip;
import com.torbera.miuithemecreator.model.ThemePacker;

import java.io.File;
import java.io.IOException;

import static com.torbera.miuithemecreator.ThemeStorage.currentTheme;
import static com.torbera.miuithemecreator.ThemeStorage.dataDir;
import static com.torbera.miuithemecreator.ThemeStorage.fileManager;
import static com.torbera.miuithemecreator.ThemeStorage.initialized;
import static com.torbera.miuithemecreator.ThemeStorage.tempDir;
import static com.torbera.miuithemecreator.ThemeStorage.themeDir;
import static com.torbera.miuithemecreator.ThemeStorage.projectDataDir;

/**
 * Static steps that turn the edited resource folders held by ThemeStorage into an .mtz theme, plus
 * small archive helpers and the start-up reset of app data.
 */
public class ThemeBuilder {

    // Handler message code for progress text updates
    private static final int MSG_PROGRESS = 2;

    /**
     * Builds the whole theme in one synchronous pass. It removes intermediate archives left by
     * earlier runs, then renders launcher icons, quick-settings toggles and contacts, MMS and
     * Settings images. Each app folder is packed into an archive under projectDataDir, and finally
     * the theme build folder is packed into themeDir as currentTheme plus ".mtz". Progress goes
     * out as Handler messages with what set to MSG_PROGRESS and a String as obj. The stages run in
     * a fixed order. An exception from any of them ends the build where it stands, with earlier
     * output left on disk.
     */
    static void buildTheme(Context c, ZipResourceFile zipResourceFile, Handler h) throws IOException {
        // One SevenZip instance serves every compressZip call in the build. Each call takes a
        // source folder and a target file, and the targets under projectDataDir have no extension,
        // for example projectDataDir/icons or projectDataDir/com.android.mms. Only the final theme
        // target carries an extension, .mtz.
        SevenZip sevenZip = new SevenZip();
        // Archives from an earlier build are removed first. The icons, SystemUI, framework-res and
        // home archives are only rewritten further down when their sources exist. Without this
        // step, a stage skipped in this run would leave the previous build's archive in
        // projectDataDir.
        if (new File(projectDataDir, "icons").exists())
            FileUtils.deleteRecursively(new File(projectDataDir, "icons"));
        if (new File(projectDataDir, "com.android.systemui").exists())
            FileUtils.deleteRecursively(new File(projectDataDir, "com.android.systemui"));
        if (new File(projectDataDir, "framework-res").exists())
            FileUtils.deleteRecursively(new File(projectDataDir, "framework-res"));
        if (new File(projectDataDir, "com.miui.home").exists())
            FileUtils.deleteRecursively(new File(projectDataDir, "com.miui.home"));

        // Progress text is queued on the Handler's message queue, not shown directly, so the
        // receiver sees it only when its Looper reaches the message. Because this method blocks
        // until the theme is written, the text can appear while work is going on only if the
        // Handler's thread is not the one running the build.
        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.editing_apps_icons)));
        // The scratch folder is emptied before icon rendering. Files left by an earlier build
        // therefore cannot reach the icons archive, which is packed from everything under
        // tempDir/icons.
        FileUtils.clearDirectory(tempDir);
        // resDir resolves to tempDir/icons/res. Its two density folders, drawable-xxhdpi and
        // drawable-xhdpi, receive the rescaled icons below.
        File resDir = new File(new File(tempDir, "icons"), "res");
        FileUtils.clearDirectory(resDir);
        // The icon stage is skipped when no icons folder is configured or it is missing on disk.
        // The null test must stay first: && stops there, so exists() is never called on a null
        // File.
        if (fileManager.getIconsDir() != null && fileManager.getIconsDir().exists()) {
            // Only plain files are rendered, and subfolders inside the icons folder are passed
            // over. listFiles returns null when the path is a file rather than a folder, so
            // getIconsDir must name a directory. The listing order does not matter because each
            // icon is written under its own name.
            for (File sp : fileManager.getIconsDir().listFiles()) {
                if (sp.isFile()) {
                    // Each icon is stretched to exactly 192 by 192 pixels with filtering, whatever
                    // its source shape, so a 96 by 48 image is doubled in width and quadrupled in
                    // height. BitmapFactory.decodeFile returns null for a file it cannot read as
                    // an image. createScaledBitmap then throws, which ends the whole build at that
                    // icon.
                    FileUtils.saveBitmap(
                            Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeFile(sp.getAbsolutePath()),
                                    192,
                                    192,
                                    true
                            ),
                            new File(new File(resDir, "drawable-xxhdpi"), sp.getName()),
                            Bitmap.CompressFormat.PNG);

                }
            }
            // A second pass decodes every icon again and writes a 144 by 144 copy, three quarters
            // of the 192 size, into drawable-xhdpi. The file name is kept as it is, so an icon
            // named foo.jpg is stored as foo.jpg even though it is compressed as PNG.
            for (File sp : fileManager.getIconsDir().listFiles()) {
                if (sp.isFile()) {
                    FileUtils.saveBitmap(
                            Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeFile(sp.getAbsolutePath()),
                                    144,
                                    144,
                                    true
                            ),
                            new File(new File(resDir, "drawable-xhdpi"), sp.getName()),
                            Bitmap.CompressFormat.PNG);

                }
            }
        }
        // The icons archive is written only when tempDir/icons exists, and it is packed from that
        // folder into projectDataDir/icons.
        if (new File(tempDir, "icons").exists()) {
            // The packing message is sent only when there is something to pack. compressZip takes
            // the icons folder itself and writes a file called icons, with no extension, into
            // projectDataDir.
            h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.building_apps_icons)));
            sevenZip.compressZip(new File(tempDir, "icons"), new File(projectDataDir, "icons"));
        }

        // Once the icons archive exists, the rendered PNGs under tempDir are no longer needed.
        // Clearing them means the later stages, which also use tempDir, do not start with icon
        // files in it.
        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.deleting_temp_file)));
        FileUtils.clearDirectory(tempDir);

        // Kill the app if it is not signed with the expected certificate
        try {
            // mContext is only an alias for c. The lookup uses this app's own package name, so the
            // signatures describe the installed copy of the app that is running the build.
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // The first signer's certificate, as the lowercase hex text from toCharsString, must
            // equal this literal exactly. Any other certificate ends the process at once, partway
            // through the build, and whatever has been written to projectDataDir, tempDir and the
            // app folders so far stays on disk. Only sigs[0] is compared, so any further signers
            // are not looked at.
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package cannot be found, the result is the same as for a wrong
            // certificate. The process ends at once, and the exception never reaches the caller of
            // buildTheme.
            Process.killProcess(Process.myPid());
        }

        // Toggle rendering writes straight into the framework toggle folder and the SystemUI res
        // folder, not into tempDir. Clearing tempDir here therefore only removes scratch files,
        // and the real outputs are handled by the cleanup loops below.
        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.editing_shortcuts_panel)));
        FileUtils.clearDirectory(tempDir);

        // The four density folders that the cleanup loops list are created when absent.
        // File.listFiles returns null for a folder that does not exist, and the for-each loops
        // below would then throw, so these checks must stay ahead of them. getToggleDir and
        // getSystemUiDir must both be set for this stage.
        if (!new File(fileManager.getToggleDir(), "drawable-xxhdpi").exists())
            FileUtils.prepareDirectory(new File(fileManager.getToggleDir(), "drawable-xxhdpi"));
        if (!new File(fileManager.getToggleDir(), "drawable-xhdpi").exists())
            FileUtils.prepareDirectory(new File(fileManager.getToggleDir(), "drawable-xhdpi"));
        if (!new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi").exists())
            FileUtils.prepareDirectory(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"));
        if (!new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi").exists())
            FileUtils.prepareDirectory(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"));

        // Every file whose name starts with status_bar_toggle_ is removed from the four folders
        // before new ones are written. An entry set back to (Stock) writes nothing, so without
        // this pass the image from its previous variant would stay and still be packed. Files with
        // other names are left alone.
        for (File file : new File(fileManager.getToggleDir(), "drawable-xxhdpi").listFiles()) {
            if (file.getName().startsWith("status_bar_toggle_"))
                FileUtils.deleteRecursively(file);
        }
        for (File file : new File(fileManager.getToggleDir(), "drawable-xhdpi").listFiles()) {
            if (file.getName().startsWith("status_bar_toggle_"))
                FileUtils.deleteRecursively(file);
        }
        for (File file : new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi").listFiles()) {
            if (file.getName().startsWith("status_bar_toggle_"))
                FileUtils.deleteRecursively(file);
        }
        for (File file : new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi").listFiles()) {
            if (file.getName().startsWith("status_bar_toggle_"))
                FileUtils.deleteRecursively(file);
        }
        // Each notification theme entry supplies a title, a variant path into the zip, a summary
        // used in the file name, and a primary and an accent color. The primary color always goes
        // to the resting image and the accent color to the active one. The title decides which
        // suffixes the two images get.
        for (ThemeEntry t : fileManager.getNotificationTheme().getItems()) {
            // The comparison with (Stock) is exact and case-sensitive, unlike the later stock
            // checks, which use equalsIgnoreCase against stock. An entry whose variant is (Stock)
            // is skipped, so that toggle has no file left after the cleanup above.
            if (!t.getVariantName().equals("(Stock)")) {

                // Titles are matched ignoring case. Brightness gets _manual for the primary color
                // and _auto for the accent color. With a summary of brightness, the files are
                // status_bar_toggle_brightness_manual.png and
                // status_bar_toggle_brightness_auto.png, each written into all four folders.
                if (t.getTitle().equalsIgnoreCase("Brightness")) {
                    // The variant image is loaded from the zip again and tinted fresh for every
                    // output, eight times per entry. Across all branches, the factor 1 goes with a
                    // drawable-xxhdpi target and 0.6 with a drawable-xhdpi target.
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_manual.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    // The accent color version of the same source becomes the _auto image. Both
                    // images come from one source file, so they differ only in the color passed to
                    // ThemeConfig.tintDarkPixels.
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_auto.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    // The toggle xhdpi copies pass 0.6, while the contacts, MMS and Settings
                    // stages pass 0.6666667 for folders with the same name. Each call repeats its
                    // own factor, so a change to toggle scaling has to be made in the four xhdpi
                    // calls of every branch.
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_manual.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_auto.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    // The same four images are written a second time under the SystemUI res
                    // folder, so each toggle exists in both the framework toggle folder and
                    // SystemUI. Near the end of the build, those two folders are packed into
                    // separate archives when present.
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_manual.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_auto.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_manual.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_auto.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                } else if (t.getTitle().equalsIgnoreCase("Lock")) {
                    // Lock keeps the bare summary name for the primary color image and adds _on
                    // for the accent image. This branch writes no _off file, unlike the default
                    // branch.
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + ".png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + ".png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + ".png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + ".png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                } else if (t.getTitle().equalsIgnoreCase("Screen Button")) {
                    // Screen Button uses _disabled for the primary color image and _enabled for
                    // the accent image. A summary of x gives status_bar_toggle_x_disabled.png and
                    // status_bar_toggle_x_enabled.png in each of the four folders.
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_disabled.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_enabled.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_disabled.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_enabled.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_disabled.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_enabled.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_disabled.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_enabled.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                } else if (t.getTitle().equalsIgnoreCase("Screenshot")) {
                    // Screenshot uses the same naming as Lock: the bare name for the primary color
                    // and _on for the accent color.
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + ".png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + ".png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + ".png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + ".png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                } else {
                    // Every other title uses the _off and _on pair. Because this is the fallback,
                    // a title that differs from a special toggle's title, other than in case, ends
                    // up here and gets _off and _on names instead of that toggle's own suffixes.
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_off.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_off.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(fileManager.getToggleDir(), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_off.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xxhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getPrimaryColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_off.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, t.getVariantName()),
                                    t.getAccentColor()),
                            new File(new File(new File(fileManager.getSystemUiDir(), "res"), "drawable-xhdpi"),
                                    "status_bar_toggle_" + t.getSummary() + "_on.png"),
                            0.6F,
                            Bitmap.CompressFormat.PNG
                    );

                }
            }
        }

        // The certificate comparison is repeated after all toggle images are written. If it ends
        // the process here, the icons archive and the new toggle images in both folders stay on
        // disk, and the contacts folder has not been touched yet.
        try {
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
        // Remove everything from the contacts resources except the kept background images
        try {
            // The cleanup goes one level deep. Each subfolder of the contacts res folder, such as
            // a density folder, is emptied except for the six background nine-patch images named
            // below. Files lying directly in res are kept, since only directories are entered.
            for (File file : new File(fileManager.getContactsDir(), "res").listFiles()) {
                if (file.isDirectory()) {
                    // listFiles on each subfolder returns only that folder's direct children. A
                    // child that is itself a folder goes to deleteRecursively like any file,
                    // unless its name matches one of the kept names.
                    for (File bg : file.listFiles()) {
                        // Names are compared ignoring case, so DIALER_TITLE_BG.9.PNG is kept too.
                        // Any exception inside the try, including a null listing when res does not
                        // exist, is swallowed. The cleanup then stops where it failed and the
                        // build goes on with whatever files remain.
                        if (!(bg.getName().equalsIgnoreCase("dialer_title_bg.9.png")
                                || bg.getName().equalsIgnoreCase("contact_detail_pager_bg.9.png")
                                || bg.getName().equalsIgnoreCase("dialer_background.9.png")
                                || bg.getName().equalsIgnoreCase("dialer_bottom_bar_bg.9.png")
                                || bg.getName().equalsIgnoreCase("twelve_key_digits_bg.9.png")
                                || bg.getName().equalsIgnoreCase("contact_detail_bg.9.png"))) {
                            FileUtils.deleteRecursively(bg);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.edit_call_button)));
        // A variant equal to "stock", ignoring case, means no call button images are written.
        // getCallButtonStyle must not return null here.
        if (!fileManager.getCallButtonStyle().equalsIgnoreCase("stock")) {
            // Every entry the zip lists for the chosen style is handled by its name. The loop body
            // picks a color and a badge image from words in the entry path. It then writes each
            // result into drawable-xxhdpi, drawable-xhdpi and drawable-hdpi of the contacts res
            // folder.
            for (ZipResourceFile.ZipEntryRO e : zipResourceFile.getAllEntriesAt(fileManager.getCallButtonStyle())) {
                // The test for normal comes before the test for press, and both look at the whole
                // entry path, folder names included. A path holding both words, such as one inside
                // a folder called normal, is treated as a normal image. A path with neither word
                // is copied untinted.
                if (e.mFileName.contains("normal")) {
                    if (e.mFileName.contains("btn_call_sim1_")) {
                        // The entry is first tinted with the parsed color. The result is then
                        // passed, together with btn_call_sim1.png from the archive's
                        // com.android.contacts folder, to overlayCentered, which draws the badge
                        // centered over it.
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse, which ends the build. The output keeps only the part after the
                        // last File.separator, so a/b/btn_call_sim1_normal.png is saved as
                        // btn_call_sim1_normal.png. With no separator, lastIndexOf gives -1, the
                        // +1 makes it 0, and the whole name is kept.
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonNormalColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim1.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                1F,
                                Bitmap.CompressFormat.PNG
                        );
                        // 0.6666667 is two thirds, the ratio of the xhdpi density of 320 dpi to
                        // the xxhdpi density of 480 dpi. The xhdpi copy is therefore requested at
                        // two thirds of the factor used for the xxhdpi copy.
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonNormalColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim1.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.6666667F,
                                Bitmap.CompressFormat.PNG
                        );
                        // 0.5 matches hdpi at 240 dpi against xxhdpi at 480 dpi. With 1 and
                        // 0.6666667, it gives the three densities at which contacts, MMS and
                        // Settings images are written.
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonNormalColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim1.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.5F,
                                Bitmap.CompressFormat.PNG
                        );
                    } else if (e.mFileName.contains("btn_call_sim2_")) {
                        // Entries with btn_call_sim2_ in the path get the btn_call_sim2.png badge
                        // instead. The sim1 test runs first, so a path naming both is handled as
                        // sim1. For example, style/btn_call_sim2_normal.png gets the normal color,
                        // the sim2 badge and the output name btn_call_sim2_normal.png.
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonNormalColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim2.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                1F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonNormalColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim2.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.6666667F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonNormalColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim2.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.5F,
                                Bitmap.CompressFormat.PNG
                        );
                    } else {
                        // Normal images that mention neither SIM are combined with
                        // dialer_btn_call_normal.png. Every badge is read from a fixed
                        // com.android.contacts path in the zip, so these files must be present
                        // whatever style is chosen.
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonNormalColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "dialer_btn_call_normal.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                1F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonNormalColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "dialer_btn_call_normal.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.6666667F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonNormalColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "dialer_btn_call_normal.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.5F,
                                Bitmap.CompressFormat.PNG
                        );
                    }
                } else if (e.mFileName.contains("press")) {
                    // The pressed branch mirrors the normal one, with getCallButtonPressedColor as
                    // the tint and the same sim1, sim2 or generic choice of badge. The generic
                    // badge here is dialer_btn_call_pressed.png.
                    if (e.mFileName.contains("btn_call_sim1_")) {
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonPressedColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim1.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                1F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonPressedColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim1.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.6666667F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonPressedColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim1.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.5F,
                                Bitmap.CompressFormat.PNG
                        );
                    } else if (e.mFileName.contains("btn_call_sim2_")) {
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonPressedColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim2.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                1F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonPressedColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim2.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.6666667F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonPressedColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "btn_call_sim2.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.5F,
                                Bitmap.CompressFormat.PNG
                        );
                    } else {
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonPressedColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "dialer_btn_call_pressed.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                1F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonPressedColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "dialer_btn_call_pressed.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.6666667F,
                                Bitmap.CompressFormat.PNG
                        );
                        FileUtils.saveScaledBitmap(
                                FileUtils.overlayCentered(
                                        FileUtils.tintDarkPixels(
                                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                                Color.parseColor(fileManager.getCallButtonPressedColor())),
                                        FileUtils.loadBitmap(zipResourceFile, "com.android.contacts" + File.separator + "dialer_btn_call_pressed.png")),
                                new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                                0.5F,
                                Bitmap.CompressFormat.PNG
                        );
                    }
                } else {
                    // Entries with neither normal nor press in their path are copied as they are,
                    // with no tint and no badge. They are written at the same three densities
                    // under their own file name.
                    FileUtils.saveScaledBitmap(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            0.6666667F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            0.5F,
                            Bitmap.CompressFormat.PNG
                    );

                }
            }
        }
            // The dial pad stage comes after the closing brace of the call button check, so it
            // runs whatever call button style is chosen. Only its own stock check below decides
            // whether dial pad images are written.
            h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.edit_dialpad_buttons)));
            // getDialpadStyle gives the zip folder of the chosen dial pad, and stock, in any case,
            // skips the stage. Every entry is tinted with the single color from getDialpadColor,
            // so that string must parse with Color.parseColor or the build stops here.
            if (!fileManager.getDialpadStyle().equalsIgnoreCase("stock")) {
                for (ZipResourceFile.ZipEntryRO e : zipResourceFile.getAllEntriesAt(fileManager.getDialpadStyle())) {
                    // Each entry is first written under its own file name at the three standard
                    // densities. The same tint is then applied again for six more copies below.
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            0.6666667F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            0.5F,
                            Bitmap.CompressFormat.PNG
                    );

                    // This copy is renamed to dial_num_zy plus everything from the last underscore
                    // in the entry path, so style/dial_num_5_normal.png gives
                    // dial_num_zy_normal.png. Entries ending in the same suffix all map to that
                    // one name. A path with no underscore makes lastIndexOf return -1, and
                    // substring(-1) throws StringIndexOutOfBoundsException.
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), "dial_num_zy" + e.mFileName.substring(e.mFileName.lastIndexOf("_"))),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), "dial_num_zy" + e.mFileName.substring(e.mFileName.lastIndexOf("_"))),
                            0.6666667F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), "dial_num_zy" + e.mFileName.substring(e.mFileName.lastIndexOf("_"))),
                            0.5F,
                            Bitmap.CompressFormat.PNG
                    );

                    // Copies under the entry's own name also go into the language-qualified
                    // folders drawable-ru-* and drawable-uk-*, at the same three factors. These
                    // folders sit beside the unqualified density folders in the contacts res
                    // folder.
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-ru-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-ru-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            0.6666667F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-ru-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            0.5F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            ThemeConfig.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-uk-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            1F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-uk-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            0.6666667F,
                            Bitmap.CompressFormat.PNG
                    );
                    FileUtils.saveScaledBitmap(
                            FileUtils.tintDarkPixels(
                                    FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                    Color.parseColor(fileManager.getDialpadColor())),
                            new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-uk-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                            0.5F,
                            Bitmap.CompressFormat.PNG
                    );

                }

            }

        // The contacts extras stage does not depend on the call button or dial pad choices. It has
        // its own stock check on getContactsExtraStyle.
        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.extra)));
        if (!fileManager.getContactsExtraStyle().equalsIgnoreCase("stock")) {
            // The style string is joined to normal/ with no separator added, so a style such as
            // extra/style1/ yields extra/style1/normal/. The stored style therefore needs its
            // trailing slash. Entries under normal/ are tinted with getContactsExtraNormalColor.
            for (ZipResourceFile.ZipEntryRO e : zipResourceFile.getAllEntriesAt(fileManager.getContactsExtraStyle() + "normal/")) {
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getContactsExtraNormalColor())),
                        new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        1F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getContactsExtraNormalColor())),
                        new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.6666667F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getContactsExtraNormalColor())),
                        new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.5F,
                        Bitmap.CompressFormat.PNG
                );

            }
            // The pressed/ folder of the same style is handled after normal/, tinted with
            // getContactsExtraPressedColor. Both loops write under the entry's own file name into
            // the same contacts folders. An image name present in both folders therefore targets
            // the same path twice.
            for (ZipResourceFile.ZipEntryRO e : zipResourceFile.getAllEntriesAt(fileManager.getContactsExtraStyle() + "pressed/")) {
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getContactsExtraPressedColor())),
                        new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        1F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getContactsExtraPressedColor())),
                        new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.6666667F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getContactsExtraPressedColor())),
                        new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.5F,
                        Bitmap.CompressFormat.PNG
                );

            }
        }
        // The shared images under com.android.contacts/statics are copied untinted at the three
        // densities whenever any contacts customization is set. That means a non-stock call
        // button, dial pad or call icon variant.
        if (!fileManager.getCallButtonStyle().equalsIgnoreCase("stock")
                || !fileManager.getDialpadStyle().equalsIgnoreCase("stock")
                || !fileManager.getContactsExtraStyle().equalsIgnoreCase("stock")) {
            // The statics path is spelled with a forward slash, while output names are cut at
            // File.separator. On Android both are the slash character, so an entry
            // com.android.contacts/statics/a.png is saved as a.png.
            for (ZipResourceFile.ZipEntryRO e : zipResourceFile.getAllEntriesAt("com.android.contacts/statics")) {
                FileUtils.saveScaledBitmap(
                        FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                        new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        1F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                        new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.6666667F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                        new File(new File(new File(fileManager.getContactsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.5F,
                        Bitmap.CompressFormat.PNG
                );

            }
        }

        // Contacts is packed with no check that its folder exists, unlike SystemUI, framework-res,
        // home and the toggle folder further down. getContactsDir must therefore point to a real
        // folder on every build.
        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.compressing) + "Contacts"));

        // The archive takes the contacts folder as it now stands: the kept backgrounds plus
        // whatever images the call button, dial pad, extras and statics steps wrote in this run.
        sevenZip.compressZip(fileManager.getContactsDir(), new File(projectDataDir, "com.android.contacts"));
        // Checked again after the contacts archive is written. Ending the process here leaves
        // projectDataDir/com.android.contacts on disk next to the icons archive, with MMS not yet
        // tinted.
        try {
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }


        // The MMS stage offers no style choice. Its three source folders in the zip are fixed
        // paths, and each folder is tinted with its own color.
        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.editing) + "MMS"));
        // Each of the three MMS folders is tinted with its own color from getMmsConfig: extra1/
        // with extra1Color, extra2/ with extra2Color, extra3/ with extra3Color. These loops have
        // no stock check, so all three color strings must parse whenever their folders hold
        // entries.
        for (ZipResourceFile.ZipEntryRO e : zipResourceFile.getAllEntriesAt("com.android.mms/extra1/")) {
            // Output names drop the folder part, so extra1/, extra2/ and extra3/ all write into
            // the same three MMS density folders. An image name used in more than one of them
            // targets the same path, and the later folder's write comes last.
            FileUtils.saveScaledBitmap(
                    FileUtils.tintDarkPixels(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            Color.parseColor(fileManager.getMmsConfig().extra1Color)),
                    new File(new File(new File(fileManager.getMmsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                    1F,
                    Bitmap.CompressFormat.PNG
            );
            FileUtils.saveScaledBitmap(
                    FileUtils.tintDarkPixels(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            Color.parseColor(fileManager.getMmsConfig().extra1Color)),
                    new File(new File(new File(fileManager.getMmsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                    0.6666667F,
                    Bitmap.CompressFormat.PNG
            );
            FileUtils.saveScaledBitmap(
                    FileUtils.tintDarkPixels(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            Color.parseColor(fileManager.getMmsConfig().extra1Color)),
                    new File(new File(new File(fileManager.getMmsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                    0.5F,
                    Bitmap.CompressFormat.PNG
            );
        }
        for (ZipResourceFile.ZipEntryRO e : zipResourceFile.getAllEntriesAt("com.android.mms/extra2/")) {
            FileUtils.saveScaledBitmap(
                    FileUtils.tintDarkPixels(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            Color.parseColor(fileManager.getMmsConfig().extra2Color)),
                    new File(new File(new File(fileManager.getMmsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                    1F,
                    Bitmap.CompressFormat.PNG
            );
            FileUtils.saveScaledBitmap(
                    FileUtils.tintDarkPixels(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            Color.parseColor(fileManager.getMmsConfig().extra2Color)),
                    new File(new File(new File(fileManager.getMmsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                    0.6666667F,
                    Bitmap.CompressFormat.PNG
            );
            FileUtils.saveScaledBitmap(
                    FileUtils.tintDarkPixels(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            Color.parseColor(fileManager.getMmsConfig().extra2Color)),
                    new File(new File(new File(fileManager.getMmsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                    0.5F,
                    Bitmap.CompressFormat.PNG
            );
        }
        for (ZipResourceFile.ZipEntryRO e : zipResourceFile.getAllEntriesAt("com.android.mms/extra3/")) {
            FileUtils.saveScaledBitmap(
                    FileUtils.tintDarkPixels(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            Color.parseColor(fileManager.getMmsConfig().extra3Color)),
                    new File(new File(new File(fileManager.getMmsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                    1F,
                    Bitmap.CompressFormat.PNG
            );
            FileUtils.saveScaledBitmap(
                    FileUtils.tintDarkPixels(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            Color.parseColor(fileManager.getMmsConfig().extra3Color)),
                    new File(new File(new File(fileManager.getMmsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                    0.6666667F,
                    Bitmap.CompressFormat.PNG
            );
            FileUtils.saveScaledBitmap(
                    FileUtils.tintDarkPixels(
                            FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                            Color.parseColor(fileManager.getMmsConfig().extra3Color)),
                    new File(new File(new File(fileManager.getMmsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                    0.5F,
                    Bitmap.CompressFormat.PNG
            );

        }

        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.compressing) + "MMS"));

        // The MMS folder is packed as soon as its images are written, before Settings starts. As
        // with contacts, nothing checks that getMmsDir exists.
        sevenZip.compressZip(fileManager.getMmsDir(), new File(projectDataDir, "com.android.mms"));
        // Repeated after the MMS archive. A mismatch at this point leaves the contacts and MMS
        // archives packed, while Settings is not yet tinted.
        try {
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }


        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.editing) + "Settings"));
        // Settings reads one fixed folder, com.android.settings/extra/, and writes the tinted
        // results into the Settings res folder at the three densities, under each entry's own file
        // name.
        for (ZipResourceFile.ZipEntryRO e : zipResourceFile.getAllEntriesAt("com.android.settings/extra/")) {
            // Entries whose path contains "disable" (which also matches "disabled") use
            // extrasColor2. All others use extrasColor1. Like MMS, this stage always runs, so both
            // colors must parse.
            if (!e.mFileName.contains("disable")) {
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getSettingsConfig().extrasColor1)),
                        new File(new File(new File(fileManager.getSettingsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        1F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getSettingsConfig().extrasColor1)),
                        new File(new File(new File(fileManager.getSettingsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.6666667F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getSettingsConfig().extrasColor1)),
                        new File(new File(new File(fileManager.getSettingsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.5F,
                        Bitmap.CompressFormat.PNG
                );

            } else {
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getSettingsConfig().extrasColor2)),
                        new File(new File(new File(fileManager.getSettingsDir(), "res"), "drawable-xxhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        1F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getSettingsConfig().extrasColor2)),
                        new File(new File(new File(fileManager.getSettingsDir(), "res"), "drawable-xhdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.6666667F,
                        Bitmap.CompressFormat.PNG
                );
                FileUtils.saveScaledBitmap(
                        FileUtils.tintDarkPixels(
                                FileUtils.loadBitmap(zipResourceFile, e.mFileName),
                                Color.parseColor(fileManager.getSettingsConfig().extrasColor2)),
                        new File(new File(new File(fileManager.getSettingsDir(), "res"), "drawable-hdpi"), e.mFileName.substring(e.mFileName.lastIndexOf(File.separator) + 1)),
                        0.5F,
                        Bitmap.CompressFormat.PNG
                );

            }

        }

        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.compressing) + "Settings"));

        // Settings is packed once all its extras are written. No existence check guards this call,
        // so getSettingsDir must point to a real folder.
        sevenZip.compressZip(fileManager.getSettingsDir(), new File(projectDataDir, "com.android.settings"));
        // Repeated after the Settings archive. At this point the icons, contacts, MMS and Settings
        // archives are all on disk.
        try {
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }

        // SystemUI is packed only when its folder exists. The archive includes the
        // status_bar_toggle_ images written into its res folder during the toggle stage, which is
        // why that stage has to come first.
        if (fileManager.getSystemUiDir() != null && fileManager.getSystemUiDir().exists()) {

            h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.building_systemui)));
            sevenZip.compressZip(fileManager.getSystemUiDir(), new File(projectDataDir, "com.android.systemui"));
        }
        // Checked again after the optional SystemUI archive. The framework-res, home and toggle
        // archives and the theme file are still to come.
        try {
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }

        // Nothing in this method writes into the framework-res folder, so it is packed exactly as
        // found, and only when present.
        if (fileManager.getFrameworkResDir() != null && fileManager.getFrameworkResDir().exists()) {
            h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.building_frameworkRes)));
            sevenZip.compressZip(fileManager.getFrameworkResDir(), new File(projectDataDir, "framework-res"));
        }
        // Repeated after framework-res. The check does not depend on which optional folders
        // existed; it runs on every build that gets this far.
        try {
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }

        // The home folder is also packed as it stands. Its old archive was deleted at the start,
        // so a missing home folder means no home archive in projectDataDir after this build.
        if (fileManager.getMiuiHomeDir() != null && fileManager.getMiuiHomeDir().exists()) {
            h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.building_miui_home)));
            sevenZip.compressZip(fileManager.getMiuiHomeDir(), new File(projectDataDir, "com.miui.home"));
        }
        // Each repetition looks the package up again instead of reusing an earlier result, so
        // every one of them can end the process on its own.
        try {
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }


        // The toggle folder is packed under the name framework-miui-res. Its old archive is not
        // among those deleted at the start, so when the folder is absent, an archive from a
        // previous build can stay in projectDataDir.
        if (fileManager.getToggleDir() != null && fileManager.getToggleDir().exists()) {
            h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.building_frameworkRes_miui)));
            sevenZip.compressZip(fileManager.getToggleDir(), new File(projectDataDir, "framework-miui-res"));
        }
        // Repeated once more just before the theme file is written. The .mtz step is reached only
        // if this comparison matches.
        try {
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }


        h.sendMessage(h.obtainMessage(MSG_PROGRESS, c.getString(R.string.building_theme)));

        // When themeDir is unset, no theme file is produced, and the method still continues to the
        // final check and cleanup. The caller gets no exception in that case.
        if (themeDir != null) {
            if (!themeDir.exists()) FileUtils.prepareDirectory(themeDir);
            // An existing theme file with the same name is deleted first. The name is currentTheme
            // followed by .mtz, so a theme called Blue becomes themeDir/Blue.mtz.
            if (new File(themeDir, currentTheme + ".mtz").exists())
                FileUtils.deleteRecursively(new File(themeDir, currentTheme + ".mtz"));
            // The whole data folder from fileManager is packed into the theme file. Archives
            // written during this build end up in the .mtz only if they lie inside that folder.
            sevenZip.compressZip(fileManager.getDataDir(), new File(themeDir, currentTheme + ".mtz"));
        }

        // The last check runs after the theme file is written. A mismatch here leaves the finished
        // .mtz and every intermediate archive on disk, because the deletions below are never
        // reached.
        try {
            Context mContext = c;
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (!sigs[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                Process.killProcess(Process.myPid());

        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }


        // Only these three intermediate archives are removed here. The contacts, MMS, Settings,
        // home and framework-miui-res archives stay in projectDataDir.
        FileUtils.deleteRecursively(new File(projectDataDir, "icons"));
        FileUtils.deleteRecursively(new File(projectDataDir, "com.android.systemui"));
        FileUtils.deleteRecursively(new File(projectDataDir, "framework-res"));

    }

    /**
     * Passes the file and the flag unchanged to ThemePacker.packTheme. It adds no checks of its
     * own and returns nothing, so the caller gets no result from this method.
     */
    static void unpackArchive(Context c, File mtz, boolean miui95OrLater) {
        ThemePacker.packTheme(c, mtz, miui95OrLater);

    }

    /**
     * Returns ThemePacker.isAlreadyInstalled for the given file as it is, with no checks of its
     * own. A null archive is passed on unchanged.
     */
    static boolean checkArchive(File archive) {
        return ThemePacker.isAlreadyInstalled(archive);
    }

    /**
     * Resets stored preferences while keeping one flag. The flag is read into
     * ThemeStorage.initialized before Prefs.clear2 runs and written back with putBoolean after it.
     * Swapping those steps would read the value only after the clear.
     */
    static void initAppData() {
        try {
            // The key must be spelled exactly as in putBoolean below, AppData.initilized, for the
            // value to carry over. Any exception from the read is swallowed, leaving initialized
            // at whatever value it already held.
            initialized = Prefs.getBoolean2("AppData.initilized", false);
        } catch (Exception ignored) {

        }
        // clear2 runs on every call, whether or not the flag could be read.
        Prefs.clear2();
        Prefs.putBoolean("AppData.initilized", initialized);
        // The packed theme folder under dataDir and the scratch tempDir are emptied on each call.
        // buildTheme also clears tempDir itself before using it, so neither depends on the other
        // for a clean scratch folder.
        FileUtils.clearDirectory(new File(dataDir, "packed theme"));
        FileUtils.clearDirectory(tempDir);
    }
}
