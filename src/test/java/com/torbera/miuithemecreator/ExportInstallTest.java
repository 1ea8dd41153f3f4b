/*
 * Runs the export screen end to end and then the install dialogs that follow it, checking the .mtz
 * archive and the records the install leaves on external storage. A test reaches export either
 * from the section grid or through AppHost.export. It answers each message dialog in turn with
 * waitForDialog and answer, checking the message before tapping OK. The activity field is set at
 * the start of every test, because each test method runs on a new instance, and the private
 * helpers all use it. The third test sets and then removes six background images and checks that
 * none remain in the project folder or in the archive.
 */
package com.torbera.miuithemecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * J30 export (grid → Next → name and folder → Finish → .mtz packed with 7za) and J31 install
 * (OK → MIUI version → recorded for the theme manager; again → "already installed" naming the .mtz),
 * and what a removed background leaves in the export.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportInstallTest {
    /**
     * Computed once per test instance, and every expected path below is built from it.
     */
    private final File external = Environment.getExternalStorageDirectory();
    private MainActivity activity;

    @Test
    public void exportHoldsTheProjectPartsAndInstallsOnce() throws Exception {
        // This test edits through ThemeStorage.fileManager directly and skips the description and
        // wallpaper screens. Only the font change goes through a screen.
        activity = AppHost.openProject("Dark");
        // A few edited parts: description, wallpapers (the Project methods their screens call) and
        // the built-in font through the font screen.
        ThemeStorage.fileManager.getThemeInfo().setTitle("Dark Night");
        // setTitle changes only the in-memory theme info. This call writes it out, and the "Dark
        // Night" check after the install depends on that write.
        ThemeXmlWriter.writeThemeDescription(ThemeStorage.fileManager);
        File picked = new File(external, "DCIM/wall.jpg");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        ThemeStorage.fileManager.setDefaultWallpaper(picked);
        ThemeStorage.fileManager.setLockWallpaper(picked);
        ((GridView) activity.findViewById(R.id.grid)).performItemClick(null, 1, 0);
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof FontFragment);
        activity.findViewById(R.id.builtInFontRadio).performClick();
        activity.findViewById(R.id.doneButton).performClick();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof EditFragment);

        File mtz = export();
        // With the default name and folder, the archive is named after the project and placed in
        // MIUI/theme on external storage.
        assertEquals(new File(external, "MIUI/theme/Dark.mtz"), mtz);
        Set<String> entries = AppHost.packed(mtz, null);
        for (String part : new String[]{"description.xml", "preview/", "wallpaper/default_wallpaper.jpg",
                "wallpaper/default_lock_wallpaper.jpg", "icons", "com.android.systemui", "framework-res",
                "com.miui.home", "com.android.contacts", "com.android.mms", "com.android.settings",
                "framework-miui-res"}) {
            assertTrue(part + " in " + entries, entries.contains(part));
        }
        // Font file names vary, so any .ttf under fonts/ is accepted.
        assertTrue(entries.toString(), entries.stream().anyMatch(n -> n.startsWith("fonts/") && n.endsWith(".ttf")));

        // Install: OK → MIUI version (first time) → Done → installed; OK resets the data, goes home.
        answer(R.string.theme_saved_reapply);
        // On the first install a version dialog appears. Its Done, with the dialog's preset
        // choice, leaves ThemeStorage.miuiVersion at 9.5.
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        answer(R.string.theme_installed);
        assertEquals(9.5f, ThemeStorage.miuiVersion, 0f);
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof MainMenuFragment);
        File[] records = new File(external, "MIUI/theme/.data/meta/theme").listFiles();
        // One install leaves exactly one .mrm record. Its matching .mrc, with the same base name,
        // must exist under content/theme.
        assertEquals(1, records.length);
        String record = new String(Files.readAllBytes(records[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(record, record.contains("Dark Night"));
        assertTrue(new File(external, "MIUI/theme/.data/content/theme/" + records[0].getName().replace(".mrm", ".mrc")).isFile());
        String[] packed = new File(ThemeStorage.dataDir, "packed theme").list();
        // The staging folder "packed theme" may be missing or empty, but it must hold no leftover
        // files.
        assertTrue(packed == null || packed.length == 0);

        // The same project exported and installed again: no version dialog, "already installed".
        reopenProject();
        export();
        answer(R.string.theme_saved_reapply);
        AlertDialog again = waitForDialog(R.string.theme_alredy_installed);
        // The message is the string resource, then " : ", then the .mtz path. A second install of
        // the same project skips the version dialog.
        assertEquals(activity.getString(R.string.theme_alredy_installed) + " : " + mtz.getPath(),
                shadowOf(again).getMessage().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof MainMenuFragment);
        // Installing again adds no second record.
        assertEquals(1, new File(external, "MIUI/theme/.data/meta/theme").listFiles().length);
    }

    /**
     * An empty name is refused; a typed or a picked folder takes the .mtz; an install that fails
     * (the .mtz is gone) says so and keeps the export screen.
     */
    @Test
    public void exportNameAndFolderThenAFailedInstall() throws Exception {
        activity = AppHost.openProject("Blue");
        activity.findViewById(R.id.nextButton).performClick();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof ThemeExportFragment);
        // The name field is edited only after this box is ticked. An empty name is then refused
        // with not_valid_theme_name.
        activity.findViewById(R.id.chkEditFileName).performClick();
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("");
        activity.findViewById(R.id.finishButton).performClick();
        answer(R.string.not_valid_theme_name);
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("Sea");

        activity.findViewById(R.id.defaultPathCheckBox).performClick();
        File typed = new File(external, "Themes/typed");
        ((EditText) activity.findViewById(R.id.pathEditText)).setText(typed.getPath());
        // Typing a folder path updates ThemeStorage.themeDir right away, before Finish.
        assertEquals(typed, ThemeStorage.themeDir);

        // The NoNonsense picker answers with its content Uri for the folder.
        activity.findViewById(R.id.pathButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.nononsenseapps.filepicker.FilePickerActivity", pick.getComponent().getClassName());
        File folder = new File(external, "Themes/out");
        folder.mkdirs();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.torbera.miuithemecreator.provider/root" + folder.getAbsolutePath())));
        // As in answer, the always-true wait lets queued main-looper work run, so the picker
        // result has been handled before the field is read.
        AppHost.waitUntil(() -> true);
        assertEquals(folder.getAbsolutePath(), ((EditText) activity.findViewById(R.id.pathEditText)).getText().toString());
        // No data wipe, no trip home after the pick.
        assertTrue(AppHost.current(activity) instanceof ThemeExportFragment);

        activity.findViewById(R.id.finishButton).performClick();
        waitForDialog(R.string.theme_saved_reapply);
        // Finish writes Sea.mtz into the picked folder, not into the typed one.
        assertTrue(new File(folder, "Sea.mtz").isFile());

        // Deleting the archive before the install makes the install fail. The test expects
        // error_happened and the export screen still showing.
        assertTrue(new File(folder, "Sea.mtz").delete());
        answer(R.string.theme_saved_reapply);
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        answer(R.string.error_happened);
        assertTrue(AppHost.current(activity) instanceof ThemeExportFragment);
    }

    /**
     * The six background screens (recent apps, notification panel, dialer, contacts, messaging,
     * settings): set, then Remove, leaves none of that background's images in the project or the export.
     */
    @Test
    public void removedBackgroundsLeaveNoImages() throws Exception {
        activity = AppHost.openProject("Plain");
        // Each row is {grid section, app index in sectionsGridView or -1, button id or 0}. For
        // example, {9, 0, R.id.DialpadBackgroundButton} taps section 9, then app 0, then the
        // dialpad background button.
        int[][] screens = {{7, -1, 0}, {4, -1, R.id.backgroundButton}, {9, 0, R.id.DialpadBackgroundButton},
                {9, 0, R.id.BackgroundButton}, {9, 1, R.id.BackgroundButton}, {9, 2, R.id.BackgroundButton}};
        for (int[] screen : screens) {
            openBackground(screen);
            activity.findViewById(R.id.browseButton).performClick();
            AppHost.pickAndCrop(activity, ImageScreensTest.image(Color.RED));
            backgroundDone();
            // After a picked and cropped image is saved, at least one project file must match
            // isBackgroundImage. After Remove, none may match.
            assertFalse(Arrays.toString(screen), backgroundImages().isEmpty());
            openBackground(screen);
            activity.findViewById(R.id.removeButton).performClick();
            backgroundDone();
            assertEquals(Arrays.toString(screen), List.of(), backgroundImages());
        }
        AppHost.backToGrid(activity);
        File mtz = export();
        for (String part : new String[]{"com.android.systemui", "com.android.contacts", "com.android.mms",
                "com.android.settings", "framework-miui-res"}) {
            // packed lists the entry names inside each part of the archive, and no name may look
            // like a background image.
            for (String name : AppHost.packed(mtz, part)) {
                assertFalse(part + "/" + name, isBackgroundImage(new File(name)));
            }
        }
    }

    /** From the section grid: the section, the app (or -1), the button (or 0) that opens the background screen. */
    private void openBackground(int[] screen) throws Exception {
        AppHost.backToGrid(activity);
        ((GridView) activity.findViewById(R.id.grid)).performItemClick(null, screen[0], 0);
        AppHost.waitUntil(() -> true);
        // Rows with -1 or 0 skip the app or button step, for screens opened straight from the
        // grid.
        if (screen[1] >= 0) ((GridView) activity.findViewById(R.id.sectionsGridView)).performItemClick(null, screen[1], 0);
        AppHost.waitUntil(() -> true);
        if (screen[2] != 0) activity.findViewById(screen[2]).performClick();
        // Every background screen has a Remove button, so its presence means the screen is up.
        AppHost.waitUntil(() -> activity.findViewById(R.id.removeButton) != null);
    }

    private void backgroundDone() throws Exception {
        activity.findViewById(R.id.doneButton).performClick();
        // Both the screen and any progress dialog must be gone. The null check covers the case
        // where no dialog was ever shown.
        AppHost.waitUntil(() -> activity.findViewById(R.id.removeButton) == null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** The project's files that are background images. */
    private static List<File> backgroundImages() throws Exception {
        // Files.walk holds open directory handles, so the stream is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(ThemeStorage.fileManager.getRootDir().toPath())) {
            return files.map(Path::toFile).filter(f -> f.isFile() && isBackgroundImage(f)).collect(Collectors.toList());
        }
    }

    /** A background screen's image: by name, or any image in a drawable folder of framework-miui-res/<app>/res. */
    private static boolean isBackgroundImage(File file) {
        for (String name : new String[]{"recent_task_bg", "notification_panel_bg", "expanded_toggles_bg",
                "expanded_horizontal_toggles_bg", "expanded_header_bg_", "notification_list_bg", "dialer_background",
                "contact_detail_bg", "contact_detail_pager_bg", "conversation_bg"}) {
            // A name match needs only the prefix, so files such as expanded_header_bg_ followed by
            // any suffix count.
            if (file.getName().startsWith(name)) return true;
        }
        // For example, .../framework-miui-res/mms/res/drawable-xhdpi/x.png matches. A file one
        // folder deeper does not, because the last two path steps must not contain a slash.
        return file.getPath().matches(".*/framework-miui-res/(contacts|mms|settings)/res/drawable-[^/]+/[^/]+");
    }

    private void reopenProject() throws Exception {
        MainMenuFragment.projectsList.getAdapter().getView(0, null, MainMenuFragment.projectsList).performClick();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof EditFragment);
    }

    /** Grid → Next → Finish with the default name and folder; waits for the build's answer. */
    private File export() throws Exception {
        File mtz = AppHost.export(activity);
        waitForDialog(R.string.theme_saved_reapply);
        return mtz;
    }

    /** Waits for the next message dialog (not a progress dialog) and checks its text. */
    private static AlertDialog waitForDialog(int message) throws Exception {
        AlertDialog dialog = AppHost.waitForMessageDialog();
        String text = String.valueOf(shadowOf(dialog).getMessage());
        // Only the start of the message is compared, so messages that add text after the string,
        // such as the path in "already installed", still match.
        assertTrue(text, text.startsWith(dialog.getContext().getString(message)));
        return dialog;
    }

    /** Waits for the message dialog and taps its OK. */
    private static void answer(int message) throws Exception {
        waitForDialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> true); // the dialog's button handler runs on the main looper
    }
}
