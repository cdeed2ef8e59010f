package com.radaee.util;

/**
 * Stand-in for the PDF renderer's plugin callback (the renderer is served nowhere), which tells a
 * hosting plugin when the reader shows and closes. No plugin hosts the reader here, so nobody is
 * told.
 */
public class RadaeePluginCallback {
    private static final RadaeePluginCallback INSTANCE = new RadaeePluginCallback();

    public static RadaeePluginCallback getInstance() {
        return INSTANCE;
    }

    public void willShowReader() {
    }

    public void didShowReader() {
    }

    public void willCloseReader() {
    }

    public void didCloseReader() {
    }
}
