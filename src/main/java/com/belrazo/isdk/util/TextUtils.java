package com.belrazo.isdk.util;

/**
 * Text helpers of the SDK core layer.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
