/*
 * Holds static, shared lists of icon, lock screen, launcher, contact and MMS files plus one
 * selected file; they last for the whole process and start out empty and null.
 */
package com.torbera.miuithemecreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FileLists{
    static List<File> iconFiles = new ArrayList<>();
    static List<File> lockscreenFiles = new ArrayList<>();
    static List<File> launcherFiles = new ArrayList<>();
    static List<File> contactFiles = new ArrayList<>();
    static List<File> mmsFiles = new ArrayList<>();
    static File selectedFile;
}
