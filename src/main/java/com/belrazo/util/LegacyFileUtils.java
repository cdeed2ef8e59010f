/*
 * Copies, moves, deletes, reads, writes and measures files using java.io streams and File calls.
 * copyInputStreamToFile, writeByteArrayToFile and the null-data branch of write open their output
 * through openOutputStream, which creates missing parent directories and rejects a destination
 * that is a directory. Deletion recurses: deleteDirectory empties a directory through
 * cleanDirectory, which sends each entry to forceDelete, which calls deleteDirectory again for
 * subdirectories. Failures surface as IOException naming the paths, except in deleteQuietly, which
 * reports only a boolean, and sizeOf, which throws IllegalArgumentException.
 */
package com.belrazo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file operations of FileUtilsCompat for releases before API 26, on java.io alone.
 */
final class LegacyFileUtils {
    private static final long ONE_KB = 1024;
    private static final long ONE_MB = ONE_KB * ONE_KB;
    private static final long ONE_GB = ONE_KB * ONE_MB;

    private LegacyFileUtils() {
    }

    /**
     * Whole units, rounded down: 1536 gives "1 KB", 1023 gives "1023 bytes".
     */
    static String byteCountToDisplaySize(long size) {
        // Integer division picks the largest unit that fits at least once: 1073741823 is just
        // under ONE_GB, so it gives "1023 MB". A zero or negative size fails every test and falls
        // through, so -2048 gives "-2048 bytes".
        if (size / ONE_GB > 0) {
            return size / ONE_GB + " GB";
        } else if (size / ONE_MB > 0) {
            return size / ONE_MB + " MB";
        } else if (size / ONE_KB > 0) {
            return size / ONE_KB + " KB";
        }
        return size + " bytes";
    }

    static void copyFile(File srcFile, File destFile) throws IOException {
        copyFile(srcFile, destFile, true);
    }

    static void copyFile(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        if (!srcFile.isFile()) {
            throw new FileNotFoundException("Source '" + srcFile + "' is not a file");
        }
        // Canonical paths resolve ".", ".." and links, so two spellings of one file are caught;
        // without this check, opening the destination would truncate the source before it is read.
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
        }
        try (InputStream in = new FileInputStream(srcFile)) {
            copyInputStreamToFile(in, destFile);
        }
        // A length mismatch after both streams are closed means the copy was cut short; the
        // partial destination is left in place when this throws.
        if (destFile.length() != srcFile.length()) {
            throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
        }
        // Set only after the content is written, because writing updates the destination's
        // modification time.
        if (preserveFileDate) {
            destFile.setLastModified(srcFile.lastModified());
        }
    }

    static void copyFileToDirectory(File srcFile, File destDir) throws IOException {
        // A missing destDir is accepted; openOutputStream creates it when the file is written.
        if (destDir.exists() && !destDir.isDirectory()) {
            throw new IOException("Destination '" + destDir + "' is not a directory");
        }
        copyFile(srcFile, new File(destDir, srcFile.getName()), true);
    }

    /**
     * Creates the parent directories as needed, then closes the source.
     */
    static void copyInputStreamToFile(InputStream source, File destination) throws IOException {
        // Both streams close in reverse order even when a read or write throws; the destination is
        // truncated, not appended to.
        try (InputStream in = source; OutputStream out = openOutputStream(destination, false)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    static void deleteDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            return;
        }
        cleanDirectory(directory);
        // Reached only after cleanDirectory succeeded, because File.delete fails on a directory
        // that still has entries.
        if (!directory.delete()) {
            throw new IOException("Unable to delete directory " + directory);
        }
    }

    private static void cleanDirectory(File directory) throws IOException {
        File[] files = directory.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read; in the loop
        // below, the first entry that fails to delete aborts the remaining ones.
        if (files == null) {
            throw new IOException("Failed to list contents of " + directory);
        }
        for (File file : files) {
            forceDelete(file);
        }
    }

    static boolean deleteQuietly(File file) {
        if (file == null) {
            return false;
        }
        // Cleaning errors are swallowed, so a directory left partly emptied makes the delete below
        // return false.
        try {
            if (file.isDirectory()) {
                cleanDirectory(file);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return file.delete();
    }

    static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else {
            // Existence is read before deleting so that a false from delete can be told apart: a
            // missing file gives FileNotFoundException, a present one IOException.
            boolean present = file.exists();
            if (!file.delete()) {
                if (!present) {
                    throw new FileNotFoundException("File does not exist: " + file);
                }
                throw new IOException("Unable to delete file: " + file);
            }
        }
    }

    /**
     * Renames, or copies and deletes the source when renaming fails; the destination must not exist.
     */
    static void moveFile(File srcFile, File destFile) throws IOException {
        if (!srcFile.exists()) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
        if (destFile.exists()) {
            throw new IOException("Destination '" + destFile + "' already exists");
        }
        // renameTo can fail, for example across file systems; the fallback copy also keeps the
        // source's modification time.
        if (!srcFile.renameTo(destFile)) {
            copyFile(srcFile, destFile);
            if (!srcFile.delete()) {
                // The copy is removed so the file does not stay in both places when the error is
                // thrown.
                deleteQuietly(destFile);
                throw new IOException("Failed to delete original file '" + srcFile + "' after copy to '" + destFile + "'");
            }
        }
    }

    static String readFileToString(File file, String encoding) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // A null encoding decodes with the platform default charset; an unknown charset name
            // throws UnsupportedEncodingException. The whole file is held in memory first.
            return encoding == null ? out.toString() : out.toString(encoding);
        }
    }

    /**
     * A file's length, or the total of a directory's files.
     */
    static long sizeOf(File file) {
        if (!file.exists()) {
            throw new IllegalArgumentException(file + " does not exist");
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // Only regular files add to the total: a directory holding a 100-byte file and a
        // subdirectory with a 50-byte file gives 150. A directory whose listing fails counts as 0.
        if (files != null) {
            for (File f : files) {
                size += sizeOf(f);
            }
        }
        return size;
    }

    static void write(File file, CharSequence data, String encoding) throws IOException {
        write(file, data, encoding, false);
    }

    static void write(File file, CharSequence data, String encoding, boolean append) throws IOException {
        String text = data == null ? null : data.toString();
        if (text != null) {
            writeByteArrayToFile(file, encoding == null ? text.getBytes() : text.getBytes(encoding), append);
        } else {
            // Null data still creates the file, leaving it empty, or with append true leaves
            // existing content as it is.
            openOutputStream(file, append).close();
        }
    }

    static void writeByteArrayToFile(File file, byte[] data, boolean append) throws IOException {
        try (OutputStream out = openOutputStream(file, append)) {
            out.write(data);
        }
    }

    private static OutputStream openOutputStream(File file, boolean append) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
        } else {
            File parent = file.getParentFile();
            // mkdirs also returns false when the directory already exists, so isDirectory
            // separates that case from a real failure; a bare file name has a null parent and
            // needs no directory.
            if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Directory '" + parent + "' could not be created");
            }
        }
        return new FileOutputStream(file, append);
    }
}
