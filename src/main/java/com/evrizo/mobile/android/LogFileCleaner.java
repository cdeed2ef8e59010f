package com.evrizo.mobile.android;

import android.content.Context;

import java.io.File;

/**
 * Owns the cache folder of local file copies (files shared into a chat). remove deletes one copy
 * once it is used; purge deletes every copy left behind.
 */
public class LogFileCleaner {

    private static LogFileCleaner instance;

    private final File folder;

    public static synchronized LogFileCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new LogFileCleaner(context.getApplicationContext());
        }
        return instance;
    }

    private LogFileCleaner(Context context) {
        folder = new File(context.getCacheDir(), "shared");
    }

    File getFolder() {
        return folder;
    }

    public boolean remove(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * The number of files deleted.
     */
    public int purge() {
        int count = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Deletes every file in the given folder (e.g. the log folder). The number of files deleted.
     */
    public int deleteFiles(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.delete()) {
                    count++;
                }
            }
        }
        return count;
    }
}
