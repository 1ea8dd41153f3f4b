package com.android.vending.expansion.zipfile;

/*
 * Stand-in for the store's expansion zip library: read-only access to the entries of one or more
 * zip files (a patch file's entries replace the main file's), over java.util.zip.
 */

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    /**
     * One entry: a file, or (from getEntriesAt) a folder whose name ends in "/".
     */
    public static final class ZipEntryRO {
        /** Full path inside the zip, e.g. "fonts/a.ttf" or "status_bar/wifi/style1/". */
        public final String mFileName;
        final ZipFile mZipFile;
        final ZipEntry mZipEntry;

        ZipEntryRO(String fileName, ZipFile zipFile, ZipEntry zipEntry) {
            mFileName = fileName;
            mZipFile = zipFile;
            mZipEntry = zipEntry;
        }
    }

    /** Files by path, sorted so every listing comes in the same order. */
    private final Map<String, ZipEntryRO> mFiles = new TreeMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    /**
     * Adds the files of another zip; an entry with the same path replaces the earlier one.
     */
    void addPatchFile(String zipFileName) throws IOException {
        ZipFile zipFile = new ZipFile(zipFileName);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                mFiles.put(entry.getName(), new ZipEntryRO(entry.getName(), zipFile, entry));
            }
        }
    }

    /**
     * Opens the file at assetPath; throws FileNotFoundException when there is none.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntryRO entry = mFiles.get(assetPath);
        if (entry == null) {
            // The library's getInputStream returns null for a missing path; this stub throws
            // instead.
            throw new FileNotFoundException(assetPath);
        }
        return entry.mZipFile.getInputStream(entry.mZipEntry);
    }

    /**
     * The direct children of folder (given with or without a trailing "/"): its files, and its
     * sub-folders as entries whose name ends in "/", in sorted order.
     */
    public List<ZipEntryRO> getEntriesAt(String folder) {
        String prefix = folderPrefix(folder);
        Map<String, ZipEntryRO> children = new TreeMap<>();
        for (ZipEntryRO file : mFiles.values()) {
            if (!file.mFileName.startsWith(prefix)) continue;
            int slash = file.mFileName.indexOf('/', prefix.length());
            if (slash < 0) {
                children.put(file.mFileName, file);
            } else {
                String subFolder = file.mFileName.substring(0, slash + 1);
                if (!children.containsKey(subFolder)) {
                    // The library's getEntriesAt lists only files and returns an array; this stub
                    // also adds a made-up entry for each sub-folder, with no zip behind it.
                    children.put(subFolder, new ZipEntryRO(subFolder, null, null));
                }
            }
        }
        return new ArrayList<>(children.values());
    }

    /**
     * Every file anywhere below folder (given with or without a trailing "/"), no folder
     * entries, in sorted order.
     */
    public List<ZipEntryRO> getAllEntriesAt(String folder) {
        String prefix = folderPrefix(folder);
        List<ZipEntryRO> files = new ArrayList<>();
        for (ZipEntryRO file : mFiles.values()) {
            if (file.mFileName.startsWith(prefix)) {
                files.add(file);
            }
        }
        return files;
    }

    private static String folderPrefix(String folder) {
        if (folder.isEmpty() || folder.endsWith("/")) return folder;
        return folder + "/";
    }
}
