package com.evrizo.mobile.android.rx.services.events.model;

/**
 * Reminder offsets offered for an event, in minutes before its start.
 */
public enum Reminder {
    NONE(0), FIVE(5), TEN(10), FIFTEEN(15), TWENTY(20), TWENTY_FIVE(25), THIRTY(30);

    private final int minutes;

    Reminder(int minutes) {
        this.minutes = minutes;
    }

    /**
     * The constant for an offset in minutes; any offset not listed gives NONE.
     */
    public static Reminder valueOf(int minutes) {
        for (Reminder reminder : values()) {
            if (reminder.minutes == minutes) {
                return reminder;
            }
        }
        return NONE;
    }
}
