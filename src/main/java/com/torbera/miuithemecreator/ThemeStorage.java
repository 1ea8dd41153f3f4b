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
    static float miuiVersion = -1;
    /**
     * Resolved once at class load: <external storage>/MIUI/theme.
     */
    static File themeDir = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MIUI"), "theme");
    public static File dataDir, projectsDir, tempDir, projectDataDir, projectWallpaperDir, projectPreviewDir;
    static Project fileManager;
    /**
     * -1 means no version is known yet; the project list then asks for one.
     */
    static int uiVersion = -1;
    static String currentTheme = "";

    static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    /**
     * Plain holder for one theme's title, author, designer and version, all stored as strings.
     */
    static class ThemeInfo {
        private String title;
        private String author;
        private String designer;
        private String version;

        String getTitle() {
            return title;
        }

        String getAuthor() {
            return author;
        }

        String getDesigner() {
            return designer;
        }

        String getVersion() {
            return version;
        }

        void setTitle(String title) {
            this.title = title;
        }

        void setAuthor(String author) {
            this.author = author;
        }

        void setDesigner(String designer) {
            this.designer = designer;
        }

        void setVersion(String version) {
            this.version = version;
        }
    }

}
