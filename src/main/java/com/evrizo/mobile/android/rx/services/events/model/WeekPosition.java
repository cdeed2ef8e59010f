package com.evrizo.mobile.android.rx.services.events.model;

import java.util.Locale;

/**
 * Week of the month of a relative monthly or yearly recurrence. The ordinal is the BYSETPOS value
 * (LAST is written as -1) and indexes R.array.week_position from FIRST on, so the order is fixed.
 */
public enum WeekPosition {
    NONE, FIRST, SECOND, THIRD, FOURTH, LAST;

    /**
     * Null, empty or unknown text gives NONE, the value an event without a week position holds.
     * The match ignores case.
     */
    public static WeekPosition stringToEnum(String text) {
        if (text == null) {
            return NONE;
        }
        try {
            return valueOf(text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
