package com.radaee.pdf;

import android.content.Context;

/**
 * Stand-in for the Radaee PDF library's global set-up, which no package registry serves. Only the
 * call the chat SDK's base activity makes; it records that the renderer was initialised.
 */
public class Global {
    private static boolean initialized;

    public static boolean Init(Context context) {
        initialized = context != null;
        return initialized;
    }
}
