/*
 * Keeps a fixed two-way table between short names and resource paths, filled once in a static
 * initializer. The paths cover ringtone, boot, font and wallpaper files plus element entries.
 * Lookups go from path to name through resolveName, which falls back to the input when a path is
 * unknown.
 */
package com.torbera.miuithemecreator.model;

import java.util.HashMap;
import java.util.Map;

public class ResourceNames {

    /**
     * Path-to-name table that resolveName reads; keys must match exactly, since no case folding or
     * path normalisation is done.
     */
    private static Map<String, String> pathToName = new HashMap<>();
    /**
     * Reverse of pathToName, holding the same fifteen pairs the other way round.
     */
    private static Map<String, String> nameToPath = new HashMap<>();

    static {
        // ringtones
        pathToName.put("ringtones/ringtone.mp3", "ringtone");
        pathToName.put("ringtones/notification.mp3", "notification");
        pathToName.put("ringtones/alarm.mp3", "alarm");

        // boots
        pathToName.put("boots/bootanimation.zip", "bootanimation");
        pathToName.put("boots/bootaudio.mp3", "bootaudio");

        // fonts
        pathToName.put("fonts/Roboto-Regular.ttf", "fonts");
        pathToName.put("fonts/DroidSansFallback.ttf", "fonts_fallback");

        // wallpaper
        pathToName.put("wallpaper/default_lock_wallpaper.jpg", "lockscreen");
        pathToName.put("wallpaper/default_wallpaper.jpg", "wallpaper");

        // elements
        pathToName.put("com.android.contacts", "contact");
        pathToName.put("framework-res", "framework");
        pathToName.put("com.miui.home", "launcher");
        // "lockscreen" is also the name given to the lock wallpaper, so resolveName on
        // "wallpaper/default_lock_wallpaper.jpg" gives "lockscreen", and resolving that result
        // again gives "lockstyle".
        pathToName.put("lockscreen", "lockstyle");
        pathToName.put("com.android.mms", "mms");
        pathToName.put("com.android.systemui", "statusbar");



        // ringtones
        nameToPath.put("ringtone", "ringtones/ringtone.mp3");
        nameToPath.put("notification", "ringtones/notification.mp3");
        nameToPath.put("alarm", "ringtones/alarm.mp3");

        // boots
        nameToPath.put("bootanimation", "boots/bootanimation.zip");
        nameToPath.put("bootaudio", "boots/bootaudio.mp3");

        // fonts
        nameToPath.put("fonts", "fonts/Roboto-Regular.ttf");
        nameToPath.put("fonts_fallback", "fonts/DroidSansFallback.ttf");

        // wallpaper
        nameToPath.put("lockscreen", "wallpaper/default_lock_wallpaper.jpg");
        nameToPath.put("wallpaper", "wallpaper/default_wallpaper.jpg");

        // elements
        nameToPath.put("contact", "com.android.contacts");
        nameToPath.put("framework", "framework-res");
        nameToPath.put("launcher", "com.miui.home");
        nameToPath.put("lockstyle", "lockscreen");
        nameToPath.put("mms", "com.android.mms");
        nameToPath.put("statusbar", "com.android.systemui");
    }


    /**
     * Translates Paths to names, e.g. "ringtones/ringtone.mp3" -> "ringtone"
     *
     * @param path The path to translate.
     * @return Returns the resolved name, or the input, if it was unresolvable
     */
    public static String resolveName(String path) {
        // HashMap.get returns null both for a path that is not in the table and for a null
        // argument, so both cases take the fallback below.
        String name = pathToName.get(path);

        if (name != null) {
            return name;
        } else {
            // Unknown paths come back unchanged, e.g. "icons/x.png" stays "icons/x.png", so the
            // result is null only when the input was null.
            return path;
        }
    }

}
