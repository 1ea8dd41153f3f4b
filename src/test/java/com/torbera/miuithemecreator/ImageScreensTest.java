/*
 * Robolectric tests drive the image screens of an opened project through the section grid and
 * check what ends up on disk. Each test opens a project, taps a grid position with open, and then
 * goes through Browse, pickAndCrop and Done or Remove. It then decodes the written file with
 * assertColor to check the file's size and its centre colour. The source images come from image,
 * which writes one-colour PNGs under external storage DCIM, so the colour checked at the end
 * traces back to the colour handed to the gallery. The helpers idle the main looper after taps
 * that switch screens or close dialogs, so later findViewById calls find the new screen's views.
 */
package com.torbera.miuithemecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Wallpaper, lock screen, recent-apps background and preview images (J16-J19), from the section grid. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreensTest {

    /** J16: Browse, pick, crop 9:16, Done stores default_wallpaper.jpg; Cancel keeps it; Remove, Done deletes it. */
    @Test
    public void wallpaperSetCancelledAndRemoved() throws Exception {
        MainActivity activity = AppHost.openProject("Alpha");
        File saved = new File(ThemeStorage.projectsDir, "Alpha/data/wallpaper/default_wallpaper.jpg");

        // Grid position 5 is the screen whose Done writes default_wallpaper.jpg. The 320x320 red
        // source cropped to 9:16 comes out at 180x320, so the pixel checked is (90, 160).
        choose(activity, 5, Color.RED);
        assertColor(Color.RED, saved, 180, 320);

        // The second pass picks blue and crops it but leaves through Cancel, so the red file from
        // the first pass must survive unchanged.
        open(activity, 5);
        activity.findViewById(R.id.browseButton).performClick();
        AppHost.pickAndCrop(activity, image(Color.BLUE));
        activity.findViewById(R.id.cancelButton).performClick();
        // Waiting for EditFragment makes sure the screen has closed before the file is read again.
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof EditFragment);
        assertColor(Color.RED, saved, 180, 320);

        // Remove followed by Done deletes the file rather than leaving an old or empty one.
        remove(activity, 5);
        assertFalse(saved.exists());
    }

    /** J17: the same on the lock screen screen writes default_lock_wallpaper.jpg. */
    @Test
    public void lockScreenSetAndRemoved() throws Exception {
        MainActivity activity = AppHost.openProject("Alpha");
        File saved = new File(ThemeStorage.projectsDir, "Alpha/data/wallpaper/default_lock_wallpaper.jpg");

        // Position 6 writes the lock screen file in the same wallpaper folder, and the check below
        // shows it does not also create default_wallpaper.jpg beside it.
        choose(activity, 6, Color.GREEN);
        assertColor(Color.GREEN, saved, 180, 320);
        assertFalse(new File(saved.getParentFile(), "default_wallpaper.jpg").exists());
        remove(activity, 6);
        assertFalse(saved.exists());
    }

    /** J18: the recent-apps background becomes systemui recent_task_bg images at both densities (Remove: ExportInstallTest). */
    @Test
    public void recentBackgroundSet() throws Exception {
        MainActivity activity = AppHost.openProject("Alpha");
        File res = new File(ThemeStorage.projectsDir, "Alpha/systemui/res");
        File saved = new File(res, "drawable-xxhdpi/recent_task_bg.9.png");

        // Position 7 writes two copies scaled per density from the one 320x320 source: 1080x1920
        // under drawable-xxhdpi and 720x1280 under drawable-xhdpi.
        choose(activity, 7, Color.BLUE);
        assertColor(Color.BLUE, saved, 1080, 1920);
        assertColor(Color.BLUE, new File(res, "drawable-xhdpi/recent_task_bg.9.png"), 720, 1280);
    }

    /**
     * J19: cover and list images are added, edited (replacing the tapped image) and removed; Done
     * writes data/preview/preview_*.jpg, the cover as preview_lockscreen_0 and the lock screen list from _1.
     */
    @Test
    public void previewImagesAddEditRemove() throws Exception {
        MainActivity activity = AppHost.openProject("Alpha");
        File preview = new File(ThemeStorage.projectsDir, "Alpha/data/preview");
        // Position 8 is the preview screen. The steps below end with the cover red, icons [yellow,
        // blue], lockscreen [cyan], and an mms list that is filled and emptied again.
        open(activity, 8);

        // With no cover yet, tapping it goes straight to the gallery and the crop.
        activity.findViewById(R.id.coverImageView).performClick();
        AppHost.pickAndCrop(activity, image(Color.RED));
        // On an empty list, position 0 adds an image. With one image in the list, position 1 adds
        // a second one instead of opening a dialog.
        tapList(activity, R.id.iconsList, 0);
        AppHost.pickAndCrop(activity, image(Color.GREEN));
        tapList(activity, R.id.iconsList, 1);
        AppHost.pickAndCrop(activity, image(Color.BLUE));
        // Tapping an existing image opens a dialog whose positive button replaces that image, so
        // yellow takes green's place at index 0.
        tapList(activity, R.id.iconsList, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHost.pickAndCrop(activity, image(Color.YELLOW));
        tapList(activity, R.id.lockscreenList, 0);
        AppHost.pickAndCrop(activity, image(Color.CYAN));
        // The mms image is added and then removed with the neutral button, so no mms file is
        // written.
        tapList(activity, R.id.mmsList, 0);
        AppHost.pickAndCrop(activity, image(Color.MAGENTA));
        tapList(activity, R.id.mmsList, 0);
        answer(DialogInterface.BUTTON_NEUTRAL);
        done(activity);

        // The cover is saved as preview_lockscreen_0, which pushes the lock screen list to start
        // at _1; the mms list leaves nothing.
        assertEquals(new TreeSet<>(Arrays.asList("preview_icons_0.jpg", "preview_icons_1.jpg",
                "preview_lockscreen_0.jpg", "preview_lockscreen_1.jpg")), new TreeSet<>(Arrays.asList(preview.list())));
        // Every preview is cropped to 1080x1920, whatever the source size.
        assertColor(Color.RED, new File(preview, "preview_lockscreen_0.jpg"), 1080, 1920);
        assertColor(Color.YELLOW, new File(preview, "preview_icons_0.jpg"), 1080, 1920);
        assertColor(Color.BLUE, new File(preview, "preview_icons_1.jpg"), 1080, 1920);
        assertColor(Color.CYAN, new File(preview, "preview_lockscreen_1.jpg"), 1080, 1920);

        // Reopened, the saved images come back; removing the cover leaves the rest.
        open(activity, 8);
        // With a saved cover, tapping it opens the dialog, and neutral removes it. The remaining
        // lock screen image keeps its name preview_lockscreen_1 rather than being renumbered to
        // _0.
        activity.findViewById(R.id.coverImageView).performClick();
        answer(DialogInterface.BUTTON_NEUTRAL);
        done(activity);
        assertEquals(Set.of("preview_icons_0.jpg", "preview_icons_1.jpg", "preview_lockscreen_1.jpg"),
                Set.of(preview.list()));
    }

    /**
     * Saved previews open in their number order (_2 before _10), whatever order the folder lists
     * them in, and Done keeps it; a file with a single underscore is passed over.
     */
    @Test
    public void savedPreviewsKeepTheirOrder() throws Exception {
        MainActivity activity = AppHost.openProject("Order");
        File preview = new File(ThemeStorage.projectsDir, "Order/data/preview");
        // The folder is filled before the screen opens, so the screen must load these files from
        // disk instead of images picked in the app.
        preview.mkdirs();
        // The numbers are shuffled so that no listing order can be relied on. A plain string sort
        // would put _10 between _1 and _2.
        for (int n : new int[]{7, 2, 10, 0, 5, 9, 1, 8, 3, 6, 4}) {
            Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            // The grey level n*20 runs from 0 to 200, for example rgb(60,60,60) for n=3.
            // Neighbours differ by 20, far beyond assertColor's tolerance of under 8, so any image
            // landing at another number fails.
            bitmap.eraseColor(Color.rgb(n * 20, n * 20, n * 20));
            try (OutputStream out = new FileOutputStream(new File(preview, "preview_icons_" + n + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        // The zero-byte file cannot decode as an image, and the loop below never checks it; only
        // the eleven icon files must survive Done.
        new FileOutputStream(new File(preview, "preview_cover.jpg")).close();

        open(activity, 8);
        done(activity);
        // Each 16x16 source is saved back at 1080x1920, and file n must still hold shade n.
        for (int n = 0; n <= 10; n++) {
            assertColor(Color.rgb(n * 20, n * 20, n * 20), new File(preview, "preview_icons_" + n + ".jpg"), 1080, 1920);
        }
    }

    /** Opens the section at position of the grid. */
    private static void open(MainActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.grid);
        // getView(position, null, grid) builds a fresh item view only to pass it as the clicked
        // view; the click handler acts on the position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        // Idling runs the main-looper tasks queued by the click, so the opened screen's views
        // exist before the caller looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Section at position: Browse, the gallery gives an image of color, crop, Done. */
    private static void choose(MainActivity activity, int position, int color) throws Exception {
        open(activity, position);
        activity.findViewById(R.id.browseButton).performClick();
        AppHost.pickAndCrop(activity, image(color));
        done(activity);
    }

    /**
     * Opens the section at position, then presses Remove and Done. The tests use it for positions
     * 5 and 6.
     */
    private static void remove(MainActivity activity, int position) throws Exception {
        open(activity, position);
        activity.findViewById(R.id.removeButton).performClick();
        done(activity);
    }

    /** Done saves on a worker thread and returns to the grid. */
    private static void done(MainActivity activity) throws Exception {
        activity.findViewById(R.id.doneButton).performClick();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof EditFragment);
    }

    /**
     * Clicks the item at position in the list view whose id is list. Unlike open, it does not idle
     * the looper, and every caller follows it with pickAndCrop or answer.
     */
    private static void tapList(MainActivity activity, int list, int position) {
        AdapterView<?> view = activity.findViewById(list);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, 0);
    }

    /**
     * Presses button on the most recently shown AlertDialog, then idles the looper so the dialog's
     * action runs before the next step.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 320x320 PNG of one colour, where a gallery keeps its images. */
    static File image(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The file name is the colour in hex, for example ffff0000.png for Color.RED, so each
        // colour gets its own file and a repeated colour overwrites the earlier one.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + Integer.toHexString(color) + ".png");
        file.getParentFile().mkdirs();
        // PNG at quality 100 is lossless, so the source colour is exact; only the saved JPEGs
        // drift.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** file decodes to width x height and shows color at its centre (JPEG-close). */
    static void assertColor(int color, File file, int width, int height) {
        // This is checked first so that a missing file fails with its name, not later on a null
        // bitmap.
        assertTrue(file + " missing", file.isFile());
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        // The sample is the centre pixel, (540, 960) for a 1080x1920 image, away from the edges.
        int pixel = bitmap.getPixel(width / 2, height / 2);
        // Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared. Each channel may
        // differ by at most 7, so a red of 0xfa passes against 0xff.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(file.getName() + ": " + Integer.toHexString(pixel),
                    Math.abs((pixel >> shift & 0xff) - (color >> shift & 0xff)) < 8);
        }
    }
}
