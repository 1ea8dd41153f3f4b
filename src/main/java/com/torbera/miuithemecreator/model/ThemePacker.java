/*
 * Turns an exported .mtz into the files MIUI's theme manager reads as an installed local theme.
 * packTheme unpacks the archive with SevenZip into a scratch folder and reads description.xml
 * through ThemeManifest. It then builds one ResourceInfo for the whole theme plus one for each
 * part whose path ResourceNames resolves, with describe filling the fields they share. Each part
 * names the theme as parent and the theme lists each part as a sub-resource, and every record is
 * written as JSON next to its copied content. isAlreadyInstalled only looks for the theme's
 * record, and one SHA-1 helper serves both content hashes and the path-based local id.
 */
package com.torbera.miuithemecreator.model;

import android.content.Context;
import android.os.Environment;

import com.torbera.SevenZip.SevenZip;
import com.torbera.miuithemecreator.ThemeStorage;
import com.torbera.miuithemecreator.fileutil.DirectoryUtils;
import com.torbera.miuithemecreator.fileutil.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs an exported .mtz as a local theme of the MIUI theme manager. The theme manager keeps
 * local resources under <external storage>/MIUI/theme/.data, one per resource code and local id:
 * the record (ResourceInfo.toJson) in meta/<code>/<localId>.mrm and the file itself in
 * content/<code>/<localId>.mrc. The theme has the code "theme" and the whole .mtz as content.
 * Each of its parts (a file such as wallpaper/default_wallpaper.jpg, or an app archive such as
 * com.android.contacts) gets a record and content of its own under the code ResourceNames gives
 * its path in the .mtz. All of them share the local id, the SHA-1 hash of the .mtz's path, so the
 * theme exported again to the same file (each export rebuilds it, so its bytes differ) finds its
 * record.
 */
public class ThemePacker {

    /**
     * Resource code of the theme itself, used as its folder name under both meta and content.
     */
    private static final String THEME_CODE = "theme";
    /**
     * Locale key for values without a locale, the same key ThemeManifest uses.
     */
    private static final String FALLBACK_LOCALE = "fallback";
    /**
     * Cover image that the preview screen writes into the theme's preview folder.
     */
    private static final String COVER_NAME = "preview_lockscreen_0.jpg";

    /**
     * Unpacks the .mtz into the "packed theme" folder under ThemeStorage.dataDir (emptied again by
     * ThemeBuilder.initAppData), reads its description.xml and writes the records and contents of
     * the theme and its parts. The theme's record is written last, so an install that fails
     * part-way is not taken as installed. Failures are thrown as RuntimeExceptions with the cause
     * attached. The record the model classes describe is the same for MIUI 9.5 and later and 9.4
     * and earlier, so neither the flag nor the context changes what is written.
     */
    public static void packTheme(Context context, File mtz, boolean miui95OrLater) {
        try {
            String localId = localIdOf(mtz);
            // One timestamp for the theme and all its parts, so every record carries the same
            // updated time.
            long now = System.currentTimeMillis();

            File packedDir = new File(ThemeStorage.dataDir, "packed theme");
            // Deleted first so files left from an earlier unpack are never taken as parts of this
            // theme.
            DirectoryUtils.deleteRecursively(packedDir);
            DirectoryUtils.ensureDirectory(packedDir);
            // Any non-zero result from SevenZip.extract counts as failure and is put into the
            // message.
            int result = new SevenZip().extract(mtz, packedDir);
            if (result != 0) {
                throw new IOException("7za could not unpack " + mtz.getAbsolutePath() + " (exit code " + result + ")");
            }

            File descriptionFile = new File(packedDir, "description.xml");
            // Nothing has been written under the theme manager's folders yet, so failing here
            // leaves no records behind.
            if (!descriptionFile.isFile()) {
                throw new IOException(mtz.getName() + " holds no description.xml");
            }
            ThemeManifest manifest = new ThemeManifest(descriptionFile);

            // Previews are listed by their path inside the .mtz, which is what "built-in" means in
            // the record. Sorted, so preview_icons_1 comes before preview_icons_2.
            List<String> previews = new ArrayList<String>();
            // listFiles gives null when there is no preview folder; the theme then gets an empty
            // preview list.
            File[] previewFiles = new File(packedDir, "preview").listFiles();
            if (previewFiles != null) {
                // File order compares the path strings, so preview_icons_10 would sort before
                // preview_icons_2.
                Arrays.sort(previewFiles);
                for (File file : previewFiles) {
                    if (file.isFile()) previews.add("preview/" + file.getName());
                }
            }

            // The theme's hash and size are those of the .mtz file itself.
            ResourceInfo theme = describe(manifest, localId, sha1(mtz), mtz.length(), now);
            theme.putBuiltInPreview(FALLBACK_LOCALE, previews);
            // The thumbnail is set only when the cover is among the previews; otherwise the record
            // has none.
            if (previews.contains("preview/" + COVER_NAME)) {
                List<String> thumbnails = new ArrayList<String>();
                thumbnails.add("preview/" + COVER_NAME);
                theme.putBuiltInThumbnail(FALLBACK_LOCALE, thumbnails);
            }
            ResourceRef themeRef = new ResourceRef(theme, THEME_CODE);

            List<String> parts = new ArrayList<String>();
            // Paths come depth-first in sorted order, e.g. com.android.contacts, icons, then
            // wallpaper/default_wallpaper.jpg.
            listParts(packedDir, "", parts);
            for (String path : parts) {
                // Files in folders are parts only when ResourceNames knows their path, since an
                // unknown path comes back unchanged and is no resource code. Top-level files (the
                // app archives) use their name, which may itself be the code, as "icons" is.
                String code = ResourceNames.resolveName(path);
                if (path.contains("/") && code.equals(path)) continue;

                File partFile = new File(packedDir, path);
                // The part's hash and size cover only its own bytes, while its id, texts and time
                // match the theme's.
                ResourceInfo part = describe(manifest, localId, sha1(partFile), partFile.length(), now);
                // A preview named preview_<type>_<n> shows the part whose code the type resolves
                // to, e.g. preview_launcher_1.jpg the com.miui.home part ("launcher") and
                // preview_lockscreen_1.jpg the lockscreen part ("lockstyle").
                List<String> partPreviews = new ArrayList<String>();
                for (String preview : previews) {
                    String name = preview.substring("preview/".length());
                    // For preview_icons_1.jpg, last is 13 and the type is name.substring(8, 13),
                    // "icons". For preview_x.jpg, last is 7, which is not above 8, so it is
                    // skipped.
                    int last = name.lastIndexOf('_');
                    if (name.startsWith("preview_") && last > "preview_".length()
                            && code.equals(ResourceNames.resolveName(name.substring("preview_".length(), last)))) {
                        partPreviews.add(preview);
                    }
                }
                // A part with no matching preview gets no preview entry at all rather than an
                // empty list.
                if (!partPreviews.isEmpty()) part.putBuiltInPreview(FALLBACK_LOCALE, partPreviews);
                part.addParentResource(themeRef);

                // Content is copied before the record, so a part whose copy fails gets no record
                // written in this run.
                FileUtils.copyFile(partFile, getContentFile(code, localId));
                writeRecord(part, code, localId);
                // Added only after the part's record is written, so the theme record lists only
                // parts that were written.
                theme.addSubResource(new ResourceRef(part, code));
            }

            // The whole .mtz is the theme's content, copied after every part.
            FileUtils.copyFile(mtz, getContentFile(THEME_CODE, localId));
            writeRecord(theme, THEME_CODE, localId);
        } catch (IOException e) {
            // Files already written stay in place; nothing is rolled back.
            throw new RuntimeException(e);
        }
    }

