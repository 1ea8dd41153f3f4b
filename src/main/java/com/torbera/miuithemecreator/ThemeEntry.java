/*
 * Holds a theme's title, summary, variant name and two ARGB colors, with setters for the colors
 * and variant and a copy constructor.
 */
package com.torbera.miuithemecreator;

class ThemeEntry {
    private String title;

    private String summary;

    /**
     * Shown as the variant label until setVariantName replaces it.
     */
    private String variantName = "(Stock)";

    /**
     * ARGB ints with a full alpha byte, so the default colors are opaque.
     */
    private int primaryColor = 0xFFBCBCBC;
    private int accentColor = 0xFF068ECC;

    ThemeEntry(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }

    public void setPrimaryColor(int color)
    {
        primaryColor = color;
    }

    public void setAccentColor(int color)
    {
        accentColor = color;
    }

    public int getPrimaryColor() { return primaryColor; }
    public int getAccentColor() { return accentColor; }

    public String getSummary() { return summary; }

    public String getVariantName() { return  variantName; }

    public String getTitle() { return title; }

    public void setVariantName(String variantName) {
        this.variantName = variantName;
    }

    /**
     * Copies every field from the given entry; the String fields end up referring to the same
     * objects as the source entry.
     */
    ThemeEntry(ThemeEntry entry)
    {
        this.title = entry.title;
        this.summary = entry.summary;
        this.variantName = entry.variantName;

        this.primaryColor = entry.primaryColor;
        this.accentColor = entry.accentColor;
    }
}
