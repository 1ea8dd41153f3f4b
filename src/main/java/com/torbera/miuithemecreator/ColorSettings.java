/*
 * Holds three color strings as hex codes, each defaulting to black.
 */
package com.torbera.miuithemecreator;

public class ColorSettings {

    String extrasColor1 = "#000000";
    String extrasColor2 = "#000000";
    String textColor1 = "#000000";

}
