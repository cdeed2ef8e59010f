package com.evrizo.mobile.android;

/**
 * A file shared into the app, copied to a local path. Path and name are null when the copy failed.
 */
public class SharedFile {

    private final String name;
    private final String path;

    public SharedFile(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
