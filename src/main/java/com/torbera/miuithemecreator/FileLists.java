package com.torbera.miuithemecreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static lists shared across screens. They keep their contents for the whole process lifetime.
 */
class FileLists{
    static List<File> fileListF = new ArrayList<>();
    static List<File> fileListB = new ArrayList<>();
    static List<File> fileListC = new ArrayList<>();
    static List<File> fileListD = new ArrayList<>();
    static List<File> fileListE = new ArrayList<>();
    static File selectedFile;
}
