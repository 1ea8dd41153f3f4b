/*
 * Keeps one theme project's settings, saved as JSON through Gson, and turns picked images into
 * density-specific drawables under the root folder given to setRootDir. Each background method
 * follows one pattern: a null path deletes the files that method writes, a path to a missing file
 * does nothing, and an existing file is decoded, resized and written at two or three densities,
 * sometimes together with images read from a ZipResourceFile archive. An IOException in that work
 * is only printed. The compound setters such as setCallButton store their fields first and then
 * pass the whole project to ThemeXmlWriter, which reads those fields back. Every path getter
 * except getBaseDir, getFontsDir and the two wallpaper getters builds on rootDir, so setRootDir
 * must run before any image is written.
 */
package com.torbera.miuithemecreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;

/**
 * Holds one theme project's settings and writes its images into per-app folders under the project
 * root. Wallpapers and fonts are kept in shared ThemeStorage folders instead.
 * Prefs saves it as JSON; a renamed field keeps the name it is stored under.
 */
public class Project {
    /**
     * Null until setRootDir runs. With a null parent, new File(parent, child) resolves the child
     * alone, so the folder getters would then return relative paths such as "settings".
     */
    private File rootDir = null;
    /**
     * Gson reads and writes this field under the JSON key "title". Saved projects load by that
     * key, so changing it would leave an older file's value unread.
     */
    @SerializedName("title")
    private String customFontPath;
    /**
     * Stored under "author" and starts as "", so getName returns an empty string rather than null
     * before setName.
     */
    @SerializedName("author")
    private String name = "";
    @SerializedName("description")
    private String creationDate = "";
    /**
     * Stored under "enabled". Defaults to true through this initializer, not through the
     * constructor.
     */
    @SerializedName("enabled")
    private boolean builtInFont = true;

    //Settings
    @SerializedName("mode")
    private int selectedFont;
    /**
     * Default icon size and icon text color until setIconSize or
     * setIconSizeAndTextColor change them.
     */
    @SerializedName("cornerRadius")
    private int iconSize = 64;
    /**
     * Has no SerializedName, so Gson uses the field name itself. Null until setSignalStyle.
     */
    private String signalStyle;
    /**
     * Stored under "highlightColor". The string is kept as given; nothing here checks that it is a
     * valid color.
     */
    @SerializedName("highlightColor")
    private String iconTextColor = "#ffffff";

    //Icon pack
    private String iconPackName;

    //CallButtons
    @SerializedName("primaryColor")
    private String callButtonNormalColor;
    /**
     * Stored under "secondaryColor". Its default "#bcbcbc" comes from the constructor, like the
     * other call-button values.
     */
    @SerializedName("secondaryColor")
    private String callButtonPressedColor;
    /**
     * Stored under "styleName". The constructor sets it to "stock".
     */
    @SerializedName("styleName")
    private String callButtonStyle;

    //Dialpad Settings
    @SerializedName("navStyle")
    private String dialpadStyle;
    /**
     * Stored under "textColor". setDialpad writes it together with dialpadStyle.
     */
    @SerializedName("textColor")
    private String dialpadColor;

    //Contacts extra Settings
    @SerializedName("statusBarColor")
    private String contactsExtraNormalColor;
    /**
     * Stored under "dividerColor". The constructor gives it the same "#bcbcbc" default as the
     * pressed call-button color.
     */
    @SerializedName("dividerColor")
    private String contactsExtraPressedColor;
    /**
     * Stored under "clockStyle". setContactsExtra sets it together with the two contacts colors.
     */
    @SerializedName("clockStyle")
    private String contactsExtraStyle;

    /**
     * These four config objects start as null here, but the constructor replaces each one with a
     * new instance. Their getters therefore return objects for any project built through the
     * constructor.
     */
    private NotificationColors contactsConfig = null;
    private ThemeColors mmsConfig = null;
    private ColorSettings settingsConfig = null;
    private ThemeConfig notificationTheme = null;

    /**
     * Set to "" by the constructor, so getFolder does not return null until setFolder is given
     * null.
     */
    private String folder;
    /**
     * Stored under "systemUiName". The constructor sets it to "", the same as folder.
     */
    @SerializedName("systemUiName")
    private String iconMask;
    /**
     * Null until setWifiStyle. The constructor does not set it.
     */
    private String wifiStyle;
    /**
     * Stored under "useDefaults". The constructor sets it to true.
     */
    @SerializedName("useDefaults")
    private boolean installedOnly;
    /**
     * Null until setBatteryStyle, like wifiStyle.
     */
    private String batteryStyle;

    /**
     * Stored under "cache". Created by this initializer, so getThemeInfo returns an object even
     * before anything is loaded into it.
     */
    @SerializedName("cache")
    private ThemeStorage.ThemeInfo themeInfo = new ThemeStorage.ThemeInfo();

