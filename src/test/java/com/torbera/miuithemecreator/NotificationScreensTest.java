/*
 * Robolectric tests cover the notification panel screens: the background image, the shortcut
 * toggles and the text colours. Each test opens a project, enters grid position 4 through
 * openPanel and opens one submenu. It sets values with AppHost.pickColor or pickAndCrop and
 * presses Done, which brings back the panel menu. The checks then read what Done left behind:
 * systemui images per density, tags in settings.xml and colour entries in theme_values.xml. Toggle
 * images only appear after the full build through Next and Finish. hasColor looks for an exact RGB
 * in any non-transparent pixel, while ImageScreensTest.assertColor is reused where a centre colour
 * close enough for JPEG will do.
 */
package com.torbera.miuithemecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Notifications panel: background, shortcut toggles and colours (J13-J15), from the section grid. */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

    /** J13: Background, pick, crop, Done writes the systemui panel images and float backgrounds (Remove: ExportInstallTest). */
    @Test
    public void backgroundSet() throws Exception {
        MainActivity activity = openPanel("Alpha");
        File xxhdpi = new File(ThemeStorage.projectsDir, "Alpha/systemui/res/drawable-xxhdpi");
        File xhdpi = new File(xxhdpi.getParentFile(), "drawable-xhdpi");

        // The background submenu leads to the same Browse and crop flow as the image screens, so
        // the helpers from ImageScreensTest are reused.
        activity.findViewById(R.id.backgroundButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.browseButton).performClick();
        AppHost.pickAndCrop(activity, ImageScreensTest.image(Color.RED));
        done(activity);

        // One picked image yields the panel and toggles backgrounds at 1080x1920 for xxhdpi, and
        // the panel at 720x1280 for xhdpi.
        ImageScreensTest.assertColor(Color.RED, new File(xxhdpi, "notification_panel_bg.9.png"), 1080, 1920);
        ImageScreensTest.assertColor(Color.RED, new File(xxhdpi, "expanded_toggles_bg.9.png"), 1080, 1920);
        ImageScreensTest.assertColor(Color.RED, new File(xhdpi, "notification_panel_bg.9.png"), 720, 1280);
        // A pixel value of 0 is fully transparent black, so the xhdpi toggles_bg is written clear
        // rather than filled with the picked red.
        assertEquals(0, BitmapFactory.decodeFile(new File(xhdpi, "toggles_bg.9.png").getPath()).getPixel(25, 25));
        // The float backgrounds are only checked to exist here; the colours test checks their
        // tint.
        assertTrue(new File(xxhdpi, "float_notification_bg.9.png").isFile());
        assertTrue(new File(xhdpi, "float_incall_notification_bg.9.png").isFile());
    }

    /**
     * J14: global on/off colours reach every toggle; one toggle gets its own icon and colours.
     * Done writes the noti_* tags (wifi_ap untouched by wifi), and the build renders its images.
     */
    @Test
    public void shortcutsReachSettingsAndBuild() throws Exception {
        MainActivity activity = openPanel("Alpha");
        activity.findViewById(R.id.shortcutsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The global colours are set before any per-toggle edit. wifi_ap and ac below show what a
        // toggle without its own settings inherits.
        activity.findViewById(R.id.onColorButton).performClick();
        AppHost.pickColor(0x00C000);
        activity.findViewById(R.id.offColorButton).performClick();
        AppHost.pickColor(0x400000);

        GridView grid = activity.findViewById(R.id.shortcutsGridView);
        // Grid position 23 is the toggle whose tags come out as noti_wifi, and clicking it opens
        // an edit dialog rather than a new screen.
        grid.performItemClick(grid.getAdapter().getView(23, null, grid), 23, 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        Spinner icons = edit.findViewById(R.id.iconSpinner);
        // Three icon choices are offered, and selection 1 becomes the path toggle/WIFI/icon_1.png.
        assertEquals(3, icons.getCount());
        icons.setSelection(1);
        // Idling lets the spinner's selection listener run before the colour buttons are pressed.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.onColorButton).performClick();
        AppHost.pickColor(0x0000F0);
        edit.findViewById(R.id.offColorButton).performClick();
        AppHost.pickColor(0x800080);
        // Positive keeps the toggle's own icon and colours; the Done press after it saves
        // everything.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.doneButton).performClick();

        File settings = new File(ThemeStorage.projectsDir, "Alpha/settings.xml");
        // The regex waits for a file that holds the wifi icon path and ends with the closing
        // mitheme tag, so a half-written settings.xml is never read.
        AppHost.waitUntil(() -> AppHost.read(settings).matches("(?s).*toggle/WIFI/.*</mitheme>\\s*"));
        String xml = AppHost.read(settings);
        assertEquals("toggle/WIFI/icon_1.png", AppHost.tag(xml, "noti_wifi"));
        // Picked colours are stored as #AARRGGBB with full alpha, so 0x0000F0 becomes #FF0000F0.
        assertEquals("#FF0000F0", AppHost.tag(xml, "on_color_noti_wifi"));
        assertEquals("#FF800080", AppHost.tag(xml, "off_color_noti_wifi"));
        // wifi_ap keeps (Stock) and the global colours, so the wifi edit must not reach it even
        // though its name starts the same way; ac likewise takes the global off colour.
        assertEquals("(Stock)", AppHost.tag(xml, "noti_wifi_ap"));
        assertEquals("#FF00C000", AppHost.tag(xml, "on_color_noti_wifi_ap"));
        assertEquals("#FF400000", AppHost.tag(xml, "off_color_noti_ac"));

        // Build: Back to the grid, Next, Finish; the wifi toggle is drawn in its two colours.
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof NotificationPanelFragment);
        // Build path: Back leaves the panel for the grid, Next opens a dialog, and Finish starts
        // the build.
        activity.findViewById(R.id.backButton).performClick();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof EditFragment);
        activity.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog shown before Finish is kept so the wait can tell when a different one
        // appears. The progress dialog shown meanwhile is skipped, leaving the final message
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.finishButton).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.theme_saved_reapply),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File toggles = new File(ThemeStorage.projectsDir, "Alpha/systemui/framework-miui-res/res/drawable-xxhdpi");
        // The build draws the wifi toggle in its own on and off colours, matched as exact RGB.
        assertTrue(hasColor(new File(toggles, "status_bar_toggle_wifi_on.png"), 0x0000F0));
        assertTrue(hasColor(new File(toggles, "status_bar_toggle_wifi_off.png"), 0x800080));
        // No on image is drawn for wifi_ap, which stayed at (Stock).
        assertFalse(new File(toggles, "status_bar_toggle_wifi_ap_on.png").exists());
    }

    /** J15: eight pickers, Done: systemui and framework-res theme_values, settings.xml, tinted float backgrounds. */
    @Test
    public void colorsReachThemeValues() throws Exception {
        MainActivity activity = openPanel("Alpha");
        activity.findViewById(R.id.colorsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Order matters: button i gets colour 0x101010*(i+1). The title therefore gets 0x101010,
        // the labels 0x505050 and 0x606060, and the incall float background 0x808080.
        int[] buttons = {R.id.btn_statusbar_content_title, R.id.btn_statusbar_content, R.id.btn_statusbar_content_info,
                R.id.btn_statusbar_content_time, R.id.btn_toggle_lable_color_p, R.id.btn_toggle_lable_color_n,
                R.id.btn_float_notification_bg, R.id.btn_float_incall_notification_bg};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            AppHost.pickColor(0x101010 * (i + 1));
        }
        done(activity);

        File root = new File(ThemeStorage.projectsDir, "Alpha");
        String systemui = AppHost.read(new File(root, "systemui/theme_values.xml"));
        // The two toggle label colours land in systemui theme_values with alpha ff.
        assertTrue(systemui, systemui.contains("<color name=\"toggle_lable_color_p\">#ff505050</color>"));
        assertTrue(systemui, systemui.contains("<color name=\"toggle_lable_color_n\">#ff606060</color>"));
        String framework = AppHost.read(new File(root, "framework-res/theme_values.xml"));
        // The four status bar text colours land in framework-res with fixed alphas (ff for the
        // title, 80 for content and info, 88 for time), while the picked RGB is kept.
        for (String value : new String[]{"statusbar_content_title\">#ff101010", "statusbar_content\">#80202020",
                "statusbar_content_info\">#80303030", "statusbar_content_time\">#88404040"}) {
            assertTrue(framework, framework.contains(value));
        }
        String xml = AppHost.read(new File(root, "settings.xml"));
        // settings.xml keeps the float colours as #RRGGBB, with no alpha.
        assertEquals("#707070", AppHost.tag(xml, "float_notification_bg"));
        assertEquals("#808080", AppHost.tag(xml, "float_incall_notification_bg"));
        File xxhdpi = new File(root, "systemui/res/drawable-xxhdpi");
        // The float background images are tinted with those colours, with at least one visible
        // pixel matching exactly.
        assertTrue(hasColor(new File(xxhdpi, "float_notification_bg.9.png"), 0x707070));
        assertTrue(hasColor(new File(xxhdpi, "float_incall_notification_bg.9.png"), 0x808080));
    }

    private static MainActivity openPanel(String name) throws Exception {
        MainActivity activity = AppHost.openProject(name);
        GridView grid = activity.findViewById(R.id.grid);
        // Grid position 4 is the notification panel menu, and idling lets it appear before the
        // caller presses its buttons.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Done saves on a worker thread and returns to the panel menu. */
    private static void done(MainActivity activity) throws Exception {
        activity.findViewById(R.id.doneButton).performClick();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof NotificationPanelFragment);
    }

    /** Some visible pixel of the image has colour rgb. */
    private static boolean hasColor(File file, int rgb) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // All pixels are read into one array of width times height entries, row by row.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            // pixel >>> 24 is the alpha byte read unsigned. Fully transparent pixels are skipped,
            // and the low 24 bits must match exactly, with no tolerance.
            if (pixel >>> 24 != 0 && (pixel & 0xffffff) == rgb) return true;
        }
        return false;
    }

}
