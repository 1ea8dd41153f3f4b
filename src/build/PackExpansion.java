/*
 * Builds a zip whose size is exactly exactSize, using two passes over one sorted entry map. main
 * fills the map by walking expansionDir, adds the font files through addFile, and refuses a name
 * that clashes with padding.bin. write then runs once into a CountingStream with zero padding to
 * measure the zip. It runs again into the real file, with the missing byte count as padding.
 * putStored gives every entry the same STORED settings and time, and fail ends the process with
 * status 1.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the expansion data set into the app's expansion file (main.<v>.<pkg>.obb).
 *
 * Usage: java PackExpansion.java <expansionDir> <fontsSourceDir> <outFile> <exactSize>
 *
 * Every file and folder under expansionDir becomes a zip entry (folders as "x/" entries), and
 * the machine fonts named in FONTS are added as fonts/<name> plus default_font.ttf. Entries are
 * STORED (as expansion files are) and sorted by name, with a fixed time, so the output is the
 * same on every run. The app deletes a file whose size is not exactly the expected one, so a
 * STORED "padding.bin" entry of zero bytes is appended to fill the zip up to exactSize.
 */
public class PackExpansion {

    /** Fonts of Debian fonts-dejavu-core, copied as fonts/<name>. */
    static final String[] FONTS = {"DejaVuSans.ttf", "DejaVuSansMono.ttf", "DejaVuSerif.ttf"};

    /** The font copied as default_font.ttf (the font screen's "default" row). */
    static final String DEFAULT_FONT = "DejaVuSans.ttf";

    /**
     * Name of the last entry, which write always appends after the map's entries; main stops if
     * the map already holds this name.
     */
    static final String PADDING_NAME = "padding.bin";

