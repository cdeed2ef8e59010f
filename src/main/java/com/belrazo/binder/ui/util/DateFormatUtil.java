package com.belrazo.binder.ui.util;

import android.text.format.DateUtils;

import com.belrazo.binder.ui.app.ApplicationDelegate;

/** Date and time texts for the SDK screens. */
public class DateFormatUtil {

    /** Date and time of a millisecond timestamp, in the user's format. */
    public static String formatTime(long timeMillis) {
        return DateUtils.formatDateTime(ApplicationDelegate.getContext(), timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }
}
