package com.belrazo.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import sd.e_2;

/**
 * Compat IOUtils Utilities
 */
public class IOUtilsCompat {

    /**
     * Always forwards to e_2, whatever the SDK level, unlike FileUtilsCompat.
     */
    public static void closeQuietly(Closeable closeable) {
        e_2.b(closeable);
    }

    public static String toString(URI uri, Charset encoding) throws IOException {
        return e_2.n(uri, encoding);
    }
}
