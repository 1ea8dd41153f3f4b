/*
 * Static helpers used by the theme screens: preparing, clearing and deleting directories; copying
 * streams and files; reading entries out of the expansion zip; saving, scaling, tinting and
 * compositing bitmaps; and small string helpers. copyFile and extractNamedEntry both write through
 * writeStreamToFile, and the writers first create a missing parent directory with
 * prepareDirectory. None of the stream helpers close the streams they are given, except where a
 * method opens the stream itself.
 */
package com.torbera.miuithemecreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Environment;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Various file-related utility functions.
 */
class FileUtils {
    /**
     * A plain file standing at the path is deleted first. The directory is created only when its
     * absolute path is shorter than 200 characters, and the result of mkdirs is not checked, so a
     * failure only shows up when a later write fails.
     */
    static void prepareDirectory(File directory) {
        if (directory.exists() && !directory.isDirectory()) {
            deleteRecursively(directory);
        }
        if (!directory.exists() && directory.getAbsolutePath().length() < 200) {
            directory.mkdirs();
        }
    }

    /**
     * Returns true when the path does not exist, the result of the final delete otherwise, and
     * false if any exception is thrown.
     */
    static boolean deleteRecursively(File fileOrDirectory) {

        try {
            if (fileOrDirectory.exists()) {
                // move the file aside under a unique name before deleting it
                File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
                if (fileOrDirectory.renameTo(to)) {
                    // After a successful rename the original path is already free, so
                    // clearDirectory can recreate it at once while the renamed copy is removed.
                    fileOrDirectory = to;
                }
                if (fileOrDirectory.exists()) {
                    if (fileOrDirectory.isDirectory()) {
                        // listFiles returns null on an I/O error. The loop then throws, and the
                        // catch below reports false.
                        File[] children = fileOrDirectory.listFiles();
                        for (File child : children) {
                            FileUtils.deleteRecursively(child);
                        }
                    }
                    return fileOrDirectory.delete();
                } else return true;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Empties the directory's contents but keeps the directory. A file at the path is replaced by
     * an empty directory, and a missing path is created under the same 200-character limit as
     * prepareDirectory. Null is ignored.
     */
    static void clearDirectory(File directory) {
        if (directory != null) {
            if (directory.exists()) {
                if (directory.isDirectory()) {
                    for (File child : directory.listFiles()) {
                        FileUtils.deleteRecursively(child);
                    }
                } else {
                    deleteRecursively(directory);
                    directory.mkdirs();
                }
            } else if (directory.getAbsolutePath().length() < 200) {
                directory.mkdirs();
            }
        }
    }

    static void copyFile(File source, File dest) throws IOException {
        // The parent is prepared first because FileOutputStream fails when the parent directory is
        // missing.
        if (!dest.getParentFile().exists()) {
            prepareDirectory(dest.getParentFile());
        }
        InputStream inputStream=null;
        try {
            inputStream = new FileInputStream(source);
            writeStreamToFile(inputStream, dest);
        } finally {
            if(inputStream!=null) inputStream.close();
        }
    }

    static InputStream openEntryStream(ZipResourceFile expansionFile, String entryName) throws IOException {
        return expansionFile.getInputStream(entryName);
    }

    /**
     * Returns null instead of throwing when the entry cannot be opened, so callers must handle
     * null. The entry is read whole and its stream closed here, so the stream handed back holds
     * nothing open.
     */
    static InputStream tryOpenEntryStream(ZipResourceFile expansionFile, String entryName) {
        try (InputStream entryStream = expansionFile.getInputStream(entryName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copyStream(entryStream, bytes);
            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Each dimension is truncated to an int and raised to 1 if it reaches 0. For example, a 3×100
     * bitmap at scale 0.25 gives 0×25, which is saved as 1×25.
     */
    static void saveScaledBitmap(Bitmap bitmap, File destFile, float scale, Bitmap.CompressFormat compressFormat) throws IOException {
        int targetWidth = (int) (bitmap.getWidth() * scale);
        int targetHeight = (int) (bitmap.getHeight() * scale);
        if(targetWidth>0&&targetHeight>0)
            saveBitmap(Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true), destFile, compressFormat);
        else
            saveBitmap(Bitmap.createScaledBitmap(bitmap, (targetWidth <= 0) ? 1 : targetWidth, (targetHeight <= 0) ? 1 : targetHeight, true), destFile, compressFormat);
    }

    private static void copyStreamBuffered(InputStream _in, OutputStream _out) throws IOException {
        // Reads in 8 KB chunks until end of stream. Neither stream is closed here.
        byte[] buf = new byte[8192];
        int c;
        while ((c = _in.read(buf)) != -1) {
            _out.write(buf, 0, c);
        }
    }

    /**
     * Cuts at the last dot anywhere in the string, so "a.b.png" gives "a.b" and "dir.v2/file"
     * gives "dir". A name with no dot is returned unchanged.
     */
    static String stripExtension(String filename) {
        String name;

        int index = filename.lastIndexOf(".");

        if (index != -1) {
            name = filename.substring(0, index);
        } else {
            name = filename;
        }
        return name;
    }

    static void saveBitmap(Bitmap bitmap, File destFile, Bitmap.CompressFormat compressFormat) throws IOException {
        if (!destFile.getParentFile().exists()) {
            prepareDirectory(destFile.getParentFile());
        }
        OutputStream outputStream=null;
        try {
            // Opened with append false, so an existing file is overwritten. It is closed even when
            // compress throws.
            outputStream = new FileOutputStream(destFile, false);
            bitmap.compress(compressFormat, 100, outputStream);
        } finally {
            if(outputStream!=null) outputStream.close();
        }
    }

    static void extractEntry(ZipResourceFile expansionFile, ZipResourceFile.ZipEntryRO entry, File destFile) throws IOException {
        if (!destFile.getParentFile().exists()) {
            prepareDirectory(destFile.getParentFile());
        }
        // Only the parent of destFile is prepared, and the entry's full zip name is used as the
        // lookup key.
        FileUtils.extractNamedEntry(expansionFile, entry.mFileName, destFile);
    }

    static void extractNamedEntry(ZipResourceFile expansionFile, String filePath, File destFile) throws IOException {
        InputStream inputStream=null;
        try{
            inputStream = expansionFile.getInputStream(filePath);
            writeStreamToFile(inputStream, destFile);
        } finally {
            if(inputStream!=null) inputStream.close();
        }
    }

    static Bitmap loadBitmap(ZipResourceFile expansionFile, ZipResourceFile.ZipEntryRO entry) {
        return loadBitmap(expansionFile, entry.mFileName);
    }

    /**
     * Returns null when the entry cannot be opened, and also when BitmapFactory cannot decode it.
     */
    static Bitmap loadBitmap(ZipResourceFile expansionFile, String fileName) {
        try (InputStream entryStream = expansionFile.getInputStream(fileName)) {
            return BitmapFactory.decodeStream(entryStream);
        } catch (IOException ignored) {
        }
        return null;
    }

    private static void writeStreamToFile(InputStream inputStream, File destFile) throws IOException {
        OutputStream outputStream=null;
        try {
            if (!destFile.getParentFile().exists()) {
                prepareDirectory(destFile.getParentFile());
            }
            // Truncates any existing file. The input stream is left open for the caller to close.
            outputStream= new FileOutputStream(destFile, false);
            copyStreamBuffered(inputStream, outputStream);
        } finally {
            if(outputStream!=null) outputStream.close();
        }
    }

    /**
     * A trailing separator is kept with the last part. "a/b/c/" gives "c/" because the search
     * restarts before the final slash, and "a/b.png" gives "b.png".
     */
    static String stripPath(String filePath) {
        int index = filePath.lastIndexOf(File.separator);
        if (filePath.length() - 1 == index) {
            index = filePath.lastIndexOf(File.separator, index - 1);
        }
        if (index != -1) {
            filePath = filePath.substring(index + 1);
        }
        return filePath;
    }

    /**
     * Prints the trace into memory so it can travel as a Message's obj.
     */
    static String stackTraceToString(Exception e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        ps.close();
        return baos.toString();
    }

    /**
     * Typeface.createFromFile needs a file, so the stream is written to a fixed temp file under
     * external storage, loaded, and then deleted. Returns null if the directory cannot be made or
     * writing fails. The caller's stream is not closed.
     */
    static Typeface loadTypeface(InputStream inputStream){
        String EMUIEditorPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.EMUIEditor/Temp";
        File dir = new File(EMUIEditorPath);
        if (!dir.exists()) {
            if(!dir.mkdirs())
                return null;
        }
        String tempOutputPath = EMUIEditorPath + "/tmp.raw";

        try {
            // available() may be 0 while bytes remain, so the buffer has a floor of 1024 bytes.
            int size = inputStream.available();
            byte[] buffer= new byte[Math.max(size, 1024)];
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempOutputPath));
            int length;
            try {
                while ((length = inputStream.read(buffer)) > 0) {
                    bos.write(buffer, 0, length);
                }
            } finally {
                bos.close();
            }
            Typeface tf=Typeface.createFromFile(tempOutputPath);
            File file=new File(tempOutputPath);
            file.delete();
            return tf;


        } catch(IOException e){
            new File(tempOutputPath).delete();
            return null;
        }
    }
    /**
     * Copies in 1 KB chunks until read returns -1, and leaves both streams open.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer=new byte[1024];
        int size;
        while ((size=inputStream.read(buffer))!=-1){
            outputStream.write(buffer,0,size);
        }
    }

    static Bitmap tintDarkPixels(Bitmap bitmap, int color){
        // An immutable bitmap is copied first, so the caller's bitmap changes in place only when
        // it was already mutable.
        if(!bitmap.isMutable()) bitmap=bitmap.copy(bitmap.getConfig(),true);
        int[] allpixels = new int[bitmap.getHeight() * bitmap.getWidth()];

        bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < allpixels.length; i++) {
            // A pixel is dark when red, green and blue are each below 16. For example, 0xFF0A0A0A
            // is replaced but 0xFF100000 is not.
            if ((allpixels[i] & 0x00ff0000) >> 16 < 0x10 && (allpixels[i] & 0x0000ff00) >> 8 < 0x10 && (allpixels[i] & 0x000000ff) < 16) {
                // Keeps the pixel's alpha and takes RGB from color. For example, pixel 0x800A0A0A
                // with color 0xFFFF0000 becomes 0x80FF0000.
                allpixels[i] = (allpixels[i] & (0xff << 24)) + (color & 0x00ffffff);
            }
        }
        bitmap.setPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }
    /**
     * Scales to scaledWidth×scaledHeight and draws the result centered on a new transparent bitmap
     * of bitmapWidth×bitmapHeight. Integer division rounds the offset down, so 61 pixels on a
     * 100-pixel canvas start at 19, and a scaled size larger than the canvas is cropped. A null
     * input gives null.
     */
    static Bitmap scaleAndCenter(Bitmap originalBitmap, int bitmapWidth, int bitmapHeight, int scaledWidth, int scaledHeight) {
        if(originalBitmap!=null) {
            Bitmap scaledBitmap=Bitmap.createScaledBitmap(originalBitmap,scaledWidth,scaledHeight,true);
            Bitmap resultBitmap=Bitmap.createBitmap(bitmapWidth,bitmapHeight,originalBitmap.getConfig());
            Canvas combineCanvas=new Canvas(resultBitmap);
            combineCanvas.drawBitmap(scaledBitmap,(bitmapWidth-scaledWidth)/2,(bitmapHeight-scaledHeight)/2,null);
            return resultBitmap;
        } else return null;
    }
    static String currentTimestamp() {
        // Formats in the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * The output has bmp1's size and config. bmp2 is centered on it, so a 40×60 bmp2 on a 100×100
     * bmp1 is drawn at (30, 20), and any part of bmp2 outside bmp1 is cut off.
     */
    public static Bitmap overlayCentered(Bitmap bmp1, Bitmap bmp2) {
        int bmp1Width=bmp1.getWidth();
        int bmp1Height=bmp1.getHeight();
        int bmp2Width=bmp2.getWidth();
        int bmp2Height=bmp2.getHeight();
        double bmp1X = bmp1Width * 0.5;
        double bmp2X = bmp2Width * 0.5;
        double bmp1Y = bmp1Height * 0.5;
        double bmp2Y = bmp2Height * 0.5;
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1Width, bmp1Height, bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, (float) (bmp1X - bmp2X), (float) (bmp1Y - bmp2Y), null);
        return bmOverlay;
    }
}
