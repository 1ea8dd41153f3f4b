/*
 * Restricts a file picker to .mtz files. Directories, and anything the base picker hides, are left
 * as the base decides. In the file modes a file is shown only if its path ends in .mtz, in any
 * letter case.
 */
package com.torbera.miuithemecreator;

import androidx.annotation.NonNull;

import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

public class MtzFilePickerFragment extends FilePickerFragment {
    @Override
    protected boolean isItemVisible(final File file) {
        boolean ret = super.isItemVisible(file);
        if (ret && !isDir(file) && (MODE_FILE == mode
                || MODE_FILE_AND_DIR == mode)) {
            String extension = getExtension(file);
            if (extension == null) {
                return false;
            }
            return ".mtz".equalsIgnoreCase(extension);
        }
        return ret;
    }

    /**
     * The extension runs from the last dot in the whole path, dot included, so "/sdcard/a.b/theme"
     * gives ".b/theme" and that file is hidden.
     */
    private String getExtension(@NonNull File file) {
        String path = file.getPath();
        int i = path.lastIndexOf(".");
        if (i < 0) {
            return null;
        } else {
            return path.substring(i);
        }
    }

}