    /**
     * Stamped on every entry through setTimeLocal, which stores it without a time-zone conversion,
     * so the entry headers depend neither on the files' own times nor on the machine's zone.
     */
    static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);

    public static void main(String[] args) throws IOException {
        // Wrong usage exits with status 2, and every later error exits with status 1 through fail.
        if (args.length != 4) {
            System.err.println("usage: java PackExpansion.java <expansionDir> <fontsSourceDir> <outFile> <exactSize>");
            System.exit(2);
        }
        Path expansionDir = Paths.get(args[0]);
        Path fontsDir = Paths.get(args[1]);
        Path outFile = Paths.get(args[2]);
        // A value that is not a number makes Long.parseLong throw NumberFormatException, which
        // ends the run with a stack trace instead of a fail message.
        long exactSize = Long.parseLong(args[3]);

        // Entry name -> source file (null for a folder entry). TreeMap keeps the names sorted.
        Map<String, Path> entries = new TreeMap<>();
        // Files.walk yields expansionDir itself first and then everything below it;
        // try-with-resources closes the stream, which holds open directory handles.
        try (Stream<Path> walk = Files.walk(expansionDir)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (p.equals(expansionDir))
                    continue;
                // Names are relative and always use forward slashes, so on Windows a\b.png becomes
                // a/b.png and the sort order is the same on every system.
                String name = expansionDir.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p))
                    entries.put(name + "/", null);
                else
                    entries.put(name, p);
            }
        }
        // The fonts/ folder entry is added even when expansionDir has no fonts folder; if it has
        // one, this put stores the same null value again.
        entries.put("fonts/", null);
        for (String font : FONTS)
            addFile(entries, "fonts/" + font, fontsDir.resolve(font));
        addFile(entries, "default_font.ttf", fontsDir.resolve(DEFAULT_FONT));
        // Only a padding.bin at the top of expansionDir clashes; one in a subfolder gets a name
        // such as sub/padding.bin and is packed normally.
        if (entries.containsKey(PADDING_NAME))
            fail(PADDING_NAME + " must not be in " + expansionDir);

        // First pass counts the bytes of the zip with an empty padding entry. A STORED entry's
        // headers do not depend on its size (no zip64 this small), so the padding data adds
        // exactly its own length.
        CountingStream counter = new CountingStream();
        write(counter, entries, 0);
        // Example: exactSize 1000000 and a measured zip of 999000 bytes give 1000 bytes of
        // padding.
        long padding = exactSize - counter.count;
        if (padding < 0)
            fail("the data set is " + counter.count + " bytes, more than " + exactSize);

        // A bare file name has no parent, so no folders are created for it.
        if (outFile.getParent() != null)
            Files.createDirectories(outFile.getParent());
        try (OutputStream out = Files.newOutputStream(outFile)) {
            write(out, entries, padding);
        }
        // Checks that the second pass grew by exactly the padding; if it did not, the wrong-sized
        // file is deleted before failing.
        long size = Files.size(outFile);
        if (size != exactSize) {
            Files.delete(outFile);
            fail("wrote " + size + " bytes instead of " + exactSize);
        }
        System.out.println("PackExpansion: " + outFile + " (" + entries.size() + " entries + "
                + padding + " bytes of padding, " + size + " bytes)");
    }

    /**
     * Adds a font that must exist as a regular file. put returns the earlier source, so a file of
     * the same name already found in expansionDir is reported instead of silently replaced.
     */
    static void addFile(Map<String, Path> entries, String name, Path source) {
        if (!Files.isRegularFile(source))
            fail("missing " + source);
        if (entries.put(name, source) != null)
            fail(name + " must not be in the expansion folder: it is added from " + source);
    }

    /**
     * Writes every map entry in sorted order, then padding.bin last. It finishes the zip but does
     * not close target, so main's try-with-resources closes the real file. Both passes must get
     * the same map, so their output differs only in the padding data.
     */
    static void write(OutputStream target, Map<String, Path> entries, long padding) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(target);
        // With STORED, ZipOutputStream needs size, compressed size and CRC before each entry
        // starts, and putStored supplies them.
        zip.setMethod(ZipOutputStream.STORED);
        byte[] buffer = new byte[65536];
        for (Map.Entry<String, Path> e : entries.entrySet()) {
            if (e.getValue() == null) {
                // A folder entry has no data, and the CRC32 of no bytes is the value of a fresh
                // CRC32.
                putStored(zip, e.getKey(), 0, new CRC32().getValue());
            } else {
                // Each file is read whole into memory, so the largest file sets how much memory
                // the run needs.
                byte[] data = Files.readAllBytes(e.getValue());
                CRC32 crc = new CRC32();
                crc.update(data);
                putStored(zip, e.getKey(), data.length, crc.getValue());
                zip.write(data);
            }
            zip.closeEntry();
        }
        // The padding is zeros; its CRC is computed the same way it is written.
        CRC32 crc = new CRC32();
        // buffer is never written to, so it still holds zeros. Example: 70000 bytes of padding
        // update the CRC with 65536 bytes and then 4464 bytes.
        for (long left = padding; left > 0; left -= buffer.length)
            crc.update(buffer, 0, (int) Math.min(left, buffer.length));
        putStored(zip, PADDING_NAME, padding, crc.getValue());
        for (long left = padding; left > 0; left -= buffer.length)
            zip.write(buffer, 0, (int) Math.min(left, buffer.length));
        zip.closeEntry();
        // finish writes the central directory without closing target, and flush pushes everything
        // through before main reads the count or closes the file.
        zip.finish();
        zip.flush();
    }

    /**
     * ZipOutputStream compares the bytes written to an entry against size and crc at closeEntry
     * and throws ZipException if they differ.
     */
    static void putStored(ZipOutputStream zip, String name, long size, long crc) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(size);
        entry.setCompressedSize(size);
        entry.setCrc(crc);
        entry.setTimeLocal(ENTRY_TIME);
        zip.putNextEntry(entry);
    }

    /**
     * System.exit does not return, so the statements after a fail call never run.
     */
    static void fail(String message) {
        System.err.println("PackExpansion: " + message);
        System.exit(1);
    }

    /** Discards what is written and counts it. */
    static class CountingStream extends OutputStream {
        /**
         * Total bytes passed in; main reads it only after write has finished and flushed.
         */
        long count;

        @Override
        public void write(int b) {
            // A single-byte write counts as one.
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            count += len;
        }
    }
}
