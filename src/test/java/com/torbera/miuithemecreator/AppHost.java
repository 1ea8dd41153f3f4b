package com.torbera.miuithemecreator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, done the way a device install does it: a debug signature of the
 * package's own, granted storage, the expansion file the store delivers. Then the real MainActivity.
 */
final class AppHost {
    static final String PACKAGE = "com.torbera.miuithemecreator";
    static final File PACKED_EXPANSION = new File(System.getProperty("expansion.file"));

    private AppHost() {}

    /** Installs the host's part; withExpansion delivers the expansion file into the obb folder. */
    static void install(boolean withExpansion) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        resetState();
        if (withExpansion) {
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
        ThemeStorage.themeDir = new File(new File(Environment.getExternalStorageDirectory(), "MIUI"), "theme");
        ThemeStorage.fileManager = null;
        ThemeStorage.selectedIndex = -1;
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
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Runs the main looper, letting worker threads post to it, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
