package com.evrizo.mobile.android.rx.services.events.model;

import java.util.Locale;

/**
 * How an event repeats. The constant name is the JSON value.
 */
public enum RecurringType {
    NONE, DAILY, WEEKLY, MONTHLY, MONTHLY_ABSOLUTE, MONTHLY_RELATIVE, YEARLY, YEARLY_ABSOLUTE, YEARLY_RELATIVE;

    /**
     * Null or unknown text gives NONE, so an event without a type counts as non-recurring. The
     * match ignores case.
     */
    public static RecurringType stringToEnum(String text) {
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
