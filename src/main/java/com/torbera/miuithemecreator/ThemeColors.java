package com.torbera.miuithemecreator;

/**
 * Every colour defaults to black, as "#RRGGBB" strings.
 */
public class ThemeColors {
    String primaryColor = "#000000";
    String secondaryColor = "#000000";
    String accentColor = "#000000";
    String backgroundColor = "#000000";
    String textColor = "#000000";
}
