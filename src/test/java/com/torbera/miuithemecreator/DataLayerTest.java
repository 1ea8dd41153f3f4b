/*
 * Checks the data layer without the editing screens. Most tests open a project, change
 * ThemeStorage.fileManager or call a ThemeXmlWriter method directly, then compare against what
 * reload gets from a freshly built project list adapter. Two tests check standalone helpers: the
 * dark-pixel tint and loading a font from a stream. The last test saves the open project through
 * Prefs in onSaveInstanceState and checks that a new activity's onCreate restores it.
 */
package com.torbera.miuithemecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * The data layer as the editing screens use it: the opened project (ThemeStorage.fileManager) is
 * changed, ThemeXmlWriter rewrites the project's files, and the project list reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /** What the project list reads from disk for this project. */
    private static Project reload(MainActivity activity, String name) {
        // A new adapter is built on each call, so the returned Project comes from what the list
        // reads, not from the edited object in memory.
        MainMenuFragment.ProjectAdapter adapter = new MainMenuFragment().new ProjectAdapter(activity);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getProject(i).getName().equals(name)) return adapter.getProject(i);
        }
        throw new AssertionError("project list lost " + name);
    }

    private static ZipResourceFile expansion(MainActivity activity) throws Exception {
        // Opens the same expansion zip the app uses, with the application's main and patch
        // versions; the writers read stock assets from it.
        return APKExpansionSupport.getAPKExpansionZipFile(activity, ExpansionApplication.mainVersion,
                ExpansionApplication.patchVersion);
    }

    private static ThemeEntry toggle(Project project, String key) {
        for (ThemeEntry entry : project.getNotificationTheme().getItems()) {
            // Toggles are matched by summary, a key such as "wifi", and the first match is
            // returned.
            if (entry.getSummary().equals(key)) return entry;
        }
        throw new AssertionError(key);
    }

    /** A dark pixel has red, green and blue each below 16: both tints recolour it and leave the rest. */
    @Test
    public void tintsRecolourOnlyDarkPixels() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // 0x0A, 0x0B and 0x0C are all below 16, so pixel 0 counts as dark.
        bitmap.setPixel(0, 0, 0xFF0A0B0C);
        // Red 0x10 is 16, not below 16, so pixel 1 must stay unchanged even though its green and
        // blue are 0.
        bitmap.setPixel(1, 0, 0xFF100000);
        // Both tint implementations get the same input and must give the same result.
        for (Bitmap tinted : new Bitmap[]{ThemeConfig.tintDarkPixels(bitmap, 0xFF2980FF), FileUtils.tintDarkPixels(bitmap, 0xFF2980FF)}) {
            assertEquals(0xFF2980FF, tinted.getPixel(0, 0));
            assertEquals(0xFF100000, tinted.getPixel(1, 0));
        }
    }

    /** A font comes through a stream that reports no bytes available, as an InputStream may. */
    @Test
    public void fontLoadsFromAStreamWithoutAvailableBytes() throws Exception {
        try (ZipFile zip = new ZipFile(AppHost.PACKED_EXPANSION);
             InputStream font = new FilterInputStream(zip.getInputStream(zip.getEntry("default_font.ttf"))) {
                 @Override
                 public int available() {
                     // A loader that sized its read by available() would get no bytes from this
                     // stream.
                     return 0;
                 }
             }) {
            assertNotNull(FileUtils.loadTypeface(font));
        }
    }

    @Test
    public void settingsWrittenByTheEditorsAreReadBackByTheProjectList() throws Exception {
        MainActivity activity = AppHost.openProject("Round");
        Project project = ThemeStorage.fileManager;
        project.setIconSizeAndTextColor(96, "#123456");
        project.setCallButton("#111111", "#222222", "round");
        toggle(project, "wifi").setVariantName("w1");
        toggle(project, "wifi").setAccentColor(0xFF102030);
        toggle(project, "wifi_ap").setVariantName("ap2");
        toggle(project, "wifi_ap").setPrimaryColor(0xFF405060);
        toggle(project, "battery_saver").setVariantName("bs3");
        toggle(project, "battery_saver").setAccentColor(0xFF708090);
        toggle(project, "paper_mode").setVariantName("pm4");
        // No writer is called for the icon and call button values, so those setters must reach
        // disk on their own; only the toggles go through updateNotificationColors.
        ThemeXmlWriter.updateNotificationColors(project);
        ThemeColors mms = project.getMmsConfig();
        mms.textColor1 = "#ff010203";
        mms.textColor2 = "#040506";
        mms.extra1Color = "#070809";
        mms.extra2Color = "#0a0b0c";
        mms.extra3Color = "#0d0e0f";
        // The five mms strings must read back exactly as assigned, the first with eight hex digits
        // and the rest with six.
        ThemeXmlWriter.writeMmsThemeFiles(project, expansion(activity));

        Project read = reload(activity, "Round");
        assertEquals(96, read.getIconSize());
        assertEquals("#123456", read.getIconTextColor());
        assertEquals("#111111", read.getCallButtonNormalColor());
        assertEquals("#222222", read.getCallButtonPressedColor());
        assertEquals("round", read.getCallButtonStyle());
        // wifi and wifi_ap share a prefix, yet each keeps its own values
        assertEquals("w1", toggle(read, "wifi").getVariantName());
        assertEquals(0xFF102030, toggle(read, "wifi").getAccentColor());
        // Colours the test never set must still read back as these fixed values, so writing one
        // colour of a toggle must leave its other colour alone.
        assertEquals(0xFFBCBCBC, toggle(read, "wifi").getPrimaryColor());
        assertEquals("ap2", toggle(read, "wifi_ap").getVariantName());
        assertEquals(0xFF068ECC, toggle(read, "wifi_ap").getAccentColor());
        assertEquals(0xFF405060, toggle(read, "wifi_ap").getPrimaryColor());
        assertEquals("bs3", toggle(read, "battery_saver").getVariantName());
        assertEquals(0xFF708090, toggle(read, "battery_saver").getAccentColor());
        assertEquals("pm4", toggle(read, "paper_mode").getVariantName()); // tag noti_paper
        // The "ac" toggle was never changed and reads back as "(Stock)".
        assertEquals("(Stock)", toggle(read, "ac").getVariantName());
        ThemeColors readMms = read.getMmsConfig();
        assertEquals("#ff010203 #040506 #070809 #0a0b0c #0d0e0f", readMms.textColor1 + " " + readMms.textColor2
                + " " + readMms.extra1Color + " " + readMms.extra2Color + " " + readMms.extra3Color);
    }

    @Test
    public void descriptionIsWrittenAndReadBack() throws Exception {
        MainActivity activity = AppHost.openProject("Desc");
        Project project = ThemeStorage.fileManager;
        // opening read the description.xml a new project gets
        assertEquals("Desc", project.getThemeInfo().getTitle());
        assertEquals("Acme Studio", project.getThemeInfo().getAuthor());
        assertEquals("1.0", project.getThemeInfo().getVersion());

        project.getThemeInfo().setTitle("Night Sky");
        project.getThemeInfo().setAuthor("Ann");
        project.getThemeInfo().setDesigner("Bob");
        project.getThemeInfo().setVersion("2.1");
        ThemeXmlWriter.writeThemeDescription(project);
        Project read = reload(activity, "Desc");
        // readThemeDescription runs on the reloaded project, so the values come from the file just
        // written.
        ThemeXmlWriter.readThemeDescription(read);
        ThemeStorage.ThemeInfo info = read.getThemeInfo();
        assertEquals("Night Sky|Ann|Bob|2.1",
                info.getTitle() + "|" + info.getAuthor() + "|" + info.getDesigner() + "|" + info.getVersion());
    }

    @Test
    public void statusBarValuesAreValidArgbColoursAndSettingsAreReplaced() throws Exception {
        MainActivity activity = AppHost.openProject("Bar");
        Project project = ThemeStorage.fileManager;
        project.getNotificationTheme().floatNotificationBgColor = "#123456";
        ThemeXmlWriter.writeStatusBarValues(project, expansion(activity));

        int colours = 0;
        for (File values : new File[]{new File(project.getSystemUiDir(), "theme_values.xml"),
                new File(project.getFrameworkResDir(), "theme_values.xml")}) {
            // Each <color> element's text must be #AARRGGBB, eight hex digits; a six-digit or
            // empty value fails.
            Matcher m = Pattern.compile("<color name=\"\\w+\">([^<]*)</color>")
                    .matcher(new String(Files.readAllBytes(values.toPath()), "UTF-8"));
            while (m.find()) {
                assertTrue(m.group(), m.group(1).matches("#[0-9a-fA-F]{8}"));
                colours++;
            }
        }
        // Exactly six colours across both files, so a dropped or extra colour also fails.
        assertEquals(6, colours);
        // settings.xml is replaced only after the tinted floating backgrounds are saved
        assertTrue(new File(project.getSystemUiDir(), "res/drawable-xhdpi/float_notification_bg.9.png").exists());
        assertEquals("#123456", reload(activity, "Bar").getNotificationTheme().floatNotificationBgColor);
    }

    /** State survives a restart through Prefs: saved on the way out, read back by the next onCreate. */
    @Test
    public void openedProjectSurvivesARestart() throws Exception {
        MainActivity activity = AppHost.openProject("Kept");
        ThemeStorage.fileManager.setIconSizeAndTextColor(80, "#abcdef");
        File root = ThemeStorage.fileManager.getRootDir();
        File previews = ThemeStorage.projectWallpaperDir;
        File projects = ThemeStorage.projectsDir;
        // This is the call that saves the opened project's state to Prefs.
        activity.onSaveInstanceState(new Bundle());

        AppHost.resetState();
        // Nulling both directories here means matching them afterwards proves onCreate restored
        // them.
        ThemeStorage.projectWallpaperDir = ThemeStorage.projectsDir = null;
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(root, ThemeStorage.fileManager.getRootDir());
        assertEquals(80, ThemeStorage.fileManager.getIconSize());
        assertEquals("Kept", ThemeStorage.fileManager.getThemeInfo().getTitle());
        assertEquals(previews, ThemeStorage.projectWallpaperDir);
        assertEquals(projects, ThemeStorage.projectsDir);
        // a key never saved reads as null, the same as one saved with the default value
        assertNull(Prefs.getGson("AppData.never", "", File.class));
        // destroy ends the second activity's lifecycle.
        next.destroy();
    }
}
