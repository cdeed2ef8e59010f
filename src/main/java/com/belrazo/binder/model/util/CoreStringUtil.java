package com.belrazo.binder.model.util;

import util.StringUtils;

/**
 * Name helpers of the binder model.
 */
public final class CoreStringUtil {

    private CoreStringUtil() {
    }

    /**
     * "first last", or "lastfirst" when the last name starts with a Chinese character; with both
     * parts empty, name, and with that empty too, email ("" when all are empty or null).
     */
    public static String getFullName(String firstName, String lastName, String email, String name) {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        if (StringUtils.isEmpty(first) && StringUtils.isEmpty(last)) {
            if (StringUtils.isNotEmpty(name)) {
                return name;
            }
            return email == null ? "" : email;
        }
        if (StringUtils.isNotEmpty(last) && isChinese(last.charAt(0))) {
            return last + first;
        }
        return (first + " " + last).trim();
    }

    /**
     * True for the CJK unified ideographs U+4E00 to U+9FA5.
     */
    public static boolean isChinese(char c) {
        return c >= '\u4e00' && c <= '\u9fa5';
    }
}
