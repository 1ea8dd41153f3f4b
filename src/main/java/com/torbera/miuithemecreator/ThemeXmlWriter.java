/*
 * Generates and edits the text files of a theme project: the description.xml metadata, a
 * settings.xml record of the editor's choices, several theme_values.xml resource files, and a few
 * tinted or solid-color .9.png bitmaps. Apart from writeSettingsFile, which creates it, every
 * method that changes settings.xml reads it with XmlPullParser, re-serializes it into
 * new_settings.xml with its own tags replaced, and then copies that file over settings.xml, so
 * only tags that already exist can ever be changed. The resource files are written from fixed
 * strings or built line by line from theme.xml templates in a ZipResourceFile archive, keeping
 * each template line's alpha digits and substituting the chosen RGB digits. All methods are static
 * and share state only through the project's directories, the ThemeStorage fields and the files
 * themselves.
 */
package com.torbera.miuithemecreator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Xml;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ThemeXmlWriter {

    /**
     * Writes the default description.xml for a theme whose root is themeRootDir, before any
     * project data exists. The directory name fills both title entries, so a root named Sunset
     * gives <title><![CDATA[Sunset]]></title> at the top level and again under titles; version is
     * fixed at 1.0 and author, designer and description are fixed strings. writeThemeDescription
     * later rewrites the same layout from the project's theme info, and readThemeDescription reads
     * it back.
     */
    static void writeDescriptionFile(File themeRootDir) {

        File dataDir = new File(themeRootDir, "data");

        if (!dataDir.exists()) {
            FileUtils.clearDirectory(dataDir);
        }

        if (!dataDir.isDirectory()) {
            FileUtils.deleteRecursively(dataDir);
        }

        File descriptionFile = new File(dataDir, "description.xml");

        if (descriptionFile.exists()) {
            FileUtils.deleteRecursively(descriptionFile);
        }

        try {
            // The OutputStreamWriter is built without a charset, so text is encoded with the
            // platform default, which is UTF-8 on Android and agrees with the encoding named in
            // the declaration written below.
            FileOutputStream fileOutputStream = new FileOutputStream(descriptionFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<theme>");
            bufferedWriter.newLine();
            bufferedWriter.write("<version><![CDATA[1.0]]></version>");
            bufferedWriter.newLine();
            // ThemeStorage.uiVersion is a shared static read at call time, so whatever it holds
            // when this runs is what the file records; it goes in as plain element text, without
            // CDATA and without escaping.
            bufferedWriter.write("<uiVersion>" + ThemeStorage.uiVersion + "</uiVersion>");
            bufferedWriter.newLine();
            bufferedWriter.write("<author><![CDATA[Acme Studio - Created by MIUI Theme Creator]]></author>");
            bufferedWriter.newLine();
            bufferedWriter.write("<designer><![CDATA[Acme Studio - Created by MIUI Theme Creator]]></designer>");
            bufferedWriter.newLine();
            // The name is placed in CDATA without escaping, which lets characters such as & or <
            // through unchanged; only the sequence ]]> would end the section early.
            bufferedWriter.write("<title><![CDATA[" + themeRootDir.getName() + "]]></title>");
            bufferedWriter.newLine();
            bufferedWriter.write("<description><![CDATA[Created by MIUI Theme Creator]]></description>");
            bufferedWriter.newLine();
            bufferedWriter.write("<authors>");
            bufferedWriter.newLine();
            // These zh_CN copies repeat the top-level values. readThemeDescription matches
            // elements by name alone, so for author, designer and title it keeps the later zh_CN
            // copy; keeping both copies equal is what makes the read give back one value.
            bufferedWriter.write("<author locale=\"zh_CN\"><![CDATA[Acme Studio - Created by MIUI Theme Creator]]></author>");
            bufferedWriter.newLine();
            bufferedWriter.write("</authors>");
            bufferedWriter.newLine();
            bufferedWriter.write("<designers>");
            bufferedWriter.newLine();
            bufferedWriter.write("<designer locale=\"zh_CN\"><![CDATA[Acme Studio - Created by MIUI Theme Creator]]></designer>");
            bufferedWriter.newLine();
            bufferedWriter.write("</designers>");
            bufferedWriter.newLine();
            bufferedWriter.write("<titles>");
            bufferedWriter.newLine();
            bufferedWriter.write("<title locale=\"zh_CN\"><![CDATA[" + themeRootDir.getName() + "]]></title>");
            bufferedWriter.newLine();
            bufferedWriter.write("</titles>");
            bufferedWriter.newLine();
            bufferedWriter.write("<descriptions>");
            bufferedWriter.newLine();
            bufferedWriter.write("<description locale=\"zh_CN\"><![CDATA[Created by MIUI Theme Creator]]></description>");
            bufferedWriter.newLine();
            bufferedWriter.write("</descriptions>");
            bufferedWriter.newLine();
            bufferedWriter.write("</theme>");

            // Closing the BufferedWriter flushes its buffered text through the OutputStreamWriter
            // to the file and closes the stream under it; if the writer were not closed, the file
            // could be left empty or cut short.
            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            // Failures are only printed; the caller gets no signal, and whatever was written
            // before the error stays in description.xml.
            ex.printStackTrace();
        }

    }

    /**
     * Creates settings.xml in the theme root with one tag per editor setting and its default. The
     * update methods here copy existing tags and replace only the ones they find, so a tag absent
     * from this list can never be set by them; a new setting needs a tag here as well as a branch
     * in its update method. The tag order written here is the order every rewrite keeps.
     */
    static void writeSettingsFile(File themeRootDir) {

        File settingsFile = new File(themeRootDir, "settings.xml");

        if (settingsFile.exists()) {
            FileUtils.deleteRecursively(settingsFile);
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(settingsFile);
            // The document is built in a StringWriter and written to the file in one go at the
            // end, so an exception while serializing leaves settings.xml empty rather than holding
            // half an XML document.
            XmlSerializer xmlSerializer = Xml.newSerializer();
            // With indent-output on, each element goes on its own indented line; the rewrite
            // methods enable the same feature, so a re-serialized file keeps this layout.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            // standalone is passed as false here, while each rewrite method passes true, so the
            // XML declaration changes after the first update; nothing in this class reads that
            // flag.
            xmlSerializer.startDocument("UTF-8", false);
            // mitheme is the single root. Rewrite methods skip its start tag while copying, then
            // open and close their own mitheme around the copied children.
            xmlSerializer.startTag(null, "mitheme");

            xmlSerializer.startTag(null, "name");
            xmlSerializer.text(themeRootDir.getName());
            xmlSerializer.endTag(null, "name");

            xmlSerializer.startTag(null, "date");
            // Apart from name, taken from the directory, this timestamp from
            // FileUtils.currentTimestamp is the only value that is not a literal, and no method
            // here ever updates it.
            xmlSerializer.text(FileUtils.currentTimestamp());
            xmlSerializer.endTag(null, "date");

            // The three font tags start as built-in font, index 0 and an empty external path;
            // updateFontSettings overwrites all three at once.
            xmlSerializer.startTag(null, "built-in-font");
            xmlSerializer.text("true");
            xmlSerializer.endTag(null, "built-in-font");

            xmlSerializer.startTag(null, "selected-font");
            xmlSerializer.text("0");
            xmlSerializer.endTag(null, "selected-font");

            xmlSerializer.startTag(null, "ext-font-path");
            // An empty text still yields an element, so ext-font-path exists for
            // updateFontSettings to find, and nextText on it reads back an empty string.
            xmlSerializer.text("");
            xmlSerializer.endTag(null, "ext-font-path");

            // The two mask tags start at stock and are overwritten by updateMaskSettings with
            // whatever names its caller passes.
            xmlSerializer.startTag(null, "icon_mask");
            xmlSerializer.text("stock");
            xmlSerializer.endTag(null, "icon_mask");

            xmlSerializer.startTag(null, "foldr_mask");
            xmlSerializer.text("stock");
            xmlSerializer.endTag(null, "foldr_mask");

            // icon_pack, empty here, and include_installed_only, true here, are the two values
            // updateIconPackSettings overwrites.
            xmlSerializer.startTag(null, "icon_pack");
            xmlSerializer.text("");
            xmlSerializer.endTag(null, "icon_pack");

            xmlSerializer.startTag(null, "include_installed_only");
            xmlSerializer.text("true");
            xmlSerializer.endTag(null, "include_installed_only");

            // battery, signal and wifi start at stock. updateBatterySignalWifi stores new values
            // in them, but it decides whether to write its values files from the project's style
            // getters rather than from these tags.
            xmlSerializer.startTag(null, "battery");
            xmlSerializer.text("stock");
            xmlSerializer.endTag(null, "battery");

            xmlSerializer.startTag(null, "signal");
            xmlSerializer.text("stock");
            xmlSerializer.endTag(null, "signal");

            xmlSerializer.startTag(null, "wifi");
            xmlSerializer.text("stock");
            xmlSerializer.endTag(null, "wifi");

            // updateNotificationColors finds each noti_ tag by that prefix and uses the rest of
            // the name, for example ac or flight_mode, as a prefix of a notification item's
            // summary; a tag whose remainder matches no summary gets the fallback color there.
            xmlSerializer.startTag(null, "noti_ac");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_ac");

            xmlSerializer.startTag(null, "noti_battery_saver");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_battery_saver");

            xmlSerializer.startTag(null, "noti_bluetooth");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_bluetooth");

            xmlSerializer.startTag(null, "noti_brightness");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_brightness");

            xmlSerializer.startTag(null, "noti_cast");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_cast");

            xmlSerializer.startTag(null, "noti_data");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_data");

            xmlSerializer.startTag(null, "noti_edit");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_edit");

            xmlSerializer.startTag(null, "noti_flight_mode");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_flight_mode");

            xmlSerializer.startTag(null, "noti_gps");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_gps");

            xmlSerializer.startTag(null, "noti_lock");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_lock");

            xmlSerializer.startTag(null, "noti_midrop");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_midrop");

            xmlSerializer.startTag(null, "noti_mute");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_mute");

            xmlSerializer.startTag(null, "noti_paper");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_paper");

            xmlSerializer.startTag(null, "noti_power_high");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_power_high");

            xmlSerializer.startTag(null, "noti_privacy_mode");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_privacy_mode");

            xmlSerializer.startTag(null, "noti_quiet_mode");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_quiet_mode");

            xmlSerializer.startTag(null, "noti_rotate_lock");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_rotate_lock");

            xmlSerializer.startTag(null, "noti_screen_button");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_screen_button");

            xmlSerializer.startTag(null, "noti_screenshot");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_screenshot");

            xmlSerializer.startTag(null, "noti_sync");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_sync");

            xmlSerializer.startTag(null, "noti_torch");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_torch");

            xmlSerializer.startTag(null, "noti_vibrate");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_vibrate");

            xmlSerializer.startTag(null, "noti_wifi_ap");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_wifi_ap");

            xmlSerializer.startTag(null, "noti_wifi");
            xmlSerializer.text("(Stock)");
            xmlSerializer.endTag(null, "noti_wifi");

            // The on_color_noti_ tags follow the same naming; updateNotificationColors strips the
            // 14-character on_color_noti_ prefix and fills each tag with the matching item's
            // accent color in #FFRRGGBB form.
            xmlSerializer.startTag(null, "on_color_noti_ac");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_ac");

            xmlSerializer.startTag(null, "on_color_noti_battery_saver");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_battery_saver");

            xmlSerializer.startTag(null, "on_color_noti_bluetooth");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_bluetooth");

            xmlSerializer.startTag(null, "on_color_noti_brightness");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_brightness");

            xmlSerializer.startTag(null, "on_color_noti_cast");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_cast");

            xmlSerializer.startTag(null, "on_color_noti_data");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_data");

            xmlSerializer.startTag(null, "on_color_noti_edit");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_edit");

            xmlSerializer.startTag(null, "on_color_noti_flight_mode");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_flight_mode");

            xmlSerializer.startTag(null, "on_color_noti_gps");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_gps");

            xmlSerializer.startTag(null, "on_color_noti_lock");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_lock");

            xmlSerializer.startTag(null, "on_color_noti_midrop");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_midrop");

            xmlSerializer.startTag(null, "on_color_noti_mute");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_mute");

            xmlSerializer.startTag(null, "on_color_noti_paper");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_paper");

            xmlSerializer.startTag(null, "on_color_noti_power_high");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_power_high");

            xmlSerializer.startTag(null, "on_color_noti_privacy_mode");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_privacy_mode");

            xmlSerializer.startTag(null, "on_color_noti_quiet_mode");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_quiet_mode");

            xmlSerializer.startTag(null, "on_color_noti_rotate_lock");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_rotate_lock");

            xmlSerializer.startTag(null, "on_color_noti_screen_button");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_screen_button");

            xmlSerializer.startTag(null, "on_color_noti_screenshot");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_screenshot");

            xmlSerializer.startTag(null, "on_color_noti_sync");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_sync");

            xmlSerializer.startTag(null, "on_color_noti_torch");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_torch");

            xmlSerializer.startTag(null, "on_color_noti_vibrate");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_vibrate");

            xmlSerializer.startTag(null, "on_color_noti_wifi_ap");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_wifi_ap");

            xmlSerializer.startTag(null, "on_color_noti_wifi");
            xmlSerializer.text("#FF068ecc");
            xmlSerializer.endTag(null, "on_color_noti_wifi");

            // The off_color_noti_ set mirrors the on set; updateNotificationColors strips the
            // 15-character prefix and fills each tag from the matching item's primary color.
            xmlSerializer.startTag(null, "off_color_noti_ac");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_ac");

            xmlSerializer.startTag(null, "off_color_noti_battery_saver");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_battery_saver");

            xmlSerializer.startTag(null, "off_color_noti_bluetooth");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_bluetooth");

            xmlSerializer.startTag(null, "off_color_noti_brightness");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_brightness");

            xmlSerializer.startTag(null, "off_color_noti_cast");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_cast");

            xmlSerializer.startTag(null, "off_color_noti_data");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_data");

            xmlSerializer.startTag(null, "off_color_noti_edit");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_edit");

            xmlSerializer.startTag(null, "off_color_noti_flight_mode");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_flight_mode");

            xmlSerializer.startTag(null, "off_color_noti_gps");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_gps");

            xmlSerializer.startTag(null, "off_color_noti_lock");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_lock");

            xmlSerializer.startTag(null, "off_color_noti_midrop");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_midrop");

            xmlSerializer.startTag(null, "off_color_noti_mute");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_mute");

            xmlSerializer.startTag(null, "off_color_noti_paper");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_paper");

            xmlSerializer.startTag(null, "off_color_noti_power_high");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_power_high");

            xmlSerializer.startTag(null, "off_color_noti_privacy_mode");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_privacy_mode");

            xmlSerializer.startTag(null, "off_color_noti_quiet_mode");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_quiet_mode");

            xmlSerializer.startTag(null, "off_color_noti_rotate_lock");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_rotate_lock");

            xmlSerializer.startTag(null, "off_color_noti_screen_button");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_screen_button");

            xmlSerializer.startTag(null, "off_color_noti_screenshot");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_screenshot");

            xmlSerializer.startTag(null, "off_color_noti_sync");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_sync");

            xmlSerializer.startTag(null, "off_color_noti_torch");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_torch");

            xmlSerializer.startTag(null, "off_color_noti_vibrate");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_vibrate");

            xmlSerializer.startTag(null, "off_color_noti_wifi_ap");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_wifi_ap");

            xmlSerializer.startTag(null, "off_color_noti_wifi");
            xmlSerializer.text("#FFbcbcbc");
            xmlSerializer.endTag(null, "off_color_noti_wifi");

            // The title uses an eight-digit #AARRGGBB value and the other three share one.
            // writeStatusBarValues keeps only the last six digits of each when it writes the
            // framework resource file, so six-digit #RRGGBB picks may also replace these.
            xmlSerializer.startTag(null, "statusbar_content_title");
            xmlSerializer.text("#ffffffff");
            xmlSerializer.endTag(null, "statusbar_content_title");

            xmlSerializer.startTag(null, "statusbar_content");
            xmlSerializer.text("#99ffffff");
            xmlSerializer.endTag(null, "statusbar_content");

            xmlSerializer.startTag(null, "statusbar_content_info");
            xmlSerializer.text("#99ffffff");
            xmlSerializer.endTag(null, "statusbar_content_info");

            xmlSerializer.startTag(null, "statusbar_content_time");
            xmlSerializer.text("#99ffffff");
            xmlSerializer.endTag(null, "statusbar_content_time");

            // The toggle label colors are in seven-character #RRGGBB form. writeStatusBarValues
            // and updateBatterySignalWifi turn them into #ff plus everything after the #, so
            // #299898 becomes #ff299898.
            xmlSerializer.startTag(null, "toggle_lable_color_p");
            xmlSerializer.text("#299898");
            xmlSerializer.endTag(null, "toggle_lable_color_p");

            xmlSerializer.startTag(null, "toggle_lable_color_n");
            xmlSerializer.text("#299898");
            xmlSerializer.endTag(null, "toggle_lable_color_n");

            // writeStatusBarValues later passes the two floating backgrounds to Color.parseColor,
            // which accepts these #RRGGBB values as well as #AARRGGBB.
            xmlSerializer.startTag(null, "float_notification_bg");
            xmlSerializer.text("#000000");
            xmlSerializer.endTag(null, "float_notification_bg");

            xmlSerializer.startTag(null, "float_incall_notification_bg");
            xmlSerializer.text("#ffffff");
            xmlSerializer.endTag(null, "float_incall_notification_bg");

            // icon_size is the number that updateIconSettings writes here and, with dp appended,
            // as the icon width and height.
            xmlSerializer.startTag(null, "icon_size");
            xmlSerializer.text("64");
            xmlSerializer.endTag(null, "icon_size");

            xmlSerializer.startTag(null, "icon_text_color");
            xmlSerializer.text("#ffffff");
            xmlSerializer.endTag(null, "icon_text_color");

            // The two call button colors and selected_call_button are overwritten together by
            // updateCallButtonSettings.
            xmlSerializer.startTag(null, "call_button_n_color");
            xmlSerializer.text("#068ecc");
            xmlSerializer.endTag(null, "call_button_n_color");

            xmlSerializer.startTag(null, "call_button_p_color");
            xmlSerializer.text("#bcbcbc");
            xmlSerializer.endTag(null, "call_button_p_color");

            xmlSerializer.startTag(null, "selected_call_button");
            xmlSerializer.text("stock");
            xmlSerializer.endTag(null, "selected_call_button");

            // dialpad_n_color and selected_dialpad are overwritten by updateDialpadSettings, which
            // changes only these tags and no resource file.
            xmlSerializer.startTag(null, "dialpad_n_color");
            xmlSerializer.text("#000000");
            xmlSerializer.endTag(null, "dialpad_n_color");

            xmlSerializer.startTag(null, "selected_dialpad");
            xmlSerializer.text("stock");
            xmlSerializer.endTag(null, "selected_dialpad");

            // The three contacts extra tags are overwritten together by updateContactsExtraColors.
            xmlSerializer.startTag(null, "contacts_extra_n_color");
            xmlSerializer.text("#000000");
            xmlSerializer.endTag(null, "contacts_extra_n_color");

            xmlSerializer.startTag(null, "contacts_extra_p_color");
            xmlSerializer.text("#bcbcbc");
            xmlSerializer.endTag(null, "contacts_extra_p_color");

            xmlSerializer.startTag(null, "selected_contacts_extra");
            xmlSerializer.text("stock");
            xmlSerializer.endTag(null, "selected_contacts_extra");

            // writeDialerThemeFiles stores the three dialer background colors and also paints
            // solid bitmaps with them, so they must be strings Color.parseColor accepts.
            xmlSerializer.startTag(null, "dialer_title_bg");
            xmlSerializer.text("#ffffff");
            xmlSerializer.endTag(null, "dialer_title_bg");

            xmlSerializer.startTag(null, "twelve_key_digits_bg");
            xmlSerializer.text("#ffffff");
            xmlSerializer.endTag(null, "twelve_key_digits_bg");

            xmlSerializer.startTag(null, "dialer_bottom_bar_bg");
            xmlSerializer.text("#777777");
            xmlSerializer.endTag(null, "dialer_bottom_bar_bg");

            // missed_call_text is nine characters long, the #AARRGGBB form that
            // writeDialerThemeFiles copies into its resource file unchanged apart from lower case.
            xmlSerializer.startTag(null, "missed_call_text");
            xmlSerializer.text("#fff00000");
            xmlSerializer.endTag(null, "missed_call_text");

            xmlSerializer.startTag(null, "contacts_other_text");
            xmlSerializer.text("#ff000000");
            xmlSerializer.endTag(null, "contacts_other_text");

            // The two MMS text colors feed the MMS templates in writeMmsThemeFiles; the three
            // extra colors are stored there but used by no resource file in this class.
            xmlSerializer.startTag(null, "mms_text_color_1");
            xmlSerializer.text("#ff000000");
            xmlSerializer.endTag(null, "mms_text_color_1");

            xmlSerializer.startTag(null, "mms_text_color_2");
            xmlSerializer.text("#ff000000");
            xmlSerializer.endTag(null, "mms_text_color_2");

            xmlSerializer.startTag(null, "mms_extra_1_color");
            xmlSerializer.text("#ff000000");
            xmlSerializer.endTag(null, "mms_extra_1_color");

            xmlSerializer.startTag(null, "mms_extra_2_color");
            xmlSerializer.text("#ff000000");
            xmlSerializer.endTag(null, "mms_extra_2_color");

            xmlSerializer.startTag(null, "mms_extra_3_color");
            xmlSerializer.text("#ff000000");
            xmlSerializer.endTag(null, "mms_extra_3_color");

            // writeSettingsColorValues fills settings_color_1, settings_color_2 and
            // settings_text_color with extrasColor1, extrasColor2 and textColor1.
            xmlSerializer.startTag(null, "settings_color_1");
            xmlSerializer.text("#ff000000");
            xmlSerializer.endTag(null, "settings_color_1");

            xmlSerializer.startTag(null, "settings_color_2");
            xmlSerializer.text("#ff000000");
            xmlSerializer.endTag(null, "settings_color_2");

            xmlSerializer.startTag(null, "settings_text_color");
            xmlSerializer.text("#ff000000");
            xmlSerializer.endTag(null, "settings_text_color");

            // Closing the root and ending the document completes the text, and flush pushes any
            // output the serializer still holds into the StringWriter before it is read.
            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();

            // String.getBytes() with no charset uses the platform default, UTF-8 on Android, which
            // matches the UTF-8 passed to startDocument.
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

        } catch (IOException ex) {
            // An IOException is only printed; the caller cannot tell whether settings.xml was
            // written.
            ex.printStackTrace();
        }
    }

    /**
     * Writes the two notification shade values files from getNotificationTheme(), copies those
     * colors into settings.xml, and renders the floating notification backgrounds from apkFile.
     * Each values file has its own try, so a failed write still lets the later stages run; the
     * settings rewrite, the four bitmap saves and the final swap share one try, so settings.xml is
     * replaced only after every bitmap was saved.
     */
    static void writeStatusBarValues(Project activeProject, ZipResourceFile apkFile) {

        // updateBatterySignalWifi also writes or deletes this systemui theme_values.xml, so
        // whichever of the two methods runs last decides its contents.
        File statusBarValuesFile = new File(activeProject.getSystemUiDir(), "theme_values.xml");

        if (!statusBarValuesFile.getParentFile().exists()) {
            FileUtils.clearDirectory(statusBarValuesFile.getParentFile());
        }

        if (statusBarValuesFile.exists()) {
            FileUtils.deleteRecursively(statusBarValuesFile);
        }

        try {

            FileOutputStream fileOutputStream = new FileOutputStream(statusBarValuesFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<MIUI_Theme_Values>");
            bufferedWriter.newLine();
            bufferedWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
            bufferedWriter.newLine();
            // substring(1) drops only the #, so the stored toggle colors must be #RRGGBB: #299898
            // gives #ff299898. The on color is written as the p entry and the off color as the n
            // entry.
            bufferedWriter.write("<color name=\"toggle_lable_color_p\">" + "#ff" + activeProject.getNotificationTheme().toggleLabelOnColor.substring(1) + "</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("<color name=\"toggle_lable_color_n\">" + "#ff" + activeProject.getNotificationTheme().toggleLabelOffColor.substring(1) + "</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("<bool name=\"auto_modify_expanded_header_color\">false</bool>");
            bufferedWriter.newLine();
            bufferedWriter.write("</MIUI_Theme_Values>");

            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The same variable now names the framework-res copy, which carries the four content text
        // colors instead of the toggle labels.
        statusBarValuesFile = new File(activeProject.getFrameworkResDir(), "theme_values.xml");

        if (!statusBarValuesFile.getParentFile().exists()) {
            FileUtils.clearDirectory(statusBarValuesFile.getParentFile());
        }

        if (statusBarValuesFile.exists()) {
            FileUtils.deleteRecursively(statusBarValuesFile);
        }

        try {

            FileOutputStream fileOutputStream = new FileOutputStream(statusBarValuesFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<MIUI_Theme_Values>");
            bufferedWriter.newLine();
            // Only the last six (RGB) digits are kept, so the "#AARRGGBB" defaults and "#RRGGBB"
            // picks both get exactly the one alpha written here.
            bufferedWriter.write("<color name=\"statusbar_content_title\">" + "#ff" + activeProject.getNotificationTheme().contentTitleColor.substring(activeProject.getNotificationTheme().contentTitleColor.length() - 6) + "</color>");
            bufferedWriter.newLine();
            // Traced with the default contentColor #99ffffff: length 9 minus 6 gives index 3, the
            // substring is ffffff, and the line gets #80ffffff. The value's own alpha never
            // reaches the file; content and info are written with 80 and time with 88.
            bufferedWriter.write("<color name=\"statusbar_content\">" + "#80" + activeProject.getNotificationTheme().contentColor.substring(activeProject.getNotificationTheme().contentColor.length() - 6) + "</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("<color name=\"statusbar_content_info\">" + "#80" + activeProject.getNotificationTheme().contentInfoColor.substring(activeProject.getNotificationTheme().contentInfoColor.length() - 6) + "</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("<color name=\"statusbar_content_time\">" + "#88" + activeProject.getNotificationTheme().contentTimeColor.substring(activeProject.getNotificationTheme().contentTimeColor.length() - 6) + "</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("</MIUI_Theme_Values>");

            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {

            // The settings rewrite needs the settings.xml made by writeSettingsFile. If it is
            // missing, FileInputStream throws, the catch below swallows the exception, and the
            // bitmaps in this same try are not rendered either.
            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName() return the local name; settings.xml uses no
            // prefixes, so names match the tags as written.
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            // Output goes to new_settings.xml in the same root, so settings.xml stays intact while
            // it is still being read and until the new text is complete.
            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            // A new_settings.xml left behind by an earlier failed rewrite is removed here before
            // the stream is opened.
            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            // The loop walks every parser event until END_DOCUMENT and acts only on START_TAG;
            // TEXT, END_TAG and whitespace events fall through the switch, and the indenting
            // serializer supplies its own layout.
            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                // getName() is null for START_DOCUMENT and TEXT events, but name is read only
                // inside the START_TAG case, so the null is never used.
                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // The root start tag is skipped because the serializer already opened
                        // mitheme; its END_TAG is ignored like every other end tag, and the root
                        // is closed after the loop.
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("toggle_lable_color_n")) {
                                xmlSerializer.startTag(null, name);
                                // Replaced tags write the new value without reading the old text.
                                // The parser then reports that old TEXT and the END_TAG on the
                                // following turns, and both are dropped, so nothing of the old
                                // value is copied.
                                xmlSerializer.text(activeProject.getNotificationTheme().toggleLabelOffColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("toggle_lable_color_p")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getNotificationTheme().toggleLabelOnColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("statusbar_content_title")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getNotificationTheme().contentTitleColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("statusbar_content")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getNotificationTheme().contentColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("statusbar_content_info")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getNotificationTheme().contentInfoColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("statusbar_content_time")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getNotificationTheme().contentTimeColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("float_incall_notification_bg")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getNotificationTheme().floatIncallNotificationBgColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("float_notification_bg")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getNotificationTheme().floatNotificationBgColor);
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                // nextText() returns the element's text and leaves the parser on
                                // its END_TAG, so the next() below moves past it. It throws
                                // XmlPullParserException if the element holds child elements,
                                // which aborts the whole rewrite and leaves settings.xml
                                // untouched.
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            // The root is closed only after the input is exhausted, so the output has exactly one
            // mitheme with the copied children in their original order.
            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            // The finished text is written in one call only after parsing succeeded, so a parse
            // failure leaves at most an empty new_settings.xml, never a partial settings.xml.
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();


            // Each background is loaded from the extras folder of apkFile and passed with the
            // parsed color to ThemeConfig.tintDarkPixels. Color.parseColor throws
            // IllegalArgumentException for text it cannot parse; the catch swallows it, and
            // settings.xml is then not replaced.
            Bitmap floatNotificationBgBitmap = FileUtils.loadBitmap(apkFile, "extras/float_notification_bg.9.png");
            Bitmap newFloatNotificationBgBitmap = ThemeConfig.tintDarkPixels(floatNotificationBgBitmap, Color.parseColor(activeProject.getNotificationTheme().floatNotificationBgColor));
            File drawableDir = new File(new File(activeProject.getSystemUiDir(), "res"), "drawable-xxhdpi");
            // The xxhdpi copy is saved under the systemui res folder with factor 1.0; the xhdpi
            // copy below uses 0.6.
            FileUtils.saveScaledBitmap(newFloatNotificationBgBitmap, new File(drawableDir, "float_notification_bg.9.png"), 1.0f,  Bitmap.CompressFormat.PNG);
            // The source image is loaded and tinted again for the xhdpi copy instead of reusing
            // the bitmap saved above.
            floatNotificationBgBitmap = FileUtils.loadBitmap(apkFile, "extras/float_notification_bg.9.png");
            newFloatNotificationBgBitmap = ThemeConfig.tintDarkPixels(floatNotificationBgBitmap, Color.parseColor(activeProject.getNotificationTheme().floatNotificationBgColor));
            drawableDir = new File(new File(activeProject.getSystemUiDir(), "res"), "drawable-xhdpi");
            FileUtils.saveScaledBitmap(newFloatNotificationBgBitmap, new File(drawableDir, "float_notification_bg.9.png"), 0.6f,  Bitmap.CompressFormat.PNG);

            Bitmap floatCallNotificationBgBitmap = FileUtils.loadBitmap(apkFile, "extras/float_incall_notification_bg.9.png");
            Bitmap newFloatCallNotificationBgBitmap = ThemeConfig.tintDarkPixels(floatCallNotificationBgBitmap, Color.parseColor(activeProject.getNotificationTheme().floatIncallNotificationBgColor));
            // The in-call background follows the same two densities, tinted with
            // floatIncallNotificationBgColor instead of floatNotificationBgColor.
            drawableDir = new File(new File(activeProject.getSystemUiDir(), "res"), "drawable-xxhdpi");
            FileUtils.saveScaledBitmap(newFloatCallNotificationBgBitmap, new File(drawableDir, "float_incall_notification_bg.9.png"), 1.0f,  Bitmap.CompressFormat.PNG);
            floatCallNotificationBgBitmap = FileUtils.loadBitmap(apkFile, "extras/float_incall_notification_bg.9.png");
            newFloatCallNotificationBgBitmap = ThemeConfig.tintDarkPixels(floatCallNotificationBgBitmap, Color.parseColor(activeProject.getNotificationTheme().floatIncallNotificationBgColor));
            drawableDir = new File(new File(activeProject.getSystemUiDir(), "res"), "drawable-xhdpi");
            FileUtils.saveScaledBitmap(newFloatCallNotificationBgBitmap, new File(drawableDir, "float_incall_notification_bg.9.png"), 0.6f,  Bitmap.CompressFormat.PNG);

            // The swap runs last: the old settings.xml is deleted, the new file is copied into its
            // place and the temporary file is removed, so after a successful call only
            // settings.xml remains.
            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Writes description.xml from getThemeInfo(). The suffix appended to author and designer is
     * the one readThemeDescription strips, so writing and then reading gives back the names that
     * were stored. Values go into CDATA sections as given, so they must not contain "]]>".
     */
    static void writeThemeDescription(Project activeProject) {

        // Unlike writeDescriptionFile, nothing here checks the data directory; if getDataDir()
        // does not exist, FileOutputStream throws FileNotFoundException, which the catch below
        // only prints.
        File descriptionFile = new File(activeProject.getDataDir(), "description.xml");

        if (descriptionFile.exists()) {
            FileUtils.deleteRecursively(descriptionFile);
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(descriptionFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<theme>");
            bufferedWriter.newLine();
            // version, author, designer and title all come from the theme info. Both the top-level
            // and the zh_CN entries repeat the same value.
            bufferedWriter.write("<version><![CDATA[" + activeProject.getThemeInfo().getVersion() + "]]></version>");
            bufferedWriter.newLine();
            // uiVersion comes from the shared ThemeStorage field, not from the theme info, so
            // every project written in the same run gets the same value.
            bufferedWriter.write("<uiVersion>" + ThemeStorage.uiVersion + "</uiVersion>");
            bufferedWriter.newLine();
            // For an author value A the text becomes A followed by the creator suffix;
            // readThemeDescription cuts at the last occurrence of that suffix to recover A.
            bufferedWriter.write("<author><![CDATA[" + activeProject.getThemeInfo().getAuthor() + " - Created by MIUI Theme Creator]]></author>");
            bufferedWriter.newLine();
            bufferedWriter.write("<designer><![CDATA[" + activeProject.getThemeInfo().getDesigner() + " - Created by MIUI Theme Creator]]></designer>");
            bufferedWriter.newLine();
            bufferedWriter.write("<title><![CDATA[" + activeProject.getThemeInfo().getTitle() + "]]></title>");
            bufferedWriter.newLine();
            // The description stays the fixed creator text; readThemeDescription never reads it
            // back into the theme info.
            bufferedWriter.write("<description><![CDATA[Created by MIUI Theme Creator]]></description>");
            bufferedWriter.newLine();
            bufferedWriter.write("<authors>");
            bufferedWriter.newLine();
            bufferedWriter.write("<author locale=\"zh_CN\"><![CDATA[" + activeProject.getThemeInfo().getAuthor() + " - Created by MIUI Theme Creator]]></author>");
            bufferedWriter.newLine();
            bufferedWriter.write("</authors>");
            bufferedWriter.newLine();
            bufferedWriter.write("<designers>");
            bufferedWriter.newLine();
            bufferedWriter.write("<designer locale=\"zh_CN\"><![CDATA[" + activeProject.getThemeInfo().getDesigner() + " - Created by MIUI Theme Creator]]></designer>");
            bufferedWriter.newLine();
            bufferedWriter.write("</designers>");
            bufferedWriter.newLine();
            bufferedWriter.write("<titles>");
            bufferedWriter.newLine();
            bufferedWriter.write("<title locale=\"zh_CN\"><![CDATA[" + activeProject.getThemeInfo().getTitle() + "]]></title>");
            bufferedWriter.newLine();
            bufferedWriter.write("</titles>");
            bufferedWriter.newLine();
            bufferedWriter.write("<descriptions>");
            bufferedWriter.newLine();
            bufferedWriter.write("<description locale=\"zh_CN\"><![CDATA[Created by MIUI Theme Creator]]></description>");
            bufferedWriter.newLine();
            bufferedWriter.write("</descriptions>");
            bufferedWriter.newLine();
            bufferedWriter.write("</theme>");

            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets dialpad_n_color from getDialpadColor() and selected_dialpad from getDialpadStyle(). Other tags
     * are copied unchanged, and settings.xml is replaced only when the whole rewrite succeeds.
     */
    static void updateDialpadSettings(Project activeProject) {

        try {

            // Reading starts from the current settings.xml; without it FileInputStream throws, the
            // catch swallows the exception, and the dialpad choice is not recorded.
            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("dialpad_n_color")) {
                                xmlSerializer.startTag(null, name);
                                // getDialpadColor() is stored as returned, with no length check
                                // and no alpha added; markup characters in it are escaped by the
                                // serializer and come back intact through nextText.
                                xmlSerializer.text(activeProject.getDialpadColor());
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("selected_dialpad")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getDialpadStyle());
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                // Every other tag keeps its text, read with nextText(); this is
                                // how the rest of settings.xml survives the rewrite.
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Writes the launcher values file, then sets icon_size and icon_text_color in settings.xml.
     * getIconSize() supplies icon_size and both icon dimensions, so 64 gives "64" in settings
     * and "64dp" for width and height.
     */
    static void updateIconSettings(Project activeProject) {

        // The launcher values file lives under getMiuiHomeDir() and is rebuilt in full on each
        // call, with the text color and both icon dimensions.
        File iconSettingsValuesFile = new File(activeProject.getMiuiHomeDir(), "theme_values.xml");

        if (!iconSettingsValuesFile.getParentFile().exists()) {
            FileUtils.clearDirectory(iconSettingsValuesFile.getParentFile());
        }

        if (iconSettingsValuesFile.exists()) {
            FileUtils.deleteRecursively(iconSettingsValuesFile);
        }

        try {

            FileOutputStream fileOutputStream = new FileOutputStream(iconSettingsValuesFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<MIUI_Theme_Values>");
            bufferedWriter.newLine();
            // substring(1) drops the #, so getIconTextColor() must be #RRGGBB: the default #ffffff
            // gives #ffffffff.
            bufferedWriter.write("<color name=\"icon_title_text\">#ff" + activeProject.getIconTextColor().substring(1) + "</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("<dimen name=\"config_icon_width\">" + String.valueOf(activeProject.getIconSize()) + "dp</dimen>");
            bufferedWriter.newLine();
            bufferedWriter.write("<dimen name=\"config_icon_height\">" + String.valueOf(activeProject.getIconSize()) + "dp</dimen>");
            bufferedWriter.newLine();
            bufferedWriter.write("</MIUI_Theme_Values>");

            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The settings rewrite has its own try, so it runs even if the values file above failed,
        // and a failure here leaves that values file in place.
        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("icon_size")) {
                                xmlSerializer.startTag(null, name);
                                // The same getIconSize() call feeds settings.xml and the dp
                                // dimensions above, so both record the same number;
                                // icon_text_color below stores the color without the added alpha.
                                xmlSerializer.text(String.valueOf(activeProject.getIconSize()));
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("icon_text_color")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getIconTextColor());
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Fills every noti_, on_color_noti_ and off_color_noti_ tag in settings.xml from the items of
     * getNotificationTheme(), matching each tag's suffix against the start of an item's summary. A
     * noti_ tag takes the item's variant name, an on tag its accent color and an off tag its
     * primary color, the last two as #FFRRGGBB. Only settings.xml changes; no resource file or
     * bitmap is written.
     */
    static void updateNotificationColors(Project activeProject) {

        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            // startsWith is case-sensitive, unlike the equalsIgnoreCase tests
                            // elsewhere. The three prefixes cannot overlap, because on_color_noti_
                            // and off_color_noti_ do not begin with noti_, so each tag reaches
                            // exactly one branch.
                            if (name.startsWith("noti_")) {
                                xmlSerializer.startTag(null, name);
                                // Dropping the five characters of noti_ leaves the part matched
                                // against summaries: noti_flight_mode gives flight_mode.
                                String notificationName = name.substring(5, name.length());
                                String newColor = "";
                                // The loop never breaks, so when several items' summaries start
                                // with the same text, the last one in getItems() order supplies
                                // the value.
                                for (int i = 0; i < activeProject.getNotificationTheme().getItems().length; i++) {
                                    if (activeProject.getNotificationTheme().getItems()[i].getSummary().startsWith(notificationName)) {
                                        newColor = activeProject.getNotificationTheme().getItems()[i].getVariantName();
                                    }
                                }
                                // No match, or a match whose variant name is empty, leaves
                                // newColor empty, and the tag falls back to #FF068ecc.
                                if (newColor.length() <= 0) {
                                    newColor = "#FF068ecc";
                                }
                                xmlSerializer.text(newColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.startsWith("on_color_noti_")) {
                                xmlSerializer.startTag(null, name);
                                // on_color_noti_ is 14 characters long, so on_color_noti_gps gives
                                // gps.
                                String notificationName = name.substring(14, name.length());
                                String newColor = "";
                                for (int i = 0; i < activeProject.getNotificationTheme().getItems().length; i++) {
                                    if (activeProject.getNotificationTheme().getItems()[i].getSummary().startsWith(notificationName)) {
                                        // Masking with 0xFFFFFF drops the alpha byte and %06X pads
                                        // to six upper-case digits. An accent of 0x80068ECC
                                        // becomes 0x068ECC, then #068ECC, then 068ECC after
                                        // substring(1), and is stored as #FF068ECC, so the item's
                                        // alpha never survives.
                                        newColor = "#FF" + String.format("#%06X", (0xFFFFFF & activeProject.getNotificationTheme().getItems()[i].getAccentColor())).substring(1);
                                    }
                                }
                                if (newColor.length() <= 0) {
                                    newColor = "#FF068ecc";
                                }
                                xmlSerializer.text(newColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.startsWith("off_color_noti_")) {
                                xmlSerializer.startTag(null, name);
                                // off_color_noti_ is 15 characters long, so off_color_noti_torch
                                // gives torch.
                                String notificationName = name.substring(15, name.length());
                                String newColor = "";
                                for (int i = 0; i < activeProject.getNotificationTheme().getItems().length; i++) {
                                    if (activeProject.getNotificationTheme().getItems()[i].getSummary().startsWith(notificationName)) {
                                        // Formatted the same way as the accent color: the primary
                                        // color's RGB digits with #FF in front.
                                        newColor = "#FF" + String.format("#%06X", (0xFFFFFF & activeProject.getNotificationTheme().getItems()[i].getPrimaryColor())).substring(1);
                                    }
                                }
                                if (newColor.length() <= 0) {
                                    newColor = "#FF068ecc";
                                }
                                xmlSerializer.text(newColor);
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Loads title, designer, author and version from description.xml into getThemeInfo(). Other
     * tags are ignored. A missing file leaves the theme info untouched, and a parse error keeps
     * whatever was read before it, with the error printed.
     */
    static void readThemeDescription(Project activeProject) {

        try {
            InputStream inputStream = new FileInputStream(new File(activeProject.getDataDir(), "description.xml"));
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(inputStream, "utf-8");
            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Tags are compared case-insensitively by local name, ignoring the locale
                        // attribute, so the zh_CN title, author and designer, which follow the
                        // top-level ones in files written here, overwrite them; containers such as
                        // titles do not match.
                        if (name.equalsIgnoreCase("title")) {
                            // nextText() leaves the parser on the title's END_TAG, so the next()
                            // at the bottom of the loop moves on to the following element.
                            String newTitle = xmlPullParser.nextText();
                            activeProject.getThemeInfo().setTitle(newTitle);
                        }
                        // designer and author carry the creator suffix added when the description is written
                        if (name.equalsIgnoreCase("designer")) {
                            String newDesigner = xmlPullParser.nextText();
                            // Testing > 0 rather than >= 0 means a value made of the suffix alone
                            // is kept whole. Otherwise everything from the last occurrence onward
                            // is cut, so Studio followed by the suffix gives Studio.
                            if (newDesigner.lastIndexOf(" - Created by MIUI Theme Creator") > 0) {
                                newDesigner = newDesigner.substring(0, newDesigner.lastIndexOf(" - Created by MIUI Theme Creator"));
                            }
                            activeProject.getThemeInfo().setDesigner(newDesigner);
                        }
                        if (name.equalsIgnoreCase("author")) {
                            String newAuthor = xmlPullParser.nextText();
                            // The author is trimmed the same way as the designer; both the plain
                            // and the zh_CN author pass through here.
                            if (newAuthor.lastIndexOf(" - Created by MIUI Theme Creator") > 0) {
                                newAuthor = newAuthor.substring(0, newAuthor.lastIndexOf(" - Created by MIUI Theme Creator"));
                            }
                            activeProject.getThemeInfo().setAuthor(newAuthor);
                        }
                        // The version text is stored as read, with no format check;
                        // writeThemeDescription writes it back into CDATA unchanged.
                        if (name.equalsIgnoreCase("version")) {
                            String newVersion = xmlPullParser.nextText();
                            activeProject.getThemeInfo().setVersion(newVersion);
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            inputStream.close();

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds two values files from archive templates, then stores extrasColor1, extrasColor2 and textColor1 in
     * settings.xml unchanged.
     */
    static void writeSettingsColorValues(Project activeProject, ZipResourceFile obbFile) {
        // The first values file goes under getSettingsDir(); its parent is prepared when absent
        // and any old file removed, so each call rebuilds it from the template.
        File coreFxSettingsValuesFile = new File(activeProject.getSettingsDir(), "theme_values.xml");

        if (!coreFxSettingsValuesFile.getParentFile().exists()) {
            FileUtils.clearDirectory(coreFxSettingsValuesFile.getParentFile());
        }

        if (coreFxSettingsValuesFile.exists()) {
            FileUtils.deleteRecursively(coreFxSettingsValuesFile);
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(coreFxSettingsValuesFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<MIUI_Theme_Values>");
            bufferedWriter.newLine();
            // This fixed line is written before any template line; textToWrite below starts with
            // the same text.
            bufferedWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
            bufferedWriter.newLine();

            // The template is read from obbFile. The loop keeps each line only up to its alpha
            // digits and appends </color>, so every template line must end with a #AARRGGBB value
            // and its closing tag.
            InputStream inputStream = FileUtils.openEntryStream(obbFile, "com.android.settings" + File.separator + "theme.xml");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            // If the chosen color has neither 9 nor 7 characters, textToWrite is not reassigned
            // for that line, so the previous output line is written again; for the first template
            // line that is this fixed line.
            String textToWrite = "<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>";

            String line = bufferedReader.readLine();
            while (line != null) {

                // template lines keep their alpha byte; the RGB digits are replaced by the chosen color
                if (line.substring(line.lastIndexOf('#') + 3, line.lastIndexOf('#') + 9).equalsIgnoreCase("000000")) {
                    if (activeProject.getSettingsConfig().extrasColor1.length() == 9) {
                        // Example: a template line ending #cc000000</color> with extrasColor1
                        // #FF1A2B3C. The line is cut just after #cc, the lower-cased color minus
                        // its first three characters adds 1a2b3c, and </color> closes it, giving
                        // #cc1a2b3c.
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getSettingsConfig().extrasColor1.toLowerCase().substring(3) + "</color>";
                    } else if (activeProject.getSettingsConfig().extrasColor1.length() == 7) {
                        // A seven-character #1A2B3C loses only its #, so the same template line
                        // again becomes #cc1a2b3c.
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getSettingsConfig().extrasColor1.substring(1).toLowerCase() + "</color>";
                    }
                } else {
                    // Same length rules as extrasColor1. Here the template's alpha also survives and
                    // only the six RGB digits come from extrasColor2.
                    if (activeProject.getSettingsConfig().extrasColor2.length() == 9) {
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getSettingsConfig().extrasColor2.toLowerCase().substring(3) + "</color>";
                    } else if (activeProject.getSettingsConfig().extrasColor2.length() == 7) {
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getSettingsConfig().extrasColor2.substring(1).toLowerCase() + "</color>";
                    }
                }

                bufferedWriter.write(textToWrite);
                bufferedWriter.newLine();

                line = bufferedReader.readLine();
            }
            bufferedWriter.write("</MIUI_Theme_Values>");

            bufferedReader.close();
            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The second file goes into the settings folder under getFrameworkMiuiDir() and is built
        // from the framework template.
        coreFxSettingsValuesFile = new File(new File(activeProject.getFrameworkMiuiDir(), "settings"), "theme_values.xml");

        if (!coreFxSettingsValuesFile.getParentFile().exists()) {
            FileUtils.clearDirectory(coreFxSettingsValuesFile.getParentFile());
        }

        if (coreFxSettingsValuesFile.exists()) {
            FileUtils.deleteRecursively(coreFxSettingsValuesFile);
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(coreFxSettingsValuesFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<MIUI_Theme_Values>");
            bufferedWriter.newLine();

            InputStream inputStream = FileUtils.openEntryStream(obbFile, "framework-miui-res" + File.separator + "settings" + File.separator + "theme.xml");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            bufferedWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
            bufferedWriter.newLine();

            // If textColor1 is neither 9 nor 7 characters long, textToWrite keeps this root tag
            // text for the first template line and the previous output line afterwards.
            String textToWrite = "<MIUI_Theme_Values>";

            String line = bufferedReader.readLine();
            while (line != null) {

                // This template has no color test: every line takes textColor1's RGB digits after
                // its own alpha, in lower case.
                if (activeProject.getSettingsConfig().textColor1.length() == 9) {
                    textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getSettingsConfig().textColor1.toLowerCase().substring(3) + "</color>";
                } else if (activeProject.getSettingsConfig().textColor1.length() == 7) {
                    textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getSettingsConfig().textColor1.substring(1).toLowerCase() + "</color>";
                }

                bufferedWriter.write(textToWrite);
                bufferedWriter.newLine();

                line = bufferedReader.readLine();
            }
            bufferedWriter.write("</MIUI_Theme_Values>");

            bufferedReader.close();
            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The settings rewrite has its own try and runs even if both values files failed.
        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("settings_color_1")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getSettingsConfig().extrasColor1);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("settings_color_2")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getSettingsConfig().extrasColor2);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("settings_text_color")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getSettingsConfig().textColor1);
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Records the font choice in settings.xml: builtInFont goes to built-in-font as true or false,
     * selectedFontId to selected-font in decimal, and fontName to ext-font-path as given. Only
     * settings.xml changes; this method copies no font file.
     */
    static void updateFontSettings(Project activeProject, boolean builtInFont, int selectedFontId, String fontName) {

        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("built-in-font")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(builtInFont ? "true" : "false");
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("selected-font")) {
                                xmlSerializer.startTag(null, name);
                                // String.valueOf writes the id in decimal, so 3 is stored as the
                                // text 3 and a negative id keeps its minus sign.
                                xmlSerializer.text(String.valueOf(selectedFontId));
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("ext-font-path")) {
                                xmlSerializer.startTag(null, name);
                                // The serializer escapes markup characters, so a path holding & or
                                // < is stored as entities, and later rewrites get the original
                                // string back from nextText.
                                xmlSerializer.text(fontName);
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Stores iconMaskName in icon_mask and folderMaskName in foldr_mask as given. No mask image is
     * touched; these tags only record the choice.
     */
    static void updateMaskSettings(Project activeProject, String iconMaskName, String folderMaskName) {

        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("icon_mask")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(iconMaskName);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("foldr_mask")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(folderMaskName);
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                // Everything else, including the font and color tags, passes
                                // through with the text that nextText() reads.
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Sets contacts_extra_n_color from getContactsExtraNormalColor(), contacts_extra_p_color from
     * getContactsExtraPressedColor() and selected_contacts_extra from getContactsExtraStyle().
     */
    static void updateContactsExtraColors(Project activeProject) {

        // The same read, copy and swap steps as the other rewrites: without settings.xml, or with
        // a child element inside any copied tag, the exception is swallowed and nothing changes.
        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("contacts_extra_n_color")) {
                                xmlSerializer.startTag(null, name);
                                // The contacts extra values are stored exactly as returned; this
                                // method writes no resource file, so no #ff alpha is added
                                // anywhere.
                                xmlSerializer.text(activeProject.getContactsExtraNormalColor());
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("contacts_extra_p_color")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getContactsExtraPressedColor());
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("selected_contacts_extra")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getContactsExtraStyle());
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Stores iconPack in icon_pack as given and includeInstalledOnly in include_installed_only as
     * true or false; only settings.xml changes.
     */
    static void updateIconPackSettings(Project activeProject, String iconPack, boolean includeInstalledOnly) {

        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("icon_pack")) {
                                xmlSerializer.startTag(null, name);
                                // An empty iconPack is stored as an empty element, the same as the
                                // default written by writeSettingsFile.
                                xmlSerializer.text(iconPack);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("include_installed_only")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(includeInstalledOnly ? "true" : "false");
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Stores battery, signal and wifi in settings.xml, then rebuilds the systemui values files.
     * The status bar theme_values.xml is deleted in every case, and it is written again, together
     * with a copy in a framework-miui-res folder under the systemui directory, only when at least
     * one of the project's three styles is not stock.
     */
    static void updateBatterySignalWifi(Project activeProject, String battery, String signal, String wifi) {

        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            // The three arguments are stored as given; the file step below does
                            // not use them.
                            if (name.equalsIgnoreCase("battery")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(battery);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("signal")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(signal);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("wifi")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(wifi);
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

        // Deleting first means that when every style is stock the file is simply gone, including
        // any copy that writeStatusBarValues wrote.
        File statusBarValuesFile = new File(activeProject.getSystemUiDir(), "theme_values.xml");

        if (statusBarValuesFile.exists()) {
            FileUtils.deleteRecursively(statusBarValuesFile);
        }

        // The test reads the styles from the project's getters, not from the arguments just
        // stored, and ignores case, so Stock counts as stock. One non-stock style is enough to
        // write both files.
        if (!activeProject.getBatteryStyle().equalsIgnoreCase("stock") || !activeProject.getWifiStyle().equalsIgnoreCase("stock") || !activeProject.getSignalStyle().equalsIgnoreCase("stock")) {

            try {

                FileOutputStream fileOutputStream = new FileOutputStream(statusBarValuesFile);
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

                // This declaration uses single quotes and standalone='yes'; the body otherwise
                // matches the file writeStatusBarValues writes, toggle labels included.
                bufferedWriter.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>");
                bufferedWriter.newLine();
                bufferedWriter.write("<MIUI_Theme_Values>");
                bufferedWriter.newLine();
                bufferedWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
                bufferedWriter.newLine();
                // The toggle colors get the same #ff plus substring(1) treatment as in
                // writeStatusBarValues, so they must be #RRGGBB here as well.
                bufferedWriter.write("<color name=\"toggle_lable_color_p\">" + "#ff" + activeProject.getNotificationTheme().toggleLabelOnColor.substring(1) + "</color>");
                bufferedWriter.newLine();
                bufferedWriter.write("<color name=\"toggle_lable_color_n\">" + "#ff" + activeProject.getNotificationTheme().toggleLabelOffColor.substring(1) + "</color>");
                bufferedWriter.newLine();
                bufferedWriter.write("<bool name=\"auto_modify_expanded_header_color\">false</bool>");
                bufferedWriter.newLine();
                bufferedWriter.write("</MIUI_Theme_Values>");

                bufferedWriter.close();
                fileOutputStream.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // The second file goes into a framework-miui-res folder inside getSystemUiDir();
            // FileUtils.prepareDirectory is called when that folder is absent.
            statusBarValuesFile = new File(new File(activeProject.getSystemUiDir(), "framework-miui-res"), "theme_values.xml");

            if (!statusBarValuesFile.getParentFile().exists()) {
                FileUtils.prepareDirectory(statusBarValuesFile.getParentFile());
            }

            if (statusBarValuesFile.exists()) {
                FileUtils.deleteRecursively(statusBarValuesFile);
            }

            try {

                FileOutputStream fileOutputStream = new FileOutputStream(statusBarValuesFile);
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

                bufferedWriter.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>");
                bufferedWriter.newLine();
                bufferedWriter.write("<MIUI_Theme_Values>");
                bufferedWriter.newLine();
                // This copy holds only the fixed window_translucent_status line.
                bufferedWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
                bufferedWriter.newLine();
                bufferedWriter.write("</MIUI_Theme_Values>");

                bufferedWriter.close();
                fileOutputStream.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Builds the two contacts values files from the archive templates and getContactsConfig(),
     * records the dialer colors in settings.xml, and paints three solid dialer backgrounds at
     * three densities. The values files have their own tries; the settings rewrite, the nine
     * bitmap saves and the swap share one, so settings.xml is replaced only after every bitmap was
     * written.
     */
    static void writeDialerThemeFiles(Project activeProject, ZipResourceFile obbFile) {

        // The first file goes under getContactsDir(); any earlier one is deleted, so each call
        // starts from nothing.
        File dialerValuesFile = new File(activeProject.getContactsDir(), "theme_values.xml");

        if (!dialerValuesFile.getParentFile().exists()) {
            FileUtils.clearDirectory(dialerValuesFile.getParentFile());
        }

        if (dialerValuesFile.exists()) {
            FileUtils.deleteRecursively(dialerValuesFile);
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(dialerValuesFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<MIUI_Theme_Values>");
            bufferedWriter.newLine();
            // These four list and divider colors have alpha 00 and are written the same way
            // whatever the config holds.
            bufferedWriter.write("<color name=\"dialpad_divider_color\">#00ffffff</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("<color name=\"dialer_menu_item_bg_color\">#00ffffff</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("<color name=\"list_item_bg_normal\">#00ffffff</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("<color name=\"list_divider_stroke\">#00ffffff</color>");
            bufferedWriter.newLine();

            String textToWrite = "<color name=\"list_divider_stroke\">#00ffffff</color>";

            // A "#AARRGGBB" missedCallTextColor is written as is, in lower case. A "#RRGGBB" value
            // gains an opaque "ff" alpha, so "#F00000" becomes "#fff00000". Any other length
            // leaves textToWrite at the list_divider_stroke line set above, and that line is
            // written a second time.
            if (activeProject.getContactsConfig().missedCallTextColor.length() == 9) {
                textToWrite = "<color name=\"missed_call_text\">" + activeProject.getContactsConfig().missedCallTextColor.toLowerCase() + "</color>";
            } else if (activeProject.getContactsConfig().missedCallTextColor.length() == 7) {
                textToWrite = "<color name=\"missed_call_text\">#ff" + activeProject.getContactsConfig().missedCallTextColor.substring(1).toLowerCase() + "</color>";
            }

            bufferedWriter.write(textToWrite);
            bufferedWriter.newLine();

            // customized becomes show_default_contact_detail_photo_bg as true or false, ahead of
            // the template lines.
            textToWrite = "<bool name=\"show_default_contact_detail_photo_bg\">" + (activeProject.getContactsConfig().customized ? "true" : "false") + "</bool>";

            bufferedWriter.write(textToWrite);
            bufferedWriter.newLine();

            // The contacts template comes from obbFile; each line is cut after its alpha digits
            // and closed with </color>, so anything after the value on a template line is dropped.
            InputStream inputStream = FileUtils.openEntryStream(obbFile, "com.android.contacts" + File.separator + "theme.xml");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line = bufferedReader.readLine();
            while (line != null) {

                // template lines keep their alpha byte; the RGB digits are replaced by the chosen color
                if (activeProject.getContactsConfig().otherTextColor.length() == 9) {
                    // Unlike the settings and MMS templates, every line here takes
                    // otherTextColor, whatever color the template line had.
                    textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getContactsConfig().otherTextColor.toLowerCase().substring(3) + "</color>";
                } else if (activeProject.getContactsConfig().otherTextColor.length() == 7) {
                    // The #RRGGBB case: with otherTextColor #1A2B3C and a template value
                    // #99000000, the line ends #991a2b3c</color>.
                    textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getContactsConfig().otherTextColor.substring(1).toLowerCase() + "</color>";
                }

                bufferedWriter.write(textToWrite);
                bufferedWriter.newLine();

                line = bufferedReader.readLine();
            }

            bufferedWriter.write("</MIUI_Theme_Values>");

            bufferedReader.close();
            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The second contacts file goes into the contacts folder under getFrameworkMiuiDir() and
        // uses the framework template.
        dialerValuesFile = new File(new File(activeProject.getFrameworkMiuiDir(), "contacts"), "theme_values.xml");

        if (!dialerValuesFile.getParentFile().exists()) {
            FileUtils.clearDirectory(dialerValuesFile.getParentFile());
        }

        if (dialerValuesFile.exists()) {
            FileUtils.deleteRecursively(dialerValuesFile);
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(dialerValuesFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<MIUI_Theme_Values>");
            bufferedWriter.newLine();

            InputStream inputStream = FileUtils.openEntryStream(obbFile, "framework-miui-res" + File.separator + "contacts" + File.separator + "theme.xml");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            bufferedWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
            bufferedWriter.newLine();

            // Starting textToWrite as the root tag text means an otherTextColor of unusable length
            // writes that text for the first template line.
            String textToWrite = "<MIUI_Theme_Values>";

            String line = bufferedReader.readLine();
            while (line != null) {

                // The second contacts file follows the same rule: every template line gets
                // otherTextColor's six RGB digits after the template's alpha.
                if (activeProject.getContactsConfig().otherTextColor.length() == 9) {
                    textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getContactsConfig().otherTextColor.toLowerCase().substring(3) + "</color>";
                } else if (activeProject.getContactsConfig().otherTextColor.length() == 7) {
                    textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getContactsConfig().otherTextColor.substring(1).toLowerCase() + "</color>";
                }

                bufferedWriter.write(textToWrite);
                bufferedWriter.newLine();

                line = bufferedReader.readLine();
            }

            bufferedWriter.write("</MIUI_Theme_Values>");

            bufferedReader.close();
            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }


        // The settings rewrite, the bitmaps and the swap share one try, so a missing settings.xml
        // also stops the bitmaps from being painted.
        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("dialer_title_bg")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getContactsConfig().dialerTitleBgColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("twelve_key_digits_bg")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getContactsConfig().twelveKeyDigitsBgColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("dialer_bottom_bar_bg")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getContactsConfig().dialerBottomBarBgColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("missed_call_text")) {
                                xmlSerializer.startTag(null, name);
                                // The stored color is the raw config value, not the lower-cased
                                // #ff form written into the resource file, so later reads of
                                // settings.xml give back exactly what was chosen.
                                xmlSerializer.text(activeProject.getContactsConfig().missedCallTextColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("contacts_other_text")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getContactsConfig().otherTextColor);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("show_default_contact_detail_photo_bg")) {
                                // When the tag is present it is set to true; writeSettingsFile
                                // creates no such tag, so a settings file made by it is unaffected
                                // by this branch.
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text("true");
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            // Each background is a 1080 by 195 ARGB_8888 bitmap filled entirely with one color by
            // eraseColor. Color.parseColor throws IllegalArgumentException for an unparseable
            // string, which skips the remaining saves and the swap.
            Bitmap dialerTitleBgBitmap = Bitmap.createBitmap(1080, 195, Bitmap.Config.ARGB_8888);
            // These fills read the color scheme of ThemeStorage.fileManager. The settings tags above
            // come from getContactsConfig() instead.
            dialerTitleBgBitmap.eraseColor(Color.parseColor(ThemeStorage.fileManager.getContactsConfig().dialerTitleBgColor));

            // The same bitmap is saved three times, with factors 1.0, 0.6666667 and 0.5 for the
            // xxhdpi, xhdpi and hdpi folders; 0.6666667 of the 1080 width is 720 and 0.5 is 540.
            File drawableDir = new File(new File(activeProject.getContactsDir(), "res"), "drawable-xxhdpi");
            FileUtils.saveScaledBitmap(dialerTitleBgBitmap, new File(drawableDir, "dialer_title_bg.9.png"), 1.0f,  Bitmap.CompressFormat.PNG);
            drawableDir = new File(new File(activeProject.getContactsDir(), "res"), "drawable-xhdpi");
            FileUtils.saveScaledBitmap(dialerTitleBgBitmap, new File(drawableDir, "dialer_title_bg.9.png"), 0.6666667f,  Bitmap.CompressFormat.PNG);
            drawableDir = new File(new File(activeProject.getContactsDir(), "res"), "drawable-hdpi");
            FileUtils.saveScaledBitmap(dialerTitleBgBitmap, new File(drawableDir, "dialer_title_bg.9.png"), 0.5f,  Bitmap.CompressFormat.PNG);

            // twelve_key_digits_bg gets the same size and the same three saves, filled with
            // twelveKeyDigitsBgColor.
            Bitmap twelveKeyDigitsBgBitmap = Bitmap.createBitmap(1080, 195, Bitmap.Config.ARGB_8888);
            twelveKeyDigitsBgBitmap.eraseColor(Color.parseColor(ThemeStorage.fileManager.getContactsConfig().twelveKeyDigitsBgColor));

            drawableDir = new File(new File(activeProject.getContactsDir(), "res"), "drawable-xxhdpi");
            FileUtils.saveScaledBitmap(twelveKeyDigitsBgBitmap, new File(drawableDir, "twelve_key_digits_bg.9.png"), 1.0f,  Bitmap.CompressFormat.PNG);
            drawableDir = new File(new File(activeProject.getContactsDir(), "res"), "drawable-xhdpi");
            FileUtils.saveScaledBitmap(twelveKeyDigitsBgBitmap, new File(drawableDir, "twelve_key_digits_bg.9.png"), 0.6666667f,  Bitmap.CompressFormat.PNG);
            drawableDir = new File(new File(activeProject.getContactsDir(), "res"), "drawable-hdpi");
            FileUtils.saveScaledBitmap(twelveKeyDigitsBgBitmap, new File(drawableDir, "twelve_key_digits_bg.9.png"), 0.5f,  Bitmap.CompressFormat.PNG);

            // dialer_bottom_bar_bg follows the same pattern with dialerBottomBarBgColor.
            Bitmap dialerBottomBarBgBitmap = Bitmap.createBitmap(1080, 195, Bitmap.Config.ARGB_8888);
            dialerBottomBarBgBitmap.eraseColor(Color.parseColor(ThemeStorage.fileManager.getContactsConfig().dialerBottomBarBgColor));

            drawableDir = new File(new File(activeProject.getContactsDir(), "res"), "drawable-xxhdpi");
            FileUtils.saveScaledBitmap(dialerBottomBarBgBitmap, new File(drawableDir, "dialer_bottom_bar_bg.9.png"), 1.0f,  Bitmap.CompressFormat.PNG);
            drawableDir = new File(new File(activeProject.getContactsDir(), "res"), "drawable-xhdpi");
            FileUtils.saveScaledBitmap(dialerBottomBarBgBitmap, new File(drawableDir, "dialer_bottom_bar_bg.9.png"), 0.6666667f,  Bitmap.CompressFormat.PNG);
            drawableDir = new File(new File(activeProject.getContactsDir(), "res"), "drawable-hdpi");
            FileUtils.saveScaledBitmap(dialerBottomBarBgBitmap, new File(drawableDir, "dialer_bottom_bar_bg.9.png"), 0.5f,  Bitmap.CompressFormat.PNG);

            // Only after all nine files are saved is settings.xml swapped, so a failed bitmap
            // leaves the old dialer colors in settings.xml.
            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Sets call_button_n_color from getCallButtonNormalColor(), call_button_p_color from
     * getCallButtonPressedColor() and selected_call_button from getCallButtonStyle().
     */
    static void updateCallButtonSettings(Project activeProject) {

        try {

            // As in the other rewrites, only existing tags are changed; a settings.xml without
            // call_button_n_color still lacks it afterwards.
            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("call_button_n_color")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getCallButtonNormalColor());
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("call_button_p_color")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getCallButtonPressedColor());
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("selected_call_button")) {
                                xmlSerializer.startTag(null, name);
                                // getCallButtonStyle() is stored as text; unlike
                                // writeDialerThemeFiles, this method changes no bitmap and no
                                // values file.
                                xmlSerializer.text(activeProject.getCallButtonStyle());
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }

    /**
     * Builds the MMS values file and its framework copy from the archive templates with
     * getMmsConfig()'s two text colors, then stores all five MMS colors in settings.xml. Template
     * lines whose RGB digits are ffffff take textColor1 and all others take textColor2, each
     * keeping its line's alpha.
     */
    static void writeMmsThemeFiles(Project activeProject, ZipResourceFile obbFile) {

        // The first file goes under getMmsDir(); its parent is prepared when absent and any old
        // copy deleted.
        File smsValuesFile = new File(activeProject.getMmsDir(), "theme_values.xml");

        if (!smsValuesFile.getParentFile().exists()) {
            FileUtils.clearDirectory(smsValuesFile.getParentFile());
        }

        if (smsValuesFile.exists()) {
            FileUtils.deleteRecursively(smsValuesFile);
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(smsValuesFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<MIUI_Theme_Values>");
            bufferedWriter.newLine();
            // These two fixed lines come before the template lines; the shadow color has alpha 00.
            bufferedWriter.write("<color name=\"flatshow_pageno_text_shadow_color\">#00000000</color>");
            bufferedWriter.newLine();
            bufferedWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
            bufferedWriter.newLine();

            InputStream inputStream = FileUtils.openEntryStream(obbFile, "com.android.mms" + File.separator + "theme.xml");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            // As in writeSettingsColorValues, a text color of neither 9 nor 7 characters leaves
            // textToWrite unchanged, so the previous output line, for the first template line this
            // fixed one, is written again.
            String textToWrite = "<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>";

            String line = bufferedReader.readLine();
            while (line != null) {

                // white template colors take the first text color, all others the second
                if (line.substring(line.lastIndexOf('#') + 3, line.lastIndexOf('#') + 9).equalsIgnoreCase("ffffff")) {
                    if (activeProject.getMmsConfig().textColor1.length() == 9) {
                        // The #AARRGGBB case: textColor1 #FF222222 lower-cased is #ff222222,
                        // substring(3) gives 222222, so a template value #b3ffffff becomes
                        // #b3222222.
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getMmsConfig().textColor1.toLowerCase().substring(3) + "</color>";
                    } else if (activeProject.getMmsConfig().textColor1.length() == 7) {
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getMmsConfig().textColor1.substring(1).toLowerCase() + "</color>";
                    }
                } else {
                    // Any template RGB other than ffffff, in whatever case, picks textColor2
                    // through the same two length cases.
                    if (activeProject.getMmsConfig().textColor2.length() == 9) {
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getMmsConfig().textColor2.toLowerCase().substring(3) + "</color>";
                    } else if (activeProject.getMmsConfig().textColor2.length() == 7) {
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getMmsConfig().textColor2.substring(1).toLowerCase() + "</color>";
                    }
                }

                bufferedWriter.write(textToWrite);
                bufferedWriter.newLine();

                line = bufferedReader.readLine();
            }
            bufferedWriter.write("</MIUI_Theme_Values>");

            bufferedReader.close();
            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The second file goes into the mms folder under getFrameworkMiuiDir() and applies the
        // same white test to the framework template.
        smsValuesFile = new File(new File(activeProject.getFrameworkMiuiDir(), "mms"), "theme_values.xml");

        if (!smsValuesFile.getParentFile().exists()) {
            FileUtils.clearDirectory(smsValuesFile.getParentFile());
        }

        if (smsValuesFile.exists()) {
            FileUtils.deleteRecursively(smsValuesFile);
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(smsValuesFile);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            bufferedWriter.newLine();
            bufferedWriter.write("<MIUI_Theme_Values>");
            bufferedWriter.newLine();

            InputStream inputStream = FileUtils.openEntryStream(obbFile, "framework-miui-res" + File.separator + "mms" + File.separator + "theme.xml");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            bufferedWriter.write("<integer name=\"window_translucent_status\" package=\"miui\">#00000002</integer>");
            bufferedWriter.newLine();

            // Here textToWrite starts as the root tag text, so an unusable color length on the
            // first template line writes that text again.
            String textToWrite = "<MIUI_Theme_Values>";

            String line = bufferedReader.readLine();
            while (line != null) {

                if (line.substring(line.lastIndexOf('#') + 3, line.lastIndexOf('#') + 9).equalsIgnoreCase("ffffff")) {
                    if (activeProject.getMmsConfig().textColor1.length() == 9) {
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getMmsConfig().textColor1.toLowerCase().substring(3) + "</color>";
                    } else if (activeProject.getMmsConfig().textColor1.length() == 7) {
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getMmsConfig().textColor1.substring(1).toLowerCase() + "</color>";
                    }
                } else {
                    if (activeProject.getMmsConfig().textColor2.length() == 9) {
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getMmsConfig().textColor2.toLowerCase().substring(3) + "</color>";
                    } else if (activeProject.getMmsConfig().textColor2.length() == 7) {
                        textToWrite = line.substring(0, line.lastIndexOf('#') + 3) + activeProject.getMmsConfig().textColor2.substring(1).toLowerCase() + "</color>";
                    }
                }

                bufferedWriter.write(textToWrite);
                bufferedWriter.newLine();

                line = bufferedReader.readLine();
            }
            bufferedWriter.write("</MIUI_Theme_Values>");

            bufferedReader.close();
            bufferedWriter.close();
            fileOutputStream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The settings rewrite runs in its own try even when both values files failed.
        try {

            FileInputStream fileInputStream = new FileInputStream(new File(activeProject.getRootDir(), "settings.xml"));

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            xmlPullParser.setInput(fileInputStream, "utf-8");

            File newSettingsFile = new File(activeProject.getRootDir(), "new_settings.xml");

            if (newSettingsFile.exists()) {
                FileUtils.deleteRecursively(newSettingsFile);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(newSettingsFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "mitheme");

            int event = xmlPullParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase("mitheme")) {
                            if (name.equalsIgnoreCase("mms_text_color_1")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getMmsConfig().textColor1);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("mms_text_color_2")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getMmsConfig().textColor2);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("mms_extra_1_color")) {
                                xmlSerializer.startTag(null, name);
                                // extra1Color, extra2Color and extra3Color are stored only in
                                // settings.xml; neither template above uses them.
                                xmlSerializer.text(activeProject.getMmsConfig().extra1Color);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("mms_extra_2_color")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getMmsConfig().extra2Color);
                                xmlSerializer.endTag(null, name);
                            } else if (name.equalsIgnoreCase("mms_extra_3_color")) {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(activeProject.getMmsConfig().extra3Color);
                                xmlSerializer.endTag(null, name);
                            } else {
                                xmlSerializer.startTag(null, name);
                                xmlSerializer.text(xmlPullParser.nextText());
                                xmlSerializer.endTag(null, name);
                            }
                        }
                        break;
                }
                event = xmlPullParser.next();
            }

            fileInputStream.close();

            xmlSerializer.endTag(null, "mitheme");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();

            // The three-step swap ends the method; if anything before it threw, settings.xml keeps
            // its earlier MMS colors.
            FileUtils.deleteRecursively(new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.copyFile(newSettingsFile, new File(activeProject.getRootDir(), "settings.xml"));
            FileUtils.deleteRecursively(newSettingsFile);

        } catch (Exception e) {
        }

    }
}
