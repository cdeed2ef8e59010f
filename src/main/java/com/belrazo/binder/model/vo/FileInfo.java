/*
 * Describes one file as either a content Uri or a filesystem path, plus its display name and size
 * in bytes. The two static factories are the only way to build one. Each factory sets one source
 * field, leaving the other null, then fills name and size from the content provider or the disk.
 * The setters let callers change any field afterwards.
 */
package com.belrazo.binder.model.vo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;

import java.io.File;

import fileutil.FileNameUtil;

public class FileInfo {
    /**
     * content uri
     */
    private Uri uri;
    /**
     * path
     */
    private String path;
    /**
     * file name
     */
    private String  name;
    /**
     * file size
     */
    private long size;

    /**
     * Private constructors, so an instance starts with exactly one of uri or path set and the
     * other null.
     */
    private FileInfo(Uri uri) {
        this.uri = uri;
    }

    private FileInfo(String path) {
        this.path = path;
    }

    public static FileInfo fromUri(Context context, Uri uri) {
        FileInfo ret = new FileInfo(uri);
        // With no context or uri there is nothing to query, so the result keeps the uri but has a
        // null name and size 0.
        if (context == null || uri == null) {
            return ret;
        }
        String fileName;
        long fileSize;
        // No projection is passed, so every column comes back, including
        // OpenableColumns.DISPLAY_NAME and SIZE.
        Cursor cursor = context.getContentResolver()
                .query(uri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                ret.setName(fileName);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A provider may report SIZE as null; size then stays at its default 0. Otherwise
                // the value is read as a string and parsed, so "2048" becomes 2048L.
                if (!cursor.isNull(sizeIndex)) {
                    fileSize = Long.valueOf(cursor.getString(sizeIndex));
                    ret.setSize(fileSize);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a column or parsing the
            // size throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public static FileInfo fromPath(String path) {
        FileInfo ret = new FileInfo(path);
        // A null or empty path yields an object with no name and size 0, and isValid then returns
        // false for it.
        if (TextUtils.isEmpty(path)) {
            return ret;
        }
        File file = new File(path);
        // The name comes from the path string alone, while the size comes from the file on disk
        // through FileUtilsCompat.sizeOf.
        String fileName = FileNameUtil.getFileName(path);
        ret.setName(fileName);
        ret.setSize(FileUtilsCompat.sizeOf(file));
        return ret;

    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isValid() {
        // True when either source is present. For example, fromUri(null, uri) is still valid,
        // while fromPath("") is not.
        return !TextUtils.isEmpty(path) || uri != null;
    }

    public void setName(String fileName) {
        this.name = fileName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        // Prints uri, name and size; path is not part of the output.
        final StringBuilder sb = new StringBuilder("FileInfo{");
        sb.append("uri=").append(uri);
        sb.append(", name='").append(name).append('\'');
        sb.append(", size=").append(size);
        sb.append('}');
        return sb.toString();
    }
}
