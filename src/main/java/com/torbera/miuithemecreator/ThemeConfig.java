package com.torbera.miuithemecreator;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * Saved as JSON inside Project; a renamed field keeps the name it is stored under.
 */
class ThemeConfig {
    /**
     * The defaults mix "#AARRGGBB" and "#RRGGBB"; Color.parseColor accepts both.
     */
    @SerializedName("primaryColor")
    String contentTitleColor = "#ffffffff";
    @SerializedName("secondaryColor")
    String contentColor = "#99ffffff";
    @SerializedName("tertiaryColor")
    String contentInfoColor = "#99ffffff";
    @SerializedName("quaternaryColor")
    String contentTimeColor = "#99ffffff";
    @SerializedName("accentColor")
    String toggleLabelOnColor = "#299898";
    @SerializedName("highlightColor")
    String toggleLabelOffColor = "#299898";
    @SerializedName("shadowColor")
    String floatNotificationBgColor = "#000000";
    @SerializedName("lightColor")
    String floatIncallNotificationBgColor = "#ffffff";

    /**
     * Each entry pairs a display label with a lowercase key. getItems returns this same array, not
     * a copy.
     */
    private ThemeEntry[] items = {
            new ThemeEntry("AC", "ac"),
            new ThemeEntry("Battery Saver", "battery_saver"),
            new ThemeEntry("Bluetooth", "bluetooth"),
            new ThemeEntry("Brightness", "brightness"),
            new ThemeEntry("Cast", "cast"),
            new ThemeEntry("Data", "data"),
            new ThemeEntry("Edit", "edit"),
            new ThemeEntry("Flight Mode", "flight_mode"),
            new ThemeEntry("GPS", "gps"),
            new ThemeEntry("Lock", "lock"),
            new ThemeEntry("Midrop", "midrop"),
            new ThemeEntry("Mute", "mute"),
            new ThemeEntry("Paper", "paper_mode"),
            new ThemeEntry("Power High", "power_high"),
            new ThemeEntry("Privacy Mode", "privacy_mode"),
            new ThemeEntry("Quiet Mode", "quiet_mode"),
            new ThemeEntry("Rotate Lock", "rotate_lock"),
            new ThemeEntry("Screen Button", "screen_button"),
            new ThemeEntry("Screenshot", "screenshot"),
            new ThemeEntry("Sync", "sync"),
            new ThemeEntry("torch", "torch"),
            new ThemeEntry("Vibrate", "vibrate"),
            new ThemeEntry("WIFI AP", "wifi_ap"),
            new ThemeEntry("WIFI", "wifi")
    };

    public ThemeConfig() {}

    public ThemeEntry[] getItems() {
        return items;
    }

    public void setItems(ThemeEntry[] items) {
        this.items = items;
    }

    /**
     * A null file resets every value to its declared default, as when the panel background is
     * removed. For a file nothing is read yet: no format for values kept in it is known, so the
     * current values stay.
     */
    public void loadConfig(File themeConfigFile) {
        if (themeConfigFile == null) {
            ThemeConfig declared = new ThemeConfig();
            contentTitleColor = declared.contentTitleColor;
            contentColor = declared.contentColor;
            contentInfoColor = declared.contentInfoColor;
            contentTimeColor = declared.contentTimeColor;
            toggleLabelOnColor = declared.toggleLabelOnColor;
            toggleLabelOffColor = declared.toggleLabelOffColor;
            floatNotificationBgColor = declared.floatNotificationBgColor;
            floatIncallNotificationBgColor = declared.floatIncallNotificationBgColor;
            items = declared.items;
        }
    }

    /**
     * A mutable bitmap is changed in place and returned. An immutable one is copied first, which
     * leaves the input untouched.
     */
    static Bitmap tintDarkPixels(Bitmap oldBitmap, int color) {
        Bitmap newBitmap = oldBitmap;
        if (!newBitmap.isMutable()) {
            newBitmap = newBitmap.copy(newBitmap.getConfig(), true);
        }
        int[] allpixels = new int[newBitmap.getHeight() * newBitmap.getWidth()];
        newBitmap.getPixels(allpixels, 0, newBitmap.getWidth(), 0, 0,
                newBitmap.getWidth(), newBitmap.getHeight());

        // Recolor dark pixels while keeping their alpha
        for (int i = 0; i < allpixels.length; i++) {
            // The test passes when red, green and blue are each below 16. For example,
            // 0xFF0A0A0F is recolored but 0xFF100000 is not.
            if (((allpixels[i] & 0xFF0000) >> 16) < 16 && ((allpixels[i] & 0xFF00) >> 8) < 16 && ((allpixels[i] & 0xFF)) < 16) {
                // Takes the RGB from color and keeps the pixel's alpha. For example, 0x80000005
                // with 0xFF2980FF gives 0x802980FF.
                allpixels[i] = (allpixels[i] & 0xFF000000) + (color & 0xffffff);
            }
        }

        newBitmap.setPixels(allpixels, 0, newBitmap.getWidth(), 0, 0,
                newBitmap.getWidth(), newBitmap.getHeight());
        return newBitmap;
    }

}