    /**
     * folder and iconMask start as "", so their getters return empty rather than null.
     * wifiStyle, batteryStyle, customFontPath, iconPackName and signalStyle stay null, and
     * selectedFont stays 0, until set.
     */
    Project() {
        // Gson builds instances through a no-argument constructor when one exists, so a key
        // missing from the stored JSON keeps the default assigned here.
        folder = "";
        iconMask = "";
        installedOnly = true;
        // The call-button, dialpad and contacts-extra defaults are hex color strings plus the
        // style name "stock". The compound setters later replace them all at once.
        callButtonNormalColor = "#068ecc";
        callButtonPressedColor = "#bcbcbc";
        callButtonStyle = "stock";
        dialpadColor = "#000000";
        dialpadStyle = "stock";
        contactsExtraNormalColor = "#000000";
        contactsExtraPressedColor = "#bcbcbc";
        contactsExtraStyle = "stock";
        // Each config gets a fresh instance here. The background methods rely on
        // getNotificationTheme being non-null, for example when they call loadConfig.
        notificationTheme = new ThemeConfig();
        contactsConfig = new NotificationColors();
        mmsConfig = new ThemeColors();
        settingsConfig = new ColorSettings();
    }

    File getSettingsDir() {
        // Only builds the path. Nothing on disk is created or checked, and the same holds for
        // every folder getter below.
        return new File(getRootDir(), "settings");
    }

    File getMmsDir() {
        return new File(getRootDir(), "mms");
    }

    File getBaseDir() {
        // Returns the shared ThemeStorage folder, which is the same for every project whatever
        // rootDir is.
        return ThemeStorage.projectDataDir;
    }

    /**
     * Fonts resolve against ThemeStorage.projectDataDir, not the project root.
     */
    File getFontsDir() {
        File fontsDir = new File(ThemeStorage.projectDataDir, "fonts");
        return fontsDir;
    }

    File getMiuiHomeDir() {
        // Like the other app folders, this is a direct child of the project root.
        return new File(getRootDir(), "miui_home");
    }

    File getFrameworkMiuiDir() {
        return new File(getRootDir(), "framework-miui-res");
    }

    File getToggleDir() {
        // Unlike getFrameworkMiuiDir, this path sits inside the systemui folder:
        // systemui/framework-miui-res/res.
        File dir = new File(getSystemUiDir(), "framework-miui-res");
        return new File(dir, "res");
    }

    File getDataDir() {
        // A direct child of the project root, named data.
        return new File(getRootDir(), "data");
    }

    File getFrameworkResDir() {
        return new File(getRootDir(), "framework-res");
    }

    File getSystemUiDir() {
        return new File(getRootDir(), "systemui");
    }

    File getContactsDir() {
        return new File(getRootDir(), "contacts");
    }

    File getIconsDir() {
        // Resolves two levels down, to icons/res, not to the icons folder itself.
        return new File(new File(getRootDir(), "icons"), "res");
    }

    File getConversationBackground()
    {
        // Checks only the drawable-xxhdpi copy. The xhdpi and hdpi copies that
        // applyConversationBackground writes are not looked at, and a missing file gives null so
        // callers can test with a null check.
        File convBg = new File(new File(new File(getMmsDir(), "res"), "drawable-xxhdpi"), "conversation_bg.9.png");
        return convBg.exists()?convBg:null;
    }

