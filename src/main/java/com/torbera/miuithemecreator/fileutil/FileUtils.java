package com.torbera.miuithemecreator.fileutil;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class FileUtils {

    /**
     * Copies a stream into another, without closing any of the streams.
     * Please make sure to close the streams involved.
     *
     * @param input Input stream
     * @param output Output stream
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Each read fills at most 8192 bytes, and only the first len of them are valid, so exactly
        // that many are written.
        byte[] buffer = new byte[8192];
        int len;

        // read returns -1 only at end of stream. Partial reads are copied as they arrive.
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
    }

    /**
     * Writes the given {@link InputStream} to a file. Closes the
     * {@link OutputStream} automatically, but not the {@link InputStream}!
     *
     * @param inputStream The {@link InputStream}
     * @param file The file
     * @throws IOException
     */
    public static void writeStreamToFile(InputStream inputStream, File file) throws IOException {
        OutputStream outputStream = null;
        try {
            // The file must have a parent directory, since a bare name makes getParentFile()
            // return null.
            if (!file.getParentFile().exists()) {
                DirectoryUtils.ensureDirectory(file.getParentFile());
            }
            // false truncates an existing file rather than appending to it.
            outputStream = new FileOutputStream(file, false);
            copyStream(inputStream, outputStream);
        } finally {
            // outputStream stays null if directory setup or opening fails, so only an opened
            // stream is closed.
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Writes the given text to a file. Closes the
     * {@link OutputStream} automatically.
     *
     * @param text The text.
     * @param file The file
     * @throws IOException
     */
    public static void writeStringToFile(String text, File file, Charset charset) throws IOException {
        InputStream inputStream = null;

        try {
            // The whole text is encoded into memory with the given charset before anything is
            // written.
            inputStream = new ByteArrayInputStream(text.getBytes(charset));
            writeStreamToFile(inputStream, file);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Copies a file to the given target file.
     *
     * @param original The original file
     * @param destination The target file
     * @throws IOException
     */
    public static void copyFile(File original, File destination) throws IOException {
        InputStream inputStream = null;

        try {
            // A missing original throws here, before the destination is created or truncated.
            inputStream = new FileInputStream(original);
            writeStreamToFile(inputStream, destination);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Reads data from a stream into a string. Please make sure to close the
     * stream passed as a parameter and to take care of character set
     * encodings.
     *
     * @param stream The stream.
     * @return The read data.
     * @throws IOException
     */
    public static String readStream(InputStream stream, Charset charset) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // Collect all bytes first so multi-byte characters are not split between reads
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        while ((len = stream.read(buffer)) != -1) {
            data.write(buffer, 0, len);
        }

        return new String(data.toByteArray(), charset);
    }

    /**
     * Reads data from a file into a string. Takes care of character set
     * encodings.
     *
     * @param file The file.
     * @return The read data.
     * @throws IOException
     */
    public static String readFileToString(File file, Charset charset) throws IOException {
        InputStream stream = null;
        // If reading throws, the exception propagates, so a null is never returned from a failed
        // read.
        String data = null;

        try {
            stream = new FileInputStream(file);
            data = readStream(stream, charset);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return data;
    }

    /**
     * Copies a file from assets.
     *
     * @param assets A reference to the {@link AssetManager}.
     * @param assetName The name of the asset to copy.
     * @param file The path and file name of the copy target.
     * @throws IOException
     */
    public static void copyAsset(AssetManager assets, String assetName, File file) throws IOException {
        InputStream origin = null;

        try {
            // The asset name is relative to the assets root.
            origin = assets.open(assetName);
            writeStreamToFile(origin, file);
        } finally {
            if (origin != null) {
                origin.close();
            }
        }
    }

}
