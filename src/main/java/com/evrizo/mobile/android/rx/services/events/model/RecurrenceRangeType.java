package com.evrizo.mobile.android.rx.services.events.model;

/**
 * How a recurrence ends: never, after a number of occurrences, or at an end date. The constant
 * name is the JSON value.
 */
public enum RecurrenceRangeType {
    NONE, NUMBERED, END_DATE;

    /**
     * Null or unknown text gives NONE. The match ignores case.
     */
    public static RecurrenceRangeType stringToEnum(String text) {
        if (text == null) {
            return NONE;
        }
        try {
            return valueOf(text.toUpperCase());
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
