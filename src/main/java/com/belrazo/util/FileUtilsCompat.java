/*
 * Offers a fixed set of static file operations, copying, moving, deleting, sizing, reading and
 * writing, that callers use in place of calling a file library directly. Every method has the same
 * shape: it reads the running SDK level and forwards its arguments to Apache Commons IO FileUtils
 * or to LegacyFileUtils, keeping no state between calls. Callers therefore get whichever delegate
 * matches the device, and the handling of missing files, existing destinations and encodings comes
 * from that delegate.
 */
package com.belrazo.util;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Compat File Utilities
 */
public class FileUtilsCompat {

    /**
     * Each method picks its delegate on every call from SDK_INT: API 26 (O) and later go to FileUtils,
     * earlier releases go to LegacyFileUtils. Both branches get the same arguments, and results
     * and exceptions pass through unchanged.
     */
    public static String byteCountToDisplaySize(long size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.byteCountToDisplaySize(size);
        } else {
            return LegacyFileUtils.byteCountToDisplaySize(size);
        }
    }

    /**
     * The two-argument overload is forwarded to the delegate's own two-argument form rather than
     * to the three-argument one, so each delegate applies its own default for preserving the file
     * date.
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyFile(srcFile, destFile);
        } else {
            LegacyFileUtils.copyFile(srcFile, destFile);
        }
    }

    public static void copyFile(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyFile(srcFile, destFile, preserveFileDate);
        } else {
            LegacyFileUtils.copyFile(srcFile, destFile, preserveFileDate);
        }
    }

    /**
     * Copies into destDir under the source's own name; the target path is worked out by the chosen
     * delegate, not here.
     */
    public static void copyFileToDirectory(File srcFile, File destDir) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyFileToDirectory(srcFile, destDir);
        } else {
            LegacyFileUtils.copyFileToDirectory(srcFile, destDir);
        }
    }

    /**
     * This wrapper neither opens nor closes source; what happens to the stream afterwards is up to
     * the delegate.
     */
    public static void copyInputStreamToFile(InputStream source, File destination) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyInputStreamToFile(source, destination);
        } else {
            LegacyFileUtils.copyInputStreamToFile(source, destination);
        }
    }

    public static void deleteDirectory(File directory) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.deleteDirectory(directory);
        } else {
            LegacyFileUtils.deleteDirectory(directory);
        }
    }

    /**
     * Returns the delegate's boolean unchanged, so false from either branch means the deletion did
     * not succeed.
     */
    public static boolean deleteQuietly(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.deleteQuietly(file);
        } else {
            return LegacyFileUtils.deleteQuietly(file);
        }
    }

    public static void forceDelete(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.forceDelete(file);
        } else {
            LegacyFileUtils.forceDelete(file);
        }
    }

    public static void moveFile(File srcFile, File destFile) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.moveFile(srcFile, destFile);
        } else {
            LegacyFileUtils.moveFile(srcFile, destFile);
        }
    }

    /**
     * encoding is passed as a String name, so an unsupported name is reported by whichever
     * delegate runs.
     */
    public static String readFileToString(File file, String encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.readFileToString(file, encoding);
        } else {
            return LegacyFileUtils.readFileToString(file, encoding);
        }
    }

    public static long sizeOf(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.sizeOf(file);
        } else {
            return LegacyFileUtils.sizeOf(file);
        }
    }

    /**
     * Overwrites the file; the four-argument overload below lets callers append instead.
     */
    public static void write(File file, CharSequence data, String encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.write(file, data, encoding);
        } else {
            LegacyFileUtils.write(file, data, encoding);
        }
    }

    public static void write(File file, CharSequence data, String encoding, boolean append) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.write(file, data, encoding, append);
        } else {
            LegacyFileUtils.write(file, data, encoding, append);
        }
    }

    /**
     * append is forwarded as given, so true adds data after the existing content and false
     * replaces it.
     */
    public static void writeByteArrayToFile(File file, byte[] data, boolean append) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.writeByteArrayToFile(file, data, append);
        } else {
            LegacyFileUtils.writeByteArrayToFile(file, data, append);
        }
    }
}
