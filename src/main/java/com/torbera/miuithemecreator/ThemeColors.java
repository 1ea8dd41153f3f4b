package com.torbera.miuithemecreator;

/**
 * Every colour defaults to black, as "#RRGGBB" strings.
 */
public class ThemeColors {
    String textColor1 = "#000000";
    String textColor2 = "#000000";
    String extra1Color = "#000000";
    String extra2Color = "#000000";
    String extra3Color = "#000000";
}
