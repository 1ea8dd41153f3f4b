package com.torbera.miuithemecreator;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Static state shared by all screens. Fragments read and clear these directories directly.
 */
public class ThemeStorage {
    static boolean loaded = false;
    static boolean initialized = false;
    /**
     * -1 marks "not set yet".
     */
    static float contentScale = -1;
    /**
     * Resolved once at class load: <external storage>/MIUI/theme.
     */
    static File themeDir = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MIUI"), "theme");
    static File dataDir, backupDir, tempDir, wallpaperDir, previewDir, outputDir;
    static Project fileManager;
    /**
     * -1 means nothing is selected.
     */
    static int selectedIndex = -1;
    static String currentTheme = "";

    static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    /**
     * Plain holder for one theme's name, path, id and preview, all stored as strings.
     */
    static class ThemeInfo {
        private String name;
        private String path;
        private String id;
        private String preview;

        String getName() {
            return name;
        }

        String getPath() {
            return path;
        }

        String getId() {
            return id;
        }

        String getPreview() {
            return preview;
        }

        void setName(String name) {
            this.name = name;
        }

        void setPath(String path) {
            this.path = path;
        }

        void setId(String id) {
            this.id = id;
        }

        void setPreview(String preview) {
            this.preview = preview;
        }
    }

}
