package com.belrazo.binder.ui.util;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** File helpers for picked files. */
public class MXFileUtil {

    /** The total size of the files in megabytes, with two decimals; missing files count 0. */
    public static String getFileSizes(List<String> paths) {
        long total = 0;
        if (paths != null) {
            for (String path : paths) {
                if (path != null) {
                    File f = new File(path);
                    if (f.isFile()) {
                        total += f.length();
                    }
                }
            }
        }
        return String.format(Locale.US, "%.2f", total / (1024f * 1024f));
    }
}
