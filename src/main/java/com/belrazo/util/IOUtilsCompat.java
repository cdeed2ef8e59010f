package com.belrazo.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Compat IOUtils Utilities
 */
public class IOUtilsCompat {

    /**
     * Always forwards to IOUtils, whatever the SDK level, unlike FileUtilsCompat.
     */
    public static void closeQuietly(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    public static String toString(URI uri, Charset encoding) throws IOException {
        return IOUtils.toString(uri, encoding);
    }
}
