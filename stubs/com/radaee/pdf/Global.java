package com.radaee.pdf;

import android.content.Context;

/**
 * Stand-in for the PDF renderer's global set-up, which no package registry serves: the calls the
 * chat SDK's base activity and its PDF viewer make. Init records that the renderer was set up; it
 * activates no licence (none is given to it). The stand-in makes no temporary files to remove.
 */
public class Global {
    private static boolean initialized;

    public static boolean Init(Context context) {
        initialized = context != null;
        return initialized;
    }

    public static void RemoveTmp() {
    }
}
