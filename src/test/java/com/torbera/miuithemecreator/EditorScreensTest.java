/*
 * Drives the section grid's editor screens through a running MainActivity under Robolectric, much
 * as a user would: open a project, tap a grid cell, change the widgets, then tap Done or Cancel.
 * Each test checks what the screen wrote into the project folder and the project's settings.xml.
 * It then goes back to the project list and reopens the project to prove the screen reads its
 * saved state back. The static helpers (openSection, reopen, done, tag, project, bytes,
 * expansionEntry, pngSize) are also imported by IconScreensTest, so changing their waits or paths
 * affects both classes.
 */
package com.torbera.miuithemecreator;

import static com.torbera.miuithemecreator.AppHost.current;
import static com.torbera.miuithemecreator.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

/** J7, J8, J11, J12: the editor screens reached from the section grid, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class EditorScreensTest {

    /** Taps a cell of the section grid and waits for the screen it opens. */
    static void openSection(MainActivity activity, int position, Class<?> screen) throws Exception {
        // The grid's item views do not exist until the shadow populates them, so populateItems
        // must run before getChildAt, or getChildAt returns null and the click carries no view.
        GridView grid = activity.findViewById(R.id.grid);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(position), position, 0);
        // Screens open asynchronously, so callers must not touch the new screen's views until this
        // wait sees an instance of the expected class as the current fragment.
        waitUntil(() -> screen.isInstance(current(activity)));
    }

    /** Back buttons to the project list (which reads settings.xml anew), then a tap on the project's row. */
    static void reopen(MainActivity activity) throws Exception {
        // Each pass taps the back button and idles the main looper so the pop finishes before the
        // next check. If the back button never reaches MainMenuFragment, this loop never ends.
        while (!(current(activity) instanceof MainMenuFragment)) {
            activity.findViewById(R.id.backButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Row 0 is tapped, so the helper relies on the project under test being the first row of
        // the list.
        MainMenuFragment.projectsList.getAdapter().getView(0, null, MainMenuFragment.projectsList).performClick();
        waitUntil(() -> current(activity) instanceof EditFragment);
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    static File project(String name) {
        return new File(ThemeStorage.projectsDir, name);
    }

    /** The text of the first <tag> in the project's settings.xml. */
    static String tag(String project, String tag) {
        // Reads the whole settings.xml on every call, so a value is checked as it is stored on
        // disk rather than as the screen holds it.
        return AppHost.tag(AppHost.read(new File(project(project), "settings.xml")), tag);
    }

    /** An entry of the delivered expansion file. */
    static byte[] expansionEntry(String name) throws Exception {
        // A name that is not in the archive makes getEntry return null and the read fails, so a
        // wrong path shows up as an error, not as an empty array.
        try (ZipFile zip = new ZipFile(AppHost.PACKED_EXPANSION)) {
            return zip.getInputStream(zip.getEntry(name)).readAllBytes();
        }
    }

    /** Taps Done and waits until the screen is popped back to the menu and the progress dialog is gone. */
    static void done(MainActivity activity, Class<?> menu) throws Exception {
        activity.findViewById(R.id.doneButton).performClick();
        // Both conditions must hold: the menu screen is back and the latest dialog, the progress
        // dialog that Done shows, has closed. The callers read files right after this, so stopping
        // at the screen change alone could race the write. The check calls getLatestDialog without
        // a null guard, so it expects that Done showed some dialog.
        waitUntil(() -> menu.isInstance(current(activity)) && !ShadowDialog.getLatestDialog().isShowing());
    }

    static void done(MainActivity activity) throws Exception {
        done(activity, EditFragment.class);
    }

    /** Width and height from a PNG's header. */
    static int[] pngSize(File png) throws Exception {
        // PNG bytes are big-endian, which is ByteBuffer's default order. After the 8-byte
        // signature come the IHDR chunk's length and type, so the width sits at offset 16 and the
        // height at offset 20. For example, a 40×20 image yields {40, 20}.
        ByteBuffer header = ByteBuffer.wrap(bytes(png));
        return new int[]{header.getInt(16), header.getInt(20)};
    }

    @Test
    public void descriptionDoneRewritesAndCancelKeeps() throws Exception {
        MainActivity activity = AppHost.openProject("Desc");
        openSection(activity, 0, DescriptionFragment.class);
        ((EditText) activity.findViewById(R.id.titleEditText)).setText("My Title");
        ((EditText) activity.findViewById(R.id.authorEditText)).setText("Ann");
        ((EditText) activity.findViewById(R.id.designerEditText)).setText("Bob");
        ((EditText) activity.findViewById(R.id.versionEditText)).setText("2.1");
        // The title, author and version are asserted below. The designer text is set but not
        // checked.
        done(activity);
        File description = new File(project("Desc"), "data/description.xml");
        String written = AppHost.read(description);
        assertTrue(written, written.contains("<title><![CDATA[My Title]]></title>"));
        // The file stores the author with a fixed suffix, yet after the reopen the field shows
        // only "Ann", so the screen removes the suffix when it loads the value.
        assertTrue(written, written.contains("<author><![CDATA[Ann - Created by MIUI Theme Creator]]></author>"));
        assertTrue(written, written.contains("<version><![CDATA[2.1]]></version>"));

        // The project is reopened before checking, so the fields come from the saved files and not
        // from the screen still held in memory.
        reopen(activity);
        openSection(activity, 0, DescriptionFragment.class);
        assertEquals("My Title", ((EditText) activity.findViewById(R.id.titleEditText)).getText().toString());
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.authorEditText)).getText().toString());
        ((EditText) activity.findViewById(R.id.titleEditText)).setText("Other");
        // Cancel must leave description.xml byte for byte as Done last wrote it, even though the
        // title field was changed to "Other".
        activity.findViewById(R.id.cancelButton).performClick();
        waitUntil(() -> current(activity) instanceof EditFragment);
        assertEquals(written, AppHost.read(description));
    }

    @Test
    public void fontBuiltInFromListAndDefault() throws Exception {
        MainActivity activity = AppHost.openProject("Font");
        openSection(activity, 1, FontFragment.class);
        ((Spinner) activity.findViewById(R.id.builtInFontSpinner)).setSelection(2);
        done(activity);
        File fonts = new File(project("Font"), "data/fonts");
        // Picking a built-in font fills data/fonts with exactly 11 entries. The bytes of one of
        // them, Roboto-Regular.ttf, are compared below.
        assertEquals(11, fonts.list().length);
        assertArrayEquals(expansionEntry("fonts/DejaVuSansMono.ttf"), bytes(new File(fonts, "Roboto-Regular.ttf")));
        assertEquals("true", tag("Font", "built-in-font"));
        // The saved selected-font is the spinner position as text, so position 2 is stored as "2"
        // and restored to the spinner after the reopen.
        assertEquals("2", tag("Font", "selected-font"));

        reopen(activity);
        openSection(activity, 1, FontFragment.class);
        Spinner spinner = activity.findViewById(R.id.builtInFontSpinner);
        assertEquals(2, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        done(activity);
        // Position 0 copies the expansion file's default_font.ttf in as Arial.ttf, and the stored
        // index becomes "0".
        assertArrayEquals(expansionEntry("default_font.ttf"), bytes(new File(fonts, "Arial.ttf")));
        assertEquals("0", tag("Font", "selected-font"));
    }

    @Test
    public void fontCustomFromPickerAndMissingFileNotValid() throws Exception {
        MainActivity activity = AppHost.openProject("Custom");
        openSection(activity, 1, FontFragment.class);
        activity.findViewById(R.id.customFontRadio).performClick();
        EditText path = activity.findViewById(R.id.customFontEditText);
        // The path names a file that does not exist on external storage, so Done must refuse it.
        path.setText(new File(Environment.getExternalStorageDirectory(), "none.ttf").getPath());
        activity.findViewById(R.id.doneButton).performClick();
        // Done first shows a progress dialog, so the test waits until the latest alert dialog is
        // something else before reading its message.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.not_valid_font),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(current(activity) instanceof FontFragment);
        // A refused path writes no font, and the screen stays open.
        assertFalse(new File(project("Custom"), "data/fonts/Arial.ttf").exists());

        File ttf = new File(Environment.getExternalStorageDirectory(), "Download/my font.ttf");
        ttf.getParentFile().mkdirs();
        Files.write(ttf.toPath(), new byte[]{0, 1, 0, 0, 42});
        activity.findViewById(R.id.customFontButton).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The custom-font button starts the app's own font picker activity for a result, and the
        // test answers that request itself below.
        assertEquals(FilePickers.fontFilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // the picker answers with its FileProvider uri: content://<pkg>.provider/root/<path>
        Uri picked = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", ttf);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked content uri is turned back into a file path, and the field shows the
        // canonical path. The file name contains a space, so the test compares with
        // getCanonicalPath.
        assertEquals(ttf.getCanonicalPath(), path.getText().toString());
        done(activity);
        // The five bytes of the picked file are copied unchanged to Roboto-Bold.ttf.
        assertArrayEquals(new byte[]{0, 1, 0, 0, 42},
                bytes(new File(project("Custom"), "data/fonts/Roboto-Bold.ttf")));
        assertEquals("false", tag("Custom", "built-in-font"));
        // The custom choice saves built-in-font as "false" and keeps the picked path in
        // ext-font-path.
        assertEquals(ttf.getCanonicalPath(), tag("Custom", "ext-font-path"));
    }

    @Test
    public void iconExtrasSizeAndTextColour() throws Exception {
        MainActivity activity = AppHost.openProject("Extras");
        openSection(activity, 2, IconsFragment.class);
        activity.findViewById(R.id.iconExtrasButton).performClick();
        waitUntil(() -> current(activity) instanceof IconExtrasFragment);
        SeekBar size = activity.findViewById(R.id.seek_icon_size);
        // A new project starts the icon size bar at 64.
        assertEquals(64, size.getProgress());
        // Without layout the bar's width is 0, and the touch coordinates below would all be the
        // left edge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // laid out
        long now = SystemClock.uptimeMillis();
        float end = size.getWidth() - 1, y = size.getHeight() / 2f;
        // Pressing and lifting at the last pixel of the track moves the bar to its maximum, 128.
        size.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, end, y, 0));
        size.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, end, y, 0));
        assertEquals(128, size.getProgress());

        activity.findViewById(R.id.btn_icon_text_color).performClick();
        AppHost.pickColor(0x3366cc);
        // The picked RGB 0x3366cc comes back as an opaque ARGB colour, 0xff3366cc.
        assertEquals(0xff3366cc, ((ColorDrawable) activity.findViewById(R.id.color_icon_text_color).getBackground()).getColor());
        done(activity, IconsFragment.class);

        String values = AppHost.read(new File(project("Extras"), "miui_home/theme_values.xml"));
        // The theme values store the colour as #ff3366CC, with alpha and upper-case digits.
        // settings.xml stores #3366CC without alpha. The size is written as 128dp, and as "128" in
        // settings.
        assertTrue(values, values.contains("<color name=\"icon_title_text\">#ff3366CC</color>"));
        assertTrue(values, values.contains("<dimen name=\"config_icon_width\">128dp</dimen>"));
        assertEquals("128", tag("Extras", "icon_size"));
        assertEquals("#3366CC", tag("Extras", "icon_text_color"));
        reopen(activity);
        openSection(activity, 2, IconsFragment.class);
        activity.findViewById(R.id.iconExtrasButton).performClick();
        waitUntil(() -> current(activity) instanceof IconExtrasFragment);
        assertEquals(128, ((SeekBar) activity.findViewById(R.id.seek_icon_size)).getProgress());
        assertEquals(0xff3366cc, ((ColorDrawable) activity.findViewById(R.id.color_icon_text_color).getBackground()).getColor());
    }

    /** With the expansion file gone after the start, the screens that list its sets open with only their stock rows. */
    @Test
    public void setScreensShowStockRowsWithoutTheExpansionFile() throws Exception {
        MainActivity activity = AppHost.openProject("Gone");
        // Deleting the expansion file after the app has started leaves the project open while the
        // set screens can no longer list any sets.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + AppHost.PACKAGE + "/" + AppHost.PACKED_EXPANSION.getName()).delete());

        openSection(activity, 1, FontFragment.class);
        assertEquals(1, rows(activity, R.id.builtInFontSpinner));
        AppHost.backToGrid(activity);
        openSection(activity, 3, StatusBarFragment.class);
        // Counts are non-negative, so the product is 1 only if each of the three spinners holds
        // exactly one row.
        assertEquals(1, rows(activity, R.id.batterySpinner) * rows(activity, R.id.signalSpinner) * rows(activity, R.id.wifiSpinner));
        AppHost.backToGrid(activity);
        openSection(activity, 2, IconsFragment.class);
        activity.findViewById(R.id.iconMaskButton).performClick();
        waitUntil(() -> current(activity) instanceof IconMaskFragment);
        assertEquals(1, rows(activity, R.id.appsIconsMaskSpinner));
        AppHost.backToGrid(activity);
        openSection(activity, 4, NotificationPanelFragment.class);
        activity.findViewById(R.id.shortcutsButton).performClick();
        waitUntil(() -> current(activity) instanceof NotificationShortcutsFragment);
        GridView toggles = activity.findViewById(R.id.shortcutsGridView);
        // The item view is built from the adapter, since the grid is never laid out here. Toggle
        // 23 opens a dialog whose icon spinner must also hold only its one row.
        toggles.performItemClick(toggles.getAdapter().getView(23, null, toggles), 23, 0);
        assertEquals(1, ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iconSpinner)).getCount());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppHost.backToGrid(activity);
        openSection(activity, 9, AppsFragment.class);
        ((GridView) activity.findViewById(R.id.sectionsGridView)).performItemClick(null, 0, 0);
        waitUntil(() -> current(activity) instanceof ContactsFragment);
        for (int button : new int[]{R.id.CallButtonButton, R.id.DialpadButtonsButton, R.id.ExtraButton}) {
            activity.findViewById(button).performClick();
            // The wait needs the new fragment to have a view, since findViewById on the activity
            // fails to find iconSpinner before that.
            waitUntil(() -> !(current(activity) instanceof ContactsFragment) && current(activity).getView() != null);
            assertEquals(1, rows(activity, R.id.iconSpinner));
            activity.onBackPressed();
            waitUntil(() -> current(activity) instanceof ContactsFragment);
        }
    }

    private static int rows(MainActivity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getCount();
    }

    @Test
    public void statusBarSetsThenStock() throws Exception {
        MainActivity activity = AppHost.openProject("Bar");
        openSection(activity, 3, StatusBarFragment.class);
        ((Spinner) activity.findViewById(R.id.batterySpinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.signalSpinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.wifiSpinner)).setSelection(1);
        done(activity);
        File res = new File(project("Bar"), "systemui/res");
        // Each chosen set is copied into systemui/res at its own density folder and size: a 40×20
        // battery image, a 32×32 signal image and a 26×26 wifi image.
        assertArrayEquals(new int[]{40, 20}, pngSize(new File(res, "raw-xhdpi/stat_sys_battery.png")));
        assertArrayEquals(new int[]{32, 32}, pngSize(new File(res, "drawable-xxhdpi/stat_sys_signal_4.png")));
        assertArrayEquals(new int[]{26, 26}, pngSize(new File(res, "drawable-xhdpi/stat_sys_wifi_signal_0.png")));
        assertTrue(new File(project("Bar"), "systemui/theme_values.xml").exists());
        // The settings keep each set as its folder path inside the expansion file, ending in a
        // slash.
        assertEquals("status_bar/battery/Block/", tag("Bar", "battery"));
        assertEquals("status_bar/signal/Dots/", tag("Bar", "signal"));
        assertEquals("status_bar/wifi/Bars/", tag("Bar", "wifi"));

        reopen(activity);
        openSection(activity, 3, StatusBarFragment.class);
        // Signal position 2 is restored from the saved folder path.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.signalSpinner)).getSelectedItemPosition());
        ((Spinner) activity.findViewById(R.id.batterySpinner)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.signalSpinner)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.wifiSpinner)).setSelection(0);
        done(activity);
        // Going back to stock deletes the set images and systemui/theme_values.xml, and stores
        // "stock" as the setting.
        assertFalse(new File(res, "drawable-xxhdpi/stat_sys_signal_4.png").exists());
        assertFalse(new File(res, "raw-xhdpi/stat_sys_battery.png").exists());
        assertFalse(new File(project("Bar"), "systemui/theme_values.xml").exists());
        assertEquals("stock", tag("Bar", "signal"));
    }
}
