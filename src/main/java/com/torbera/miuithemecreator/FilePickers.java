/*
 * FilePickerActivity calls getFragment to get the fragment it shows. Each nested subclass here
 * swaps in its own filtering fragment and passes every other option on unchanged.
 */
package com.torbera.miuithemecreator;

import android.os.Environment;

import androidx.annotation.Nullable;

import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;

/**
 * Holds the app's file picker activities, each showing one of the filtering picker fragments.
 */
public class FilePickers {

    /**
     * Picker that lists only .ttf files (TtfFilePickerFragment), opened by FontFragment for a
     * custom font. It needs its own manifest entry with a theme whose parent is NNF_BaseTheme.
     */
    public static class fontFilePickerActivity extends FilePickerActivity {

        /**
         * Forwards mode, allowMultiple, allowCreateDir, allowExistingFile and singleClick
         * untouched; only the fragment class and the default start path are chosen here.
         */
        @Override
        protected AbstractFilePickerFragment<File> getFragment(
                @Nullable final String startPath, final int mode, final boolean allowMultiple,
                final boolean allowCreateDir, final boolean allowExistingFile,
                final boolean singleClick) {
            // Typed as the library base class so its setArgs takes the options below.
            AbstractFilePickerFragment<File> fragment = new TtfFilePickerFragment();
            // Without a start path the picker opens at the external storage root.
            fragment.setArgs(startPath != null ? startPath : Environment.getExternalStorageDirectory().getPath(),
                    mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
            return fragment;
        }
    }
}
