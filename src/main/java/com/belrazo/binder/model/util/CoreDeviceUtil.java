package com.belrazo.binder.model.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Device helpers of the binder model.
 */
public final class CoreDeviceUtil {

    private CoreDeviceUtil() {
    }

    /**
     * Opens a video (a URL, or a local file path) in the device's player. False when the path is
     * empty or no app can play it.
     */
    public static boolean playVideo(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