    File getNotificationPanelBackground()
    {
        // Like the other background getters, this returns null rather than a missing File. The
        // xxhdpi panel image decides whether a notification background exists.
        File notificationBg = new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "notification_panel_bg.9.png");
        return notificationBg.exists()?notificationBg:null;
    }

    File getDialerBackground()
    {
        // Only the xxhdpi dialer image is checked. applyDialerBackground deletes this file before
        // it writes a new set.
        File dialerBg = new File(new File(new File(getContactsDir(), "res"), "drawable-xxhdpi"), "dialer_background.9.png");
        return dialerBg.exists()?dialerBg:null;
    }

    File getContactDetailBackground()
    {
        // The xxhdpi contact detail image marks an existing contacts background. The pager image
        // written alongside it is not checked.
        File contactBg = new File(new File(new File(getContactsDir(), "res"), "drawable-xxhdpi"), "contact_detail_bg.9.png");
        return contactBg.exists()?contactBg:null;
    }

    /**
     * Wallpapers live in the shared ThemeStorage.projectWallpaperDir rather than under the project root, so
     * they do not move with setRootDir.
     */
    File getDefaultLockWallpaper() {
        // The file name is fixed, so each project that uses this shared folder sees the same lock
        // wallpaper file.
        File wallpaper = new File(ThemeStorage.projectWallpaperDir, "default_lock_wallpaper.jpg");
        return wallpaper.exists()?wallpaper:null;
    }

    File getDefaultWallpaper() {
        // Shares projectWallpaperDir with the lock wallpaper and differs only in its fixed file
        // name.
        File wallpaper = new File(ThemeStorage.projectWallpaperDir, "default_wallpaper.jpg");
        return wallpaper.exists()?wallpaper:null;
    }
    File getWindowBackground()
    {
        // Points at framework-miui-res/settings/res/drawable-xxhdpi/window_bg_light.9.png, one of
        // the files that applySettingsBackground writes. That method uses it as the marker of an
        // existing settings background.
        File bg = new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xxhdpi"), "window_bg_light.9.png");
        return bg.exists()?bg:null;
    }
    File getRecentTaskBackground()
    {
        // Checks the xxhdpi PNG only. setRecentTaskBackground writes two more files at this
        // density and three at xhdpi.
        File recentBg = new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "recent_task_bg.9.png");
        return recentBg.exists()?recentBg:null;
    }

    File getRootDir() {
        return rootDir;
    }

    void setRootDir(File rootDir) {
        // Only the field changes. Files already written under the old root stay where they are,
        // while wallpapers and fonts, which live in shared folders, are not affected.
        this.rootDir = rootDir;
    }

    String getSignalStyle() {
        return signalStyle;
    }

    void setSignalStyle(String style) {
        signalStyle = style;
    }

    String getIconMask() {
        // Returns "" for a new project because the constructor sets it so.
        return iconMask;
    }

    String getFolder() {
        return folder;
    }

    String getWifiStyle() {
        return wifiStyle;
    }

    String getBatteryStyle() {
        return batteryStyle;
    }

    void setIconMask(String iconMask) {
        this.iconMask = iconMask;
    }

    void setFolder(String folder) {
        this.folder = folder;
    }

    void setWifiStyle(String wifiStyle) {
        this.wifiStyle = wifiStyle;
    }

    void setBatteryStyle(String batteryStyle) {
        this.batteryStyle = batteryStyle;
    }

    boolean isInstalledOnly() {
        return installedOnly;
    }

    void setInstalledOnly(boolean installedOnly) {
        this.installedOnly = installedOnly;
    }

    String getCreationDate() {
        return creationDate;
    }

    String getName() {
        return name;
    }

    String getCustomFontPath() {
        // Null until setCustomFontPath, unless loaded from a saved project's "title" key.
        return customFontPath;
    }

    String getContactsExtraNormalColor()
    {
        return contactsExtraNormalColor;
    }

    String getContactsExtraPressedColor()
    {
        return contactsExtraPressedColor;
    }

    String getContactsExtraStyle()
    {
        return contactsExtraStyle;
    }

    String getIconPackName() {
        return iconPackName;
    }

    int getIconSize() {
        return iconSize;
    }

    int getSelectedFont() {
        // Returns 0 for a project that was never given a font, because the field is never
        // initialized.
        return selectedFont;
    }

    String getIconTextColor() {
        return iconTextColor;
    }

    String getCallButtonStyle() {
        return callButtonStyle;
    }

    String getCallButtonNormalColor() {
        return callButtonNormalColor;
    }

    String getCallButtonPressedColor() {
        return callButtonPressedColor;
    }

    String getDialpadStyle() {
        return dialpadStyle;
    }

    String getDialpadColor() {
        return dialpadColor;
    }

    boolean isBuiltInFont()
    {
        return builtInFont;
    }

    void setBuiltInFont(boolean builtInFont)
    {
        this.builtInFont = builtInFont;
    }

    void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    void setSelectedFont(int selectedFont) {
        this.selectedFont = selectedFont;
    }

    void setCustomFontPath(String customFontPath)
    {
        this.customFontPath = customFontPath;
    }

    void setCreationDate(String creationDate)
    {
        this.creationDate = creationDate;
    }

    void setName(String name)
    {
        this.name = name;
    }

    void setCallButtonStyle(String style)
    {
        callButtonStyle = style;
    }

    void setIconPackName(String name)
    {
        iconPackName = name;
    }

    void setCallButtonNormalColor(String color)
    {
        callButtonNormalColor = color;
    }

    void setCallButtonPressedColor(String color)
    {
        callButtonPressedColor = color;
    }

    void setContactsExtraStyle(String style)
    {
        contactsExtraStyle = style;
    }

    void setDialpadStyle(String style)
    {
        dialpadStyle = style;
    }

    void setDialpadColor(String color)
    {
        dialpadColor = color;
    }

    void setContactsExtraNormalColor(String color)
    {
        contactsExtraNormalColor = color;
    }

    void setContactsExtraPressedColor(String color)
    {
        contactsExtraPressedColor = color;
    }

    void setIconTextColor(String iconTextColor)
    {
        this.iconTextColor = iconTextColor;
    }

    ColorSettings getSettingsConfig() {
        return settingsConfig;
    }

    ThemeColors getMmsConfig() {
        return mmsConfig;
    }

    NotificationColors getContactsConfig() {
        return contactsConfig;
    }

    ThemeConfig getNotificationTheme() {
        return notificationTheme;
    }

    ThemeStorage.ThemeInfo getThemeInfo() {
        return themeInfo;
    }

    void setCallButton(String normalColor, String pressedColor, String style)
    {
        // All three fields are assigned before updateCallButtonSettings runs, because the writer
        // receives this whole project and reads the new values from it. The order of the three
        // assignments among themselves does not matter.
        this.callButtonPressedColor = pressedColor;
        this.callButtonStyle = style;
        this.callButtonNormalColor = normalColor;
        ThemeXmlWriter.updateCallButtonSettings(this);
    }

    /**
     * The size and color are stored before updateIconSettings receives this project.
     */
    void setIconSizeAndTextColor(int iconSize, String iconTextColor)
    {
        this.iconSize = iconSize;
        this.iconTextColor = iconTextColor;
        // Must stay after both assignments, or the writer would read the old size or color.
        ThemeXmlWriter.updateIconSettings(this);
    }

    /**
     * Argument order is the dial pad color first and its style second.
     */
    void setDialpad(String color, String style)
    {
        this.dialpadStyle = style;
        this.dialpadColor = color;
        // Both fields are set first so that updateDialpadSettings, which gets this project, sees
        // the new pair.
        ThemeXmlWriter.updateDialpadSettings(this);
    }

    void setContactsExtra(String normalColor, String pressedColor, String style)
    {
        // The same pattern as setCallButton: store all three values, then let
        // updateContactsExtraColors read them from this project.
        this.contactsExtraPressedColor = pressedColor;
        this.contactsExtraStyle = style;
        this.contactsExtraNormalColor = normalColor;
        ThemeXmlWriter.updateContactsExtraColors(this);
    }

    void setDefaultWallpaper(File wallpaperPath)
    {
        // Three cases. A null path removes the current default wallpaper, an existing file
        // replaces it, and a non-null path to a missing file changes nothing.
        if(wallpaperPath != null)
        {
            if(wallpaperPath.exists())
            {
                try
                {
                    // getDefaultWallpaper returns null when no file exists, so the delete runs
                    // only when a wallpaper is there.
                    if(getDefaultWallpaper() != null)
                        if(getDefaultWallpaper().exists())
                            FileUtils.deleteRecursively(getDefaultWallpaper());
                    // Copies to the fixed name default_wallpaper.jpg whatever the source file is
                    // called. If the copy throws, the old wallpaper is already deleted, so the
                    // project is left without one and the error is only printed.
                    FileUtils.copyFile(wallpaperPath, new File(ThemeStorage.projectWallpaperDir, "default_wallpaper.jpg"));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // With a null path, the stored wallpaper is deleted when present. Nothing is copied.
            if(getDefaultWallpaper() != null)
                if(getDefaultWallpaper().exists())
                    FileUtils.deleteRecursively(getDefaultWallpaper());
        }

    }

    void setLockWallpaper(File wallpaperPath)
    {
        // Mirrors setDefaultWallpaper exactly, with default_lock_wallpaper.jpg as the fixed target
        // name in the same shared folder.
        if(wallpaperPath != null)
        {
            if(wallpaperPath.exists())
            {
                try
                {
                    if(getDefaultLockWallpaper() != null)
                        if(getDefaultLockWallpaper().exists())
                            FileUtils.deleteRecursively(getDefaultLockWallpaper());
                    // As with the default wallpaper, a failed copy leaves no lock wallpaper,
                    // because the old one was removed a step earlier.
                    FileUtils.copyFile(wallpaperPath, new File(ThemeStorage.projectWallpaperDir, "default_lock_wallpaper.jpg"));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            if(getDefaultLockWallpaper() != null)
                if(getDefaultLockWallpaper().exists())
                    FileUtils.deleteRecursively(getDefaultLockWallpaper());
        }

    }

    void setRecentTaskBackground(File recentBgPath)
    {
        if(recentBgPath != null)
        {
            if(recentBgPath.exists())
            {
                try
                {
                    // Only the xxhdpi PNG is deleted first. The other five targets are simply
                    // written again at the same paths.
                    if(getRecentTaskBackground() != null)
                        if(getRecentTaskBackground().exists())
                            FileUtils.deleteRecursively(getRecentTaskBackground());
                    // The source is decoded once, and each scaleAndCenter call below works from
                    // it. xxhdpi gets 1080x1920 and xhdpi gets 720x1280.
                    Bitmap src = BitmapFactory.decodeFile(recentBgPath.getAbsolutePath());
                    // Three file names are written per density. The .9.jpg variant is the only one
                    // saved with JPEG compression.
                    FileUtils.saveBitmap(FileUtils.scaleAndCenter(src, 1080, 1920, 1080, 1920), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "recent_task_bg.9.png"), Bitmap.CompressFormat.PNG);
                    FileUtils.saveBitmap(FileUtils.scaleAndCenter(src, 1080, 1920, 1080, 1920), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "recent_task_bg.xml"), Bitmap.CompressFormat.PNG);
                    FileUtils.saveBitmap(FileUtils.scaleAndCenter(src, 1080, 1920, 1080, 1920), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "recent_task_bg.9.jpg"), Bitmap.CompressFormat.JPEG);
                    // The xhdpi set uses 720x1280, which is two thirds of the 1080x1920 xxhdpi
                    // size. No hdpi copy is made here.
                    FileUtils.saveBitmap(FileUtils.scaleAndCenter(src, 720, 1280, 720, 1280), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), "recent_task_bg.9.png"), Bitmap.CompressFormat.PNG);
                    FileUtils.saveBitmap(FileUtils.scaleAndCenter(src, 720, 1280, 720, 1280), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), "recent_task_bg.xml"), Bitmap.CompressFormat.PNG);
                    FileUtils.saveBitmap(FileUtils.scaleAndCenter(src, 720, 1280, 720, 1280), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), "recent_task_bg.9.jpg"), Bitmap.CompressFormat.JPEG);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // Removing the background deletes every file written above, at both densities.
            deleteFromDensities(new File(getSystemUiDir(), "res"), "recent_task_bg.9.png", "recent_task_bg.xml", "recent_task_bg.9.jpg");
        }
    }

    void applySettingsBackground(ZipResourceFile bgMod, File pathToBackground)
    {
        // For an existing file, this writes four fixed names at three densities, 12 images, under
        // framework-miui-res/settings/res, then the archive's settings images, and then the color
        // values.
        if(pathToBackground != null)
        {
            if(pathToBackground.exists())
            {
                try
                {
                    // Only the xxhdpi window_bg_light file is removed beforehand. The remaining
                    // targets are written to the same paths again.
                    if(getWindowBackground() != null)
                        if(getWindowBackground().exists())
                            FileUtils.deleteRecursively(getWindowBackground());
                    Bitmap bmp = BitmapFactory.decodeFile(pathToBackground.getAbsolutePath());
                    // createScaledBitmap stretches to exactly 1080x1920 without keeping the aspect
                    // ratio. As ratios of that size, the factors 2/3 and 1/2 below correspond to
                    // 720x1280 and 540x960.
                    bmp = Bitmap.createScaledBitmap(bmp,1080, 1920, true);
                    // The same scaled bitmap feeds every write below, so it must not be recycled
                    // until all of them are done.
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xxhdpi"), "settings_window_bg_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xhdpi"), "settings_window_bg_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-hdpi"), "settings_window_bg_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xxhdpi"), "window_bg_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xhdpi"), "window_bg_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-hdpi"), "window_bg_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xxhdpi"), "window_bg_secondary_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xhdpi"), "window_bg_secondary_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-hdpi"), "window_bg_secondary_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    //Dialog background: the xxhdpi variant is cropped to the dialog size
                    FileUtils.saveScaledBitmap(FileUtils.scaleAndCenter(bmp, 1080, 420, 1080, 420), new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xxhdpi"), "dialog_bg_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    // Unlike the xxhdpi dialog image, the xhdpi and hdpi dialog images come from
                    // the full window-sized bitmap without the 1080x420 crop.
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xhdpi"), "dialog_bg_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-hdpi"), "dialog_bg_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);

                    // The archive loop runs after the fixed files. An archive entry that has the
                    // same name as a fixed file therefore ends up replacing it at all three
                    // densities.
                    for(ZipResourceFile.ZipEntryRO zipEntry : bgMod.getAllEntriesAt("framework-miui-res/settings/res"))
                    {
                        Bitmap i = FileUtils.loadBitmap(bgMod, zipEntry);
                        // The output name is the entry name after its last separator. For example,
                        // "framework-miui-res/settings/res/x.png" gives "x.png", and a name with
                        // no separator is kept whole because lastIndexOf returns -1.
                        FileUtils.saveScaledBitmap(i, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xxhdpi"), zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1)), 1f, Bitmap.CompressFormat.PNG);
                        FileUtils.saveScaledBitmap(i, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-xhdpi"), zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1)), 2f/3, Bitmap.CompressFormat.PNG);
                        FileUtils.saveScaledBitmap(i, new File(new File(new File(new File(getFrameworkMiuiDir(), "settings"), "res"), "drawable-hdpi"), zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1)), 1f/2, Bitmap.CompressFormat.PNG);
                    }
                    // Runs only after every image is written. An IOException earlier in the try
                    // skips it along with the recycle.
                    ThemeXmlWriter.writeSettingsColorValues(this, bgMod);
                    // Recycled last because every save above reads bmp.
                    bmp.recycle();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // With a null path every settings image written above is removed. The values files
            // stay.
            deleteFrameworkMiuiBackground("settings", bgMod);
        }
    }

    void applyConversationBackground(ZipResourceFile bgMod, File pathToBackground)
    {
        // Writes conversation_bg.9.png under mms/res at three densities and the same four window
        // and dialog names under framework-miui-res/mms, then archive images and the mms theme
        // files.
        if(pathToBackground != null)
        {
            if(pathToBackground.exists())
            {
                try
                {
                    // Only the xxhdpi conversation image is checked and deleted first.
                    if(getConversationBackground() != null)
                        if(getConversationBackground().exists())
                            FileUtils.deleteRecursively(getConversationBackground());
                    Bitmap bmp = BitmapFactory.decodeFile(pathToBackground.getAbsolutePath());
                    // The same stretch to 1080x1920 as the settings background, so the 2/3 and 1/2
                    // factors line up with 720x1280 and 540x960.
                    bmp = Bitmap.createScaledBitmap(bmp,1080, 1920, true);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getMmsDir(), "res"), "drawable-xxhdpi"), "conversation_bg.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getMmsDir(), "res"), "drawable-xhdpi"), "conversation_bg.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getMmsDir(), "res"), "drawable-hdpi"), "conversation_bg.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    // The framework-miui-res copies reuse the names from applySettingsBackground
                    // but sit under the mms subfolder, so the two backgrounds do not overwrite
                    // each other.
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xxhdpi"), "settings_window_bg_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xhdpi"), "settings_window_bg_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-hdpi"), "settings_window_bg_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xxhdpi"), "window_bg_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xhdpi"), "window_bg_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-hdpi"), "window_bg_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xxhdpi"), "window_bg_secondary_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xhdpi"), "window_bg_secondary_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-hdpi"), "window_bg_secondary_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    //Dialog background: the xxhdpi variant is cropped to the dialog size
                    FileUtils.saveScaledBitmap(FileUtils.scaleAndCenter(bmp, 1080, 420, 1080,420), new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xxhdpi"), "dialog_bg_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xhdpi"), "dialog_bg_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-hdpi"), "dialog_bg_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);

                    // Archive entries under framework-miui-res/mms/res are written after the fixed
                    // files, at three densities each, with the same name rule as the settings
                    // loop.
                    for(ZipResourceFile.ZipEntryRO zipEntry : bgMod.getAllEntriesAt("framework-miui-res/mms/res"))
                    {
                        Bitmap i = FileUtils.loadBitmap(bgMod, zipEntry);
                        FileUtils.saveScaledBitmap(i, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xxhdpi"), zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1)), 1f, Bitmap.CompressFormat.PNG);
                        FileUtils.saveScaledBitmap(i, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-xhdpi"), zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1)), 2f/3, Bitmap.CompressFormat.PNG);
                        FileUtils.saveScaledBitmap(i, new File(new File(new File(new File(getFrameworkMiuiDir(), "mms"), "res"), "drawable-hdpi"), zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1)), 1f/2, Bitmap.CompressFormat.PNG);
                    }
                    // Called after all images are written and before bmp is recycled. It receives
                    // this project and the archive.
                    ThemeXmlWriter.writeMmsThemeFiles(this, bgMod);
                    bmp.recycle();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // Removes the mms conversation image at all three densities. The next line clears the
            // framework-miui-res/mms files.
            deleteFromDensities(new File(getMmsDir(), "res"), "conversation_bg.9.png");
            // This must be the same archive that was used when applying, or the extra file names
            // taken from it will not match those written.
            deleteFrameworkMiuiBackground("mms", bgMod);
        }
    }

    /**
     * The parameter order here is the image path first and the archive second, the reverse of the
     * other apply methods.
     */
    void applyNotificationPanel(File pathToBackground, ZipResourceFile extras)
    {
        //replace these entries with blank 50x50 placeholders
        String[] removals = {"expanded_header_bg_clear.png", "expanded_header_bg_cloudy.png",
                "expanded_header_bg_default.png", "expanded_header_bg_fog.png",
                "expanded_header_bg_hail.png", "expanded_header_bg_haze.png",
                "expanded_header_bg_rain.png", "expanded_header_bg_rain_1.png",
                "expanded_header_bg_rain_2.png", "expanded_header_bg_sand.png",
                "expanded_header_bg_snow.png", "expanded_header_bg_sunny.png",
                "expanded_header_bg_sunny_1.png", "expanded_header_bg_sunny_2.png",
                "notification_item_bg_n.9.png", "notification_item_bg_p.9.png",
                "notification_list_bg.9.png", "qs_detail_list_bg.9.png" ,
                "toggles_bg.9.png"};
        // The removals array is built before the branch, so both the apply path and the null path
        // work on the same 19 names.
        if(pathToBackground != null)
        {
            if(pathToBackground.exists())
            {
                try
                {
                    if(getNotificationPanelBackground() != null)
                        if(getNotificationPanelBackground().exists())
                            FileUtils.deleteRecursively(getNotificationPanelBackground());
                    // Each of these six lines decodes the source file again and stretches it with
                    // createScaledBitmap. xxhdpi gets 1080x1920, xhdpi gets 720x1280, and no hdpi
                    // copy is written.
                    FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(pathToBackground.getAbsolutePath()), 1080, 1920, true), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "notification_panel_bg.9.png"), Bitmap.CompressFormat.PNG);
                    // The toggle backgrounds receive the same stretched image as the panel, so all
                    // three match at each density.
                    FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(pathToBackground.getAbsolutePath()), 1080, 1920, true), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "expanded_horizontal_toggles_bg.9.png"), Bitmap.CompressFormat.PNG);
                    FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(pathToBackground.getAbsolutePath()), 1080, 1920, true), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "expanded_toggles_bg.9.png"), Bitmap.CompressFormat.PNG);
                    FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(pathToBackground.getAbsolutePath()), 720, 1280, true), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), "notification_panel_bg.9.png"), Bitmap.CompressFormat.PNG);
                    FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(pathToBackground.getAbsolutePath()), 720, 1280, true), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), "expanded_horizontal_toggles_bg.9.png"), Bitmap.CompressFormat.PNG);
                    FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(pathToBackground.getAbsolutePath()), 720, 1280, true), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), "expanded_toggles_bg.9.png"), Bitmap.CompressFormat.PNG);
                    // Each of the 19 names is deleted at xxhdpi and xhdpi when present, then
                    // written again as a 50x50 image. That gives 38 placeholder files and none at
                    // hdpi.
                    for (String entry: removals) {
                        if(new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), entry).exists())
                        {
                            FileUtils.deleteRecursively(new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), entry));
                        }
                        if(new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), entry).exists())
                        {
                            FileUtils.deleteRecursively(new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), entry));
                        }
                        // A new ARGB_8888 bitmap starts with every pixel fully transparent, so the
                        // placeholder draws nothing.
                        FileUtils.saveBitmap(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), entry), Bitmap.CompressFormat.PNG);
                        FileUtils.saveBitmap(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), entry), Bitmap.CompressFormat.PNG);
                    }
                    // The float background colors must be strings Color.parseColor accepts, such as
                    // "#rrggbb". Otherwise IllegalArgumentException escapes this method, because
                    // the catch below handles only IOException. The extras archive must contain
                    // both float_*_bg.9.png entries.
                    FileUtils.saveScaledBitmap(ThemeConfig.tintDarkPixels(FileUtils.loadBitmap(extras, "extras/float_notification_bg.9.png"), Color.parseColor(getNotificationTheme().floatNotificationBgColor)), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "float_notification_bg.9.png"), 1f,Bitmap.CompressFormat.PNG);
                    // The float backgrounds are written at factors 1 and 2/3 only, so they exist
                    // at xxhdpi and xhdpi but not at hdpi.
                    FileUtils.saveScaledBitmap(ThemeConfig.tintDarkPixels(FileUtils.loadBitmap(extras, "extras/float_notification_bg.9.png"), Color.parseColor(getNotificationTheme().floatNotificationBgColor)), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), "float_notification_bg.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(ThemeConfig.tintDarkPixels(FileUtils.loadBitmap(extras, "extras/float_incall_notification_bg.9.png"), Color.parseColor(getNotificationTheme().floatIncallNotificationBgColor)), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "float_incall_notification_bg.9.png"), 1f,Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(ThemeConfig.tintDarkPixels(FileUtils.loadBitmap(extras, "extras/float_incall_notification_bg.9.png"), Color.parseColor(getNotificationTheme().floatIncallNotificationBgColor)), new File(new File(new File(getSystemUiDir(), "res"), "drawable-xhdpi"), "float_incall_notification_bg.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    // This must stay after the xxhdpi panel image is saved, because loadConfig is
                    // given that file and reads the image just written.
                    getNotificationTheme().loadConfig(new File(new File(new File(getSystemUiDir(), "res"), "drawable-xxhdpi"), "notification_panel_bg.9.png"));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // The panel and toggle backgrounds and the placeholders written by an earlier call are
            // deleted at both densities. The float backgrounds carry the panel colours and stay.
            deleteFromDensities(new File(getSystemUiDir(), "res"), "notification_panel_bg.9.png", "expanded_horizontal_toggles_bg.9.png", "expanded_toggles_bg.9.png");
            // The removals array passes straight into the varargs parameter, so 19 names times 3
            // densities make 57 delete calls, including hdpi paths that this method never writes.
            deleteFromDensities(new File(getSystemUiDir(), "res"), removals);
            // A null file resets the notification theme when the background is removed.
            getNotificationTheme().loadConfig(null);
        }
    }

    void applyContactsBackground(ZipResourceFile bgMod, File pathToBackground)
    {
        // Writes two contacts images under contacts/res and four window and dialog names under
        // framework-miui-res/contacts, at three densities each, then the archive images and the
        // dialer theme files.
        if(pathToBackground != null)
        {
            if(pathToBackground.exists())
            {
                try
                {
                    // Only contact_detail_bg.9.png at xxhdpi is deleted first. The pager image and
                    // the framework copies are written to the same paths again.
                    if(getContactDetailBackground() != null)
                        if(getContactDetailBackground().exists())
                            FileUtils.deleteRecursively(getContactDetailBackground());
                    Bitmap bmp = BitmapFactory.decodeFile(pathToBackground.getAbsolutePath());
                    bmp = Bitmap.createScaledBitmap(bmp,1080, 1920, true);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getContactsDir(), "res"), "drawable-xxhdpi"), "contact_detail_bg.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getContactsDir(), "res"), "drawable-xhdpi"), "contact_detail_bg.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getContactsDir(), "res"), "drawable-hdpi"), "contact_detail_bg.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    // The pager background reuses the detail bitmap, so both contacts screens show
                    // the same picture.
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getContactsDir(), "res"), "drawable-xxhdpi"), "contact_detail_pager_bg.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getContactsDir(), "res"), "drawable-xhdpi"), "contact_detail_pager_bg.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getContactsDir(), "res"), "drawable-hdpi"), "contact_detail_pager_bg.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xxhdpi"), "settings_window_bg_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xhdpi"), "settings_window_bg_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-hdpi"), "settings_window_bg_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xxhdpi"), "window_bg_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xhdpi"), "window_bg_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-hdpi"), "window_bg_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xxhdpi"), "window_bg_secondary_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xhdpi"), "window_bg_secondary_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-hdpi"), "window_bg_secondary_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    //Dialog background: the xxhdpi variant is cropped to the dialog size
                    FileUtils.saveScaledBitmap(FileUtils.scaleAndCenter(bmp, 1080, 420, 1080, 420), new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xxhdpi"), "dialog_bg_light.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xhdpi"), "dialog_bg_light.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-hdpi"), "dialog_bg_light.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    // Entries under framework-miui-res/contacts/res are copied after the fixed
                    // files, so a same-named entry replaces a fixed image at all three densities.
                    for(ZipResourceFile.ZipEntryRO zipEntry : bgMod.getAllEntriesAt("framework-miui-res/contacts/res"))
                    {
                        Bitmap i = FileUtils.loadBitmap(bgMod, zipEntry);
                        FileUtils.saveScaledBitmap(i, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xxhdpi"), zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1)), 1f, Bitmap.CompressFormat.PNG);
                        FileUtils.saveScaledBitmap(i, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-xhdpi"), zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1)), 2f/3, Bitmap.CompressFormat.PNG);
                        FileUtils.saveScaledBitmap(i, new File(new File(new File(new File(getFrameworkMiuiDir(), "contacts"), "res"), "drawable-hdpi"), zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1)), 1f/2, Bitmap.CompressFormat.PNG);
                    }
                    // Receives this project and the archive once all contacts images exist, and is
                    // skipped if an IOException occurs earlier.
                    ThemeXmlWriter.writeDialerThemeFiles(this, bgMod);
                    bmp.recycle();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // Deletes both contacts images at all three densities. The framework-miui-res/contacts
            // files go through the shared helper on the next line.
            deleteFromDensities(new File(getContactsDir(), "res"), "contact_detail_bg.9.png", "contact_detail_pager_bg.9.png");
            deleteFrameworkMiuiBackground("contacts", bgMod);
        }

    }

    void applyDialerBackground(File pathToBackground)
    {
        // The only background method without an archive. It writes the one dialer_background.9.png
        // name at three densities.
        if(pathToBackground != null)
        {
            if(pathToBackground.exists())
            {
                try
                {
                    if(getDialerBackground() != null)
                        if(getDialerBackground().exists())
                            FileUtils.deleteRecursively(getDialerBackground());
                    Bitmap bmp = BitmapFactory.decodeFile(pathToBackground.getAbsolutePath());
                    // The dialer image is stretched to 1080x720, not 1080x1920, so the 2/3 and 1/2
                    // factors correspond to 720x480 and 540x360.
                    bmp = Bitmap.createScaledBitmap(bmp,1080, 720, true);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getContactsDir(), "res"), "drawable-xxhdpi"), "dialer_background.9.png"), 1f, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getContactsDir(), "res"), "drawable-xhdpi"), "dialer_background.9.png"), 2f/3, Bitmap.CompressFormat.PNG);
                    FileUtils.saveScaledBitmap(bmp, new File(new File(new File(getContactsDir(), "res"), "drawable-hdpi"), "dialer_background.9.png"), 1f/2, Bitmap.CompressFormat.PNG);
                    // Recycled after the three saves that read it. An exception before this point
                    // skips it.
                    bmp.recycle();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // The null path removes the dialer image from all three density folders, leaving the
            // contacts images alone.
            deleteFromDensities(new File(getContactsDir(), "res"), "dialer_background.9.png");
        }

    }

    /** Deletes each named file from the drawable-xxhdpi, -xhdpi and -hdpi folders under res. */
    private static void deleteFromDensities(File res, String... names)
    {
        // Densities form the outer loop and names the inner one. For example, two names give six
        // delete calls, one per density folder for each name.
        for (String density : new String[]{"drawable-xxhdpi", "drawable-xhdpi", "drawable-hdpi"})
            for (String name : names)
                FileUtils.deleteRecursively(new File(new File(res, density), name));
    }

    /** Deletes the window, dialog and archive images a background writes under framework-miui-res/app. */
    private void deleteFrameworkMiuiBackground(String app, ZipResourceFile bgMod)
    {
        // app is one of the folder names the apply methods use: settings, mms or contacts. The
        // four fixed names match the window and dialog images those methods write.
        File res = new File(new File(getFrameworkMiuiDir(), app), "res");
        deleteFromDensities(res, "settings_window_bg_light.9.png", "window_bg_light.9.png", "window_bg_secondary_light.9.png", "dialog_bg_light.9.png");
        // Archive entry names are reduced to the part after the last separator, the same way the
        // apply loops named them, so each archive image written earlier is deleted at every
        // density.
        for(ZipResourceFile.ZipEntryRO zipEntry : bgMod.getAllEntriesAt("framework-miui-res/" + app + "/res"))
            deleteFromDensities(res, zipEntry.mFileName.substring(zipEntry.mFileName.lastIndexOf(File.separator)+1));
    }
}
