/*
 * Holds default color strings for dialer and notification elements, plus a customized flag set
 * true.
 */
package com.torbera.miuithemecreator;

public class NotificationColors {

    String dialerTitleBgColor = "#ffffff";

    String twelveKeyDigitsBgColor = "#ffffff";

    String dialerBottomBarBgColor = "#777777";

    String missedCallTextColor = "#ed5137";

    String otherTextColor = "#ff000000";

    Boolean customized = true;
}
