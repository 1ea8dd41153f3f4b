/*
 * Drives the Apps screens through MainActivity the way a user would. Each test opens a fresh
 * project and walks the grids with open and tap. It changes a screen's controls with chooseSet,
 * pick or pickBackground, presses Done, then checks what landed on disk. Results are read back
 * three ways: the tags of the project's settings.xml through tag, the theme_values.xml files
 * through assertHas, and the written PNGs through assertCropped, pixel and
 * assertArchiveImagesCopied. The activity field is set by open and used by every later helper that
 * reads the current screen, so open must run first in each test.
 */
package com.torbera.miuithemecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * J20–J29: the Apps grid (contacts, messaging, settings) and every screen behind it, run from
 * MainActivity on a project made and opened the way a user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsScreensTest {
    /**
     * Positions in the Apps section grid, passed to open as the item to click; they must match the
     * order in which that grid lists contacts, messaging and settings.
     */
    private static final int CONTACTS = 0, MMS = 1, SETTINGS = 2;
    /**
     * Set only by open; tap, clickItem, pickBackground and the navigation in
     * dialpadStoresSetAndColour read it, so these work only after open has run in the same test.
     */
    private MainActivity activity;

    /**
     * Row 1 of the set spinner is chosen, and its entry name must come back verbatim as
     * selected_call_button, next to the normal and pressed colours.
     */
    @Test
    public void callButtonStoresSetAndColours() throws Exception {
        Fragment screen = open(CONTACTS, R.id.CallButtonButton);
        String set = chooseSet(screen, 1);
        pick(screen, R.id.normalColorButton, "#123456");
        pick(screen, R.id.pressedColorButton, "#654321");
        done(screen);
        assertEquals("#123456", tag("call_button_n_color"));
        assertEquals("#654321", tag("call_button_p_color"));
        assertEquals(set, tag("selected_call_button"));
    }

    /** The chosen set is also the row the screen shows when it opens again, and is built with a stock call button. */
    @Test
    public void dialpadStoresSetAndColour() throws Exception {
        Fragment screen = open(CONTACTS, R.id.DialpadButtonsButton);
        String set = chooseSet(screen, 2);
        pick(screen, R.id.normalColorButton, "#2980FF");
        done(screen);
        assertEquals("#2980FF", tag("dialpad_n_color"));
        assertEquals(set, tag("selected_dialpad"));
        // Done returns to ContactsFragment, and the wait lets tap take the contacts screen as its
        // starting point; reopening the dial pad screen must then show row 2 selected again.
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof ContactsFragment);
        assertEquals(2, ((Spinner) tap(R.id.DialpadButtonsButton).getView().findViewById(R.id.iconSpinner)).getSelectedItemPosition());

        // The call button is still stock; the export's contacts archive holds the dial pad images.
        AppHost.backToGrid(activity);
        // packed lists the entry names of the com.android.contacts archive inside the exported
        // theme; each of the three densities must hold at least one dial_num image, and the whole
        // set is printed on failure.
        Set<String> contacts = AppHost.packed(AppHost.export(activity), "com.android.contacts");
        for (String density : new String[]{"xxhdpi", "xhdpi", "hdpi"}) {
            assertTrue(contacts.toString(), contacts.stream().anyMatch(n -> n.startsWith("res/drawable-" + density + "/dial_num")));
        }
    }

    @Test
    public void contactsExtrasStoreSetAndColours() throws Exception {
        // Same pattern as the call button: the chosen row's name and both colours must reach their
        // own contacts_extra tags.
        Fragment screen = open(CONTACTS, R.id.ExtraButton);
        String set = chooseSet(screen, 1);
        pick(screen, R.id.normalColorButton, "#336699");
        pick(screen, R.id.pressedColorButton, "#996633");
        done(screen);
        assertEquals("#336699", tag("contacts_extra_n_color"));
        assertEquals("#996633", tag("contacts_extra_p_color"));
        assertEquals(set, tag("selected_contacts_extra"));
    }

    /** A new project stores "stock" for all three sets: each screen opens on its stock row, and Done keeps it. */
    @Test
    public void storedStockSetOpensOnStockRow() throws Exception {
        // The loop checks the call button and dial pad screens on row 0 and leaves each with
        // Cancel, so neither writes anything; it ends with screen holding the extras screen, which
        // is checked after the loop.
        Fragment screen = open(CONTACTS, R.id.CallButtonButton);
        for (int next : new int[]{R.id.DialpadButtonsButton, R.id.ExtraButton}) {
            assertEquals(0, ((Spinner) screen.getView().findViewById(R.id.iconSpinner)).getSelectedItemPosition());
            screen.getView().findViewById(R.id.cancelButton).performClick();
            // Cancel goes back to ContactsFragment; waiting for it keeps tap from taking the
            // closing screen as the one it starts from.
            AppHost.waitUntil(() -> AppHost.current(activity) instanceof ContactsFragment);
            screen = tap(next);
        }
        assertEquals(0, ((Spinner) screen.getView().findViewById(R.id.iconSpinner)).getSelectedItemPosition());
        // A colour is picked so that Done has a change to write; the last assertion then shows
        // that saving leaves the stored set at "stock".
        pick(screen, R.id.normalColorButton, "#445566");
        done(screen);
        assertEquals("#445566", tag("contacts_extra_n_color"));
        assertEquals("stock", tag("selected_contacts_extra"));
    }

    @Test
    public void dialerBackgroundIsCroppedNineToSix() throws Exception {
        // A 9:6 picture gives a 1200x800 red band from y=200 to y=1000; each density must be
        // exactly 9:6 (1080x720, 720x480, 540x360) and red at its corners, so the crop kept only
        // the band.
        pickBackground(CONTACTS, R.id.DialpadBackgroundButton, 9, 6);
        File res = new File(ThemeStorage.fileManager.getContactsDir(), "res");
        assertCropped(new File(res, "drawable-xxhdpi/dialer_background.9.png"), 1080, 720);
        assertCropped(new File(res, "drawable-xhdpi/dialer_background.9.png"), 720, 480);
        assertCropped(new File(res, "drawable-hdpi/dialer_background.9.png"), 540, 360);
    }

    @Test
    public void contactsBackgroundWritesImagesAndDialerFiles() throws Exception {
        // For 9:16 the red band is 675x1200, from x=262.5 to x=937.5; the hdpi framework window
        // background must be 540x960, half of the xxhdpi 1080x1920.
        pickBackground(CONTACTS, R.id.BackgroundButton, 9, 16);
        Project p = ThemeStorage.fileManager;
        assertCropped(new File(p.getContactsDir(), "res/drawable-xxhdpi/contact_detail_bg.9.png"), 1080, 1920);
        assertCropped(new File(p.getFrameworkMiuiDir(), "contacts/res/drawable-hdpi/window_bg_light.9.png"), 540, 960);
        // Besides the crops, Done copies the packed framework images for contacts and writes a
        // theme_values.xml into both the contacts folder and the framework contacts folder.
        assertArchiveImagesCopied("contacts");
        assertTrue(new File(p.getContactsDir(), "theme_values.xml").isFile());
        assertTrue(new File(p.getFrameworkMiuiDir(), "contacts/theme_values.xml").isFile());
    }

    @Test
    public void messagingBackgroundWritesImagesAndThemeFiles() throws Exception {
        pickBackground(MMS, R.id.BackgroundButton, 9, 16);
        Project p = ThemeStorage.fileManager;
        assertCropped(new File(p.getMmsDir(), "res/drawable-xxhdpi/conversation_bg.9.png"), 1080, 1920);
        // The xhdpi size is two thirds of xxhdpi: 1080x1920 becomes 720x1280.
        assertCropped(new File(p.getFrameworkMiuiDir(), "mms/res/drawable-xhdpi/window_bg_light.9.png"), 720, 1280);
        assertArchiveImagesCopied("mms");
        assertTrue(new File(p.getMmsDir(), "theme_values.xml").isFile());
        assertTrue(new File(p.getFrameworkMiuiDir(), "mms/theme_values.xml").isFile());
    }

    @Test
    public void settingsBackgroundWritesImagesAndValues() throws Exception {
        pickBackground(SETTINGS, R.id.BackgroundButton, 9, 16);
        Project p = ThemeStorage.fileManager;
        // Settings writes both of its background images under the framework folder, at different
        // densities.
        assertCropped(new File(p.getFrameworkMiuiDir(), "settings/res/drawable-xxhdpi/window_bg_light.9.png"), 1080, 1920);
        assertCropped(new File(p.getFrameworkMiuiDir(), "settings/res/drawable-hdpi/settings_window_bg_light.9.png"), 540, 960);
        assertArchiveImagesCopied("settings");
        assertTrue(new File(p.getSettingsDir(), "theme_values.xml").isFile());
        assertTrue(new File(p.getFrameworkMiuiDir(), "settings/theme_values.xml").isFile());
    }

    /** A gallery file the cropper cannot read ends the crop cancelled: Done then writes no background. */
    @Test
    public void unreadablePickLeavesNoBackground() throws Exception {
        Fragment screen = open(CONTACTS, R.id.DialpadBackgroundButton);
        File picked = new File(activity.getCacheDir(), "not-an-image.png");
        // The file holds only the bytes of "text", so despite its .png name it cannot be decoded
        // as an image.
        Files.write(picked.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        answerGalleryAndCrop(screen, picked);
        done(screen);
        // A null dialer background means Done recorded nothing after the cancelled crop.
        assertNull(ThemeStorage.fileManager.getDialerBackground());
    }

    @Test
    public void contactsColoursWriteValuesTagsAndBars() throws Exception {
        Fragment screen = open(CONTACTS, R.id.ColorButton);
        pick(screen, R.id.btn_dialer_title_bg, "#102030");
        pick(screen, R.id.btn_twelve_key_digits_bg, "#405060");
        pick(screen, R.id.btn_dialer_bottom_bar_bg, "#708090");
        pick(screen, R.id.btn_missed_call_text, "#A0B0C0");
        pick(screen, R.id.btn_other_text, "#D0E0F0");
        done(screen);
        assertEquals("#102030", tag("dialer_title_bg"));
        assertEquals("#405060", tag("twelve_key_digits_bg"));
        assertEquals("#708090", tag("dialer_bottom_bar_bg"));
        assertEquals("#A0B0C0", tag("missed_call_text"));
        assertEquals("#D0E0F0", tag("contacts_other_text"));
        Project p = ThemeStorage.fileManager;
        // Picks are stored in settings.xml as typed, but in theme_values.xml as lowercase
        // #AARRGGBB: #A0B0C0 becomes #ffa0b0c0, and the call log's secondary text takes the
        // other-text colour at alpha 99, #99d0e0f0.
        assertHas(new File(p.getContactsDir(), "theme_values.xml"), "\"missed_call_text\">#ffa0b0c0<",
                "\"contact_list_item_text_color\">#ffd0e0f0<", "\"call_log_secondary_text_color\">#99d0e0f0<");
        assertHas(new File(p.getFrameworkMiuiDir(), "contacts/theme_values.xml"), "\"primary_text_light\">#ffd0e0f0<");
        File bars = new File(p.getContactsDir(), "res/drawable-xxhdpi");
        // The bar images are filled with their colour: each centre pixel equals the pick with full
        // alpha, 0xFF102030 for #102030.
        assertEquals(0xFF102030, pixel(new File(bars, "dialer_title_bg.9.png")));
        assertEquals(0xFF405060, pixel(new File(bars, "twelve_key_digits_bg.9.png")));
        assertEquals(0xFF708090, pixel(new File(bars, "dialer_bottom_bar_bg.9.png")));
    }

    @Test
    public void messagingColoursWriteValuesAndTags() throws Exception {
        Fragment screen = open(MMS, R.id.ColorButton);
        pick(screen, R.id.btn_text_color_1, "#111111");
        pick(screen, R.id.btn_text_color_2, "#222222");
        pick(screen, R.id.btn_extras_color_1, "#333333");
        pick(screen, R.id.btn_extras_color_2, "#444444");
        pick(screen, R.id.btn_extras_color_3, "#555555");
        done(screen);
        String[] tags = {"mms_text_color_1", "mms_text_color_2", "mms_extra_1_color", "mms_extra_2_color", "mms_extra_3_color"};
        // Expected tags come from the index: i=0 gives "#" + 111111 = "#111111" and i=4 gives
        // "#555555", matching the five picks in order.
        for (int i = 0; i < tags.length; i++) assertEquals("#" + (i + 1) * 111111, tag(tags[i]));
        Project p = ThemeStorage.fileManager;
        // Text colour 2 feeds both the incoming message colour at full alpha and the conversation
        // list's secondary text at alpha 99.
        assertHas(new File(p.getMmsDir(), "theme_values.xml"), "\"message_item_text_color_outgoing\">#ff111111<",
                "\"message_item_text_color_incoming\">#ff222222<", "\"conversation_list_secondary_text_color\">#99222222<");
        assertHas(new File(p.getFrameworkMiuiDir(), "mms/theme_values.xml"), "\"primary_text_light\">#ff111111<",
                "\"secondary_text_light\">#99222222<");
    }

    @Test
    public void settingsColoursWriteValuesAndTags() throws Exception {
        Fragment screen = open(SETTINGS, R.id.ColorButton);
        pick(screen, R.id.btn_extras_color_1, "#AA0000");
        pick(screen, R.id.btn_extras_color_2, "#00BB00");
        pick(screen, R.id.btn_text_color_1, "#0000CC");
        done(screen);
        assertEquals("#AA0000", tag("settings_color_1"));
        assertEquals("#00BB00", tag("settings_color_2"));
        assertEquals("#0000CC", tag("settings_text_color"));
        Project p = ThemeStorage.fileManager;
        // The two extras colours become the preference text colours, and the text colour drives
        // both framework colours: #0000CC gives #ff0000cc primary and #990000cc secondary.
        assertHas(new File(p.getSettingsDir(), "theme_values.xml"), "\"preference_primary_text_color\">#ffaa0000<",
                "\"preference_secondary_text_color\">#9900bb00<");
        assertHas(new File(p.getFrameworkMiuiDir(), "settings/theme_values.xml"), "\"primary_text_light\">#ff0000cc<",
                "\"secondary_text_light\">#990000cc<");
    }

    /** A new project opened like a user (AppHost.openProject) → Apps → the app → the menu button. */
    private Fragment open(int app, int button) throws Exception {
        // openProject creates and opens a project named "Apps", so each call replaces activity;
        // the wait confirms grid item 9 led to AppsFragment before the section grid is clicked.
        activity = AppHost.openProject("Apps");
        clickItem(R.id.grid, 9);
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof AppsFragment);
        clickItem(R.id.sectionsGridView, app);
        // Any screen other than AppsFragment counts as the app's screen, and the button is tapped
        // there.
        AppHost.waitUntil(() -> !(AppHost.current(activity) instanceof AppsFragment));
        return tap(button);
    }

    /** Taps a button of the current screen and returns the screen it opens. */
    private Fragment tap(int button) throws Exception {
        // from is captured before the click, so the wait below can tell when a new screen has
        // replaced it.
        Fragment from = AppHost.current(activity);
        from.getView().findViewById(button).performClick();
        // The wait also needs the new fragment's view, because callers call findViewById on the
        // returned screen at once.
        AppHost.waitUntil(() -> AppHost.current(activity) != from && AppHost.current(activity).getView() != null);
        return AppHost.current(activity);
    }

    private void clickItem(int grid, int position) {
        GridView view = activity.findViewById(grid);
        // The click is made by position alone, with no item view and an id of 0.
        view.performItemClick(null, position, 0);
    }

    /** Selects a spinner row and returns the name of the set behind it. */
    private static String chooseSet(Fragment screen, int row) {
        Spinner spinner = screen.getView().findViewById(R.id.iconSpinner);
        spinner.setSelection(row);
        // Spinner items are expansion zip entries; mFileName is the name a screen stores as its
        // selected set, which the tests compare with settings.xml.
        return ((ZipResourceFile.ZipEntryRO) spinner.getItemAtPosition(row)).mFileName;
    }

    /** Opens the colour picker behind the button, moves its sliders to the colour and presses OK. */
    private static void pick(Fragment screen, int button, String colour) {
        screen.getView().findViewById(button).performClick();
        // pickColor works on the picker dialog this click just opened, so the button must open
        // one.
        AppHost.pickColor(Color.parseColor(colour));
    }

    /** Presses Done and waits for the worker; the progress dialog must close without an error dialog. */
    private static void done(Fragment screen) throws Exception {
        screen.getView().findViewById(R.id.doneButton).performClick();
        // Clicking Done shows the progress dialog, so it is the latest dialog here; an error
        // dialog shown later would become the latest and fail assertSame.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.waitUntil(() -> !progress.isShowing());
        assertSame("an error dialog was shown", progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Opens the background screen, answers the gallery with a 1200x1200 image that is red in its
     * centred ratioX:ratioY part and blue elsewhere, lets the cropper run and presses Done.
     */
    private void pickBackground(int app, int button, int ratioX, int ratioY) throws Exception {
        Fragment screen = open(app, button);
        // w and h give the largest ratioX:ratioY rectangle in the 1200x1200 square, with integer
        // division: for 9:16, w = 1200*9/16 = 675 and h = 1200; for 9:6, w = 1200 and h = 1200*6/9
        // = 800.
        int w = ratioX >= ratioY ? 1200 : 1200 * ratioX / ratioY, h = ratioX >= ratioY ? 1200 * ratioY / ratioX : 1200;
        Bitmap image = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red rectangle is centred, so a centred crop of the right ratio is all red, and any
        // blue margin shows the crop was off.
        new Canvas(image).drawRect((1200 - w) / 2f, (1200 - h) / 2f, (1200 + w) / 2f, (1200 + h) / 2f, red);
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // PNG is lossless, so the red and blue reach the cropper unchanged.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answerGalleryAndCrop(screen, picked);
        done(screen);
    }

    private void answerGalleryAndCrop(Fragment screen, File picked) throws Exception {
        // Browse sends the gallery request that pickAndCrop answers with the file, after which the
        // cropper runs.
        screen.getView().findViewById(R.id.browseButton).performClick();
        AppHost.pickAndCrop(activity, picked);
    }

    /** The image has the size and holds only the red (cropped) part: its corners are red. */
    private static void assertCropped(File image, int width, int height) {
        Bitmap b = BitmapFactory.decodeFile(image.getPath());
        assertEquals(image + " width", width, b.getWidth());
        assertEquals(image + " height", height, b.getHeight());
        // Points 4 pixels inside each corner are checked, e.g. (1075, 715) for 1080x720, so the
        // outermost pixels don't decide the result; a blue margin on any side still fails.
        for (int[] at : new int[][]{{4, 4}, {width - 5, 4}, {4, height - 5}, {width - 5, height - 5}})
            assertEquals(image + " at " + at[0] + "," + at[1], Color.RED, b.getPixel(at[0], at[1]));
    }

    /** Every image under framework-miui-res/<app>/res of the expansion file is in the project at xxhdpi as it is. */
    private static void assertArchiveImagesCopied(String app) throws Exception {
        // Entry names are taken relative to framework-miui-res/<app>/res/ and looked up directly
        // under drawable-xxhdpi, so framework-miui-res/mms/res/x.png must exist as
        // drawable-xxhdpi/x.png.
        File dir = new File(ThemeStorage.fileManager.getFrameworkMiuiDir(), app + "/res/drawable-xxhdpi");
        int found = 0;
        try (ZipFile zip = new ZipFile(AppHost.PACKED_EXPANSION)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String prefix = "framework-miui-res/" + app + "/res/";
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
                Bitmap source = BitmapFactory.decodeStream(zip.getInputStream(entry));
                File copy = new File(dir, entry.getName().substring(prefix.length()));
                // Only the centre pixel is compared between the packed source and the project
                // copy.
                assertEquals(copy.getName(), source.getPixel(source.getWidth() / 2, source.getHeight() / 2), pixel(copy));
                found++;
            }
        }
        // Requiring found > 0 keeps the check from passing on an archive with no images for this
        // app.
        assertTrue(found > 0);
    }

    private static int pixel(File image) {
        Bitmap b = BitmapFactory.decodeFile(image.getPath());
        // The centre pixel is sampled, e.g. x = 540 for a 1080-wide image.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static void assertHas(File file, String... parts) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The failure message includes the whole file text, so a missing value can be seen next to
        // what was written.
        for (String part : parts) assertTrue(file + " lacks " + part + ":\n" + text, text.contains(part));
    }

    /** The text of a settings.xml tag of the open project. */
    private static String tag(String name) {
        // settings.xml is read again on every call, so a value shows up only once Done has written
        // it.
        return AppHost.tag(AppHost.read(new File(ThemeStorage.fileManager.getRootDir(), "settings.xml")), name);
    }
}
