package com.evrizo.mobile.android.rx.services.events.model;

/**
 * Day codes held in an event's daysOfWeek list. MO to SU follow the order of the weekday entries of
 * the recurrence day picker; Day stands for any day of the month.
 */
public enum DaysOfWeek {
    MO, TU, WE, TH, FR, SA, SU, Day;

    /**
     * Exact, case-sensitive match on the constant name. Null or unknown text gives Day.
     */
    public static DaysOfWeek stringToEnum(String text) {
        if (text == null) {
            return Day;
        }
        try {
            return valueOf(text);
        } catch (IllegalArgumentException e) {
            return Day;
        }
    }
}
