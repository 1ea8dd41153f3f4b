/*
 * Drives the real app under Robolectric the way a user would. install prepares the package info,
 * permissions, static ThemeStorage state and, optionally, the obb expansion file.
 * startToProjectList and openProject then build MainActivity and step through the UI to the
 * section grid. waitUntil is the central loop: it idles the main looper repeatedly, so work posted
 * from worker threads runs, until a condition holds or 60 seconds pass. The other helpers answer
 * started intents, drive the colour picker, step back, export a theme and read back files and
 * archive entries.
 */
package com.torbera.miuithemecreator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The host's part of a run, done the way a device install does it: a debug signature of the
 * package's own, granted storage, the expansion file the store delivers. Then the real MainActivity.
 */
final class AppHost {
    static final String PACKAGE = "com.torbera.miuithemecreator";
    /**
     * The expansion.file system property must be set. It is read when the class loads, and new
     * File(null) throws NullPointerException.
     */
    static final File PACKED_EXPANSION = new File(System.getProperty("expansion.file"));

    private AppHost() {}

    /** Installs the host's part; withExpansion delivers the expansion file into the obb folder. */
    static void install(boolean withExpansion) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package's own PackageInfo in Robolectric's package manager, changed in place so
        // later lookups of PACKAGE see the signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reset before any activity is built so the run starts like a new process.
        resetState();
        if (withExpansion) {
            // Expansion files live in Android/obb/<package> under external storage; mkdirs does
            // nothing when the folder exists.
            File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE);
            obbDir.mkdirs();
            Files.copy(PACKED_EXPANSION.toPath(), new File(obbDir, PACKED_EXPANSION.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Statics outlive a test in Robolectric's sandbox; a new process starts with these. */
    static void resetState() {
        ThemeStorage.loaded = false;
        ThemeStorage.initialized = false;
        // MIUI/theme under external storage, the folder export later reads the .mtz from.
        ThemeStorage.themeDir = new File(new File(Environment.getExternalStorageDirectory(), "MIUI"), "theme");
        ThemeStorage.fileManager = null;
        ThemeStorage.uiVersion = -1;
        ThemeStorage.currentTheme = "";
    }

    /** Starts MainActivity after install(true) and waits for the project list. */
    static ActivityController<MainActivity> startToProjectList() throws Exception {
        install(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> current(controller.get()) instanceof MainMenuFragment);
        return controller;
    }

    static Fragment current(MainActivity activity) {
        // Null while no fragment sits in fragmentContainer, which fails every instanceof check, so
        // callers keep waiting.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Runs the main looper, letting worker threads post to it, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60 seconds from the call. Since each pass idles first, a condition met
        // by already queued work returns without sleeping.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Runs every task queued on the main looper, including handler messages posted by
            // worker threads, such as dialog dismissals.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Starts the app, creates a project like a user (FAB, name, Done), taps its row: the section grid. */
    static MainActivity openProject(String name) throws Exception {
        MainActivity activity = startToProjectList().get();
        activity.findViewById(R.id.fabAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.themeName)).setText(name);
        dialog.findViewById(R.id.doneButton).performClick();
        // Row 0 is taken as the new project, which holds when the list was empty before.
        ListView list = MainMenuFragment.projectsList;
        // Builds row 0's view from the adapter and clicks it, as a tap on the row would.
        list.getAdapter().getView(0, null, list).performClick();
        waitUntil(() -> current(activity) instanceof EditFragment);
        return activity;
    }

    /** The host's gallery answers the started ACTION_PICK with image; the crop screen then runs and returns. */
    static void pickAndCrop(MainActivity activity, File image) throws Exception {
        ShadowActivity host = shadowOf(activity);
        Intent pick = host.getNextStartedActivityForResult().intent;
        // The first started intent must be the gallery pick; anything else fails with the intent
        // as the message.
        if (!Intent.ACTION_PICK.equals(pick.getAction())) throw new AssertionError(pick);
        host.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent crop = host.getNextStartedActivityForResult().intent;
        // The crop intent runs in its own UCropActivity; its result code and intent are then
        // handed back to the host.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(UCropActivity.class, crop).setup().get());
        host.receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the latest colour picker's red, green and blue sliders to rgb and presses OK. */
    static void pickColor(int rgb) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> sliders = new ArrayList<>();
        collectSliders(picker.getWindow().getDecorView(), sliders);
        // The first three SeekBars in tree order are taken as red, green and blue, so 0x336699
        // sets 51, 102 and 153.
        sliders.get(0).setProgress(Color.red(rgb));
        sliders.get(1).setProgress(Color.green(rgb));
        sliders.get(2).setProgress(Color.blue(rgb));
        // OK fires the picker's listener, which hands the colour to the screen that opened the
        // picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectSliders(View view, List<SeekBar> sliders) {
        if (view instanceof SeekBar) sliders.add((SeekBar) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectSliders(((ViewGroup) view).getChildAt(i), sliders);
        }
    }

    /** The file's text, or "" while it cannot be read. */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The text of the first <name> in xml, or null. */
    static String tag(String xml, String name) {
        // [^<]* takes only text without nested tags: for "<a><b>1</b></a>", name "b" gives "1" and
        // name "a" gives null.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Back, until the section grid shows. */
    static void backToGrid(MainActivity activity) throws Exception {
        while (!(current(activity) instanceof EditFragment)) {
            activity.onBackPressed();
            // waitUntil(() -> true) returns after one idle pass, so each back press is processed
            // before the next check.
            waitUntil(() -> true);
        }
    }

    /** From the section grid: Next, Finish with the default name and folder; waits for the build's answer. */
    static File export(MainActivity activity) throws Exception {
        activity.findViewById(R.id.nextButton).performClick();
        waitUntil(() -> current(activity) instanceof ThemeExportFragment);
        activity.findViewById(R.id.finishButton).performClick();
        // The dialog's text is not checked here, so a success message and an error message both
        // return.
        waitForMessageDialog();
        // Built from ThemeStorage after the build, so it uses whatever themeDir and currentTheme
        // hold then.
        return new File(ThemeStorage.themeDir, ThemeStorage.currentTheme + ".mtz");
    }

    /** Waits for the next message dialog (not a progress dialog) and returns it. */
    static AlertDialog waitForMessageDialog() throws Exception {
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to skip the build's progress
            // dialog.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The entry names of the .mtz, or with part, of the archive the .mtz holds under that name. */
    static Set<String> packed(File mtz, String part) throws IOException {
        Set<String> names = new TreeSet<>();
        try (ZipFile zip = new ZipFile(mtz)) {
            if (part == null) {
                zip.stream().forEach(e -> names.add(e.getName()));
                return names;
            }
            // The part is a zip stored inside the .mtz and read as a stream. A missing part gives
            // a null entry, and getInputStream then throws.
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(zip.getEntry(part)))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
            }
        }
        return names;
    }
}
