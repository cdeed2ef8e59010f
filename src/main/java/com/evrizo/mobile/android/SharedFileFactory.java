/*
 * Copies the content behind a shared URI into a local file so later code can work from a path.
 * create first finds a display name, then streams the bytes into LogFileCleaner's folder. The
 * returned SharedFile has both fields null when no name is found, and a name with a null path when
 * the copy fails.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.Logger2;

/**
 * Copies the content behind a shared URI into LogFileCleaner's folder, under its display name, so
 * it can be uploaded from a file path. LogFileCleaner removes the copy afterwards.
 */
public class SharedFileFactory {

    public static SharedFile create(Uri uri, Context context) {
        String name = displayName(uri, context);
        if (name == null) {
            return new SharedFile(null, null);
        }
        File dir = LogFileCleaner.getInstance(context).getFolder();
        dir.mkdirs();
        // Only the last segment of the name is kept, so a name like a/b.pdf is written as b.pdf,
        // and an earlier copy with the same name is overwritten.
        File file = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return new SharedFile(name, null);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            Logger2.info("SharedFileFactory", "copy failed: " + e.getMessage());
            // A partial copy is deleted so no truncated file stays in the folder.
            file.delete();
            return new SharedFile(name, null);
        }
        return new SharedFile(name, file.getAbsolutePath());
    }

    private static String displayName(Uri uri, Context context) {
        // For file URIs the last path segment serves as the name. Other URIs query the provider's
        // display name and fall back to the last segment when no row comes back or access is
        // refused; a null segment ends as an empty SharedFile.
        if ("file".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (SecurityException e) {
            Logger2.info("SharedFileFactory", "no access: " + e.getMessage());
        }
        return uri.getLastPathSegment();
    }
}
