package com.torbera.miuithemecreator.fileutil;

import java.io.File;

public class DirectoryUtils {

    /**
     * Ensures the existence of the given directory.
     *
     * @param dir The directory.
     */
    public static void ensureDirectory(File dir) {
        if (dir.exists() && !dir.isDirectory()) {
            // Might be a file, just delete it
            deleteRecursively(dir);
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Deletes a file or directory recursively
     *
     * @param file The file or directory
     */
    public static boolean deleteRecursively(File file) {
        try {
            if (file.exists()) {
                // Appends the current milliseconds to the path, e.g. /x/dir becomes /x/dir plus
                // that count, so the original path is gone right after a successful rename.
                File renamingFile = new File(file.getAbsolutePath() + System.currentTimeMillis());

                // If the rename fails, deletion carries on under the original path.
                if (file.renameTo(renamingFile)) {
                    file = renamingFile;
                }

                if (file.exists()) {
                    if (file.isDirectory()) {
                        File children[] = file.listFiles();
                        for (File child : children) {
                            deleteRecursively(child);
                        }
                    }

                    // Children go first because delete() fails on a non-empty directory. Failures
                    // of children are not reported.
                    return file.delete();
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