    /**
     * Tells whether the theme manager already holds a theme record for this .mtz, that is, one
     * written by packTheme for a file at the same path.
     */
    public static boolean isAlreadyInstalled(File mtz) {
        try {
            // Only the theme record is checked; a file at another path gives another id and reads
            // as not installed.
            return getRecordFile(THEME_CODE, localIdOf(mtz)).exists();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills what the theme and each of its parts share: the id, the manifest's version, platform
     * and localized texts, and the time of install. The manifest's maps are stored by reference.
     */
    private static ResourceInfo describe(ThemeManifest manifest, String localId, String hash, long size, long updatedTime) {
        ResourceInfo info = new ResourceInfo();
        info.setLocalId(localId);
        info.setHash(hash);
        info.setSize(size);
        info.setUpdatedTime(updatedTime);
        info.setVersion(manifest.getVersion());
        info.setPlatform(manifest.getPlatform());
        info.setTitles(manifest.getTitles());
        info.setAuthors(manifest.getAuthors());
        info.setDesigners(manifest.getDesigners());
        info.setDescriptions(manifest.getDescriptions());
        return info;
    }

    /**
     * Adds the "/"-separated path of every file under dir, except description.xml and the
     * preview folder at the top.
     */
    private static void listParts(File dir, String prefix, List<String> paths) {
        // listFiles gives null for something that is not a folder or on an I/O error, and that
        // entry is then skipped.
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            String path = prefix + file.getName();
            // Applies only at the top: a description.xml or preview folder nested in a part's
            // folder is still listed.
            if (prefix.isEmpty() && (path.equals("description.xml") || path.equals("preview"))) continue;
            if (file.isDirectory()) {
                listParts(file, path + "/", paths);
            } else {
                paths.add(path);
            }
        }
    }

    private static void writeRecord(ResourceInfo info, String code, String localId) throws IOException {
        FileUtils.writeStringToFile(info.toJson().toString(), getRecordFile(code, localId), Charset.forName("UTF-8"));
    }

    private static File getRecordFile(String code, String localId) {
        // For example meta/theme/<localId>.mrm for the theme and meta/icons/<localId>.mrm for the
        // icons part.
        return new File(new File(new File(getDataRoot(), "meta"), code), localId + ".mrm");
    }

    private static File getContentFile(String code, String localId) {
        return new File(new File(new File(getDataRoot(), "content"), code), localId + ".mrc");
    }

    /**
     * <external storage>/MIUI/theme/.data, where the theme manager keeps local resources.
     */
    private static File getDataRoot() {
        return new File(new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "MIUI"), "theme"), ".data");
    }

    /**
     * The theme's local id: SHA-1 of the .mtz's canonical path.
     */
    private static String localIdOf(File mtz) throws IOException {
        // getCanonicalPath resolves relative steps and links, so two File objects for the same
        // file give one id; it may throw IOException.
        return sha1(new ByteArrayInputStream(mtz.getCanonicalPath().getBytes("UTF-8")));
    }

    /**
     * SHA-1 of the file's bytes as lowercase hex.
     */
    private static String sha1(File file) throws IOException {
        // Opened here and closed by the stream overload, even if reading fails.
        return sha1(new FileInputStream(file));
    }

    /**
     * SHA-1 of the stream's bytes as lowercase hex; closes the stream.
     */
    private static String sha1(InputStream stream) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers deal with a single checked exception type.
            throw new IOException(e);
        }
        try {
            // Reads 8 KB at a time, so a large .mtz is hashed without being loaded whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            stream.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // b & 0xff maps a negative byte to 0..255, so 0xAB prints as "ab". SHA-1's 20 bytes
            // give 40 hex characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
