package com.evrizo.mobile.android;

import android.content.Context;

/**
 * Durations offered for a presence shortcut. The first two entries have no fixed length; the
 * others carry their length in minutes.
 */
public enum ShortcutTime {
    SHORTCUT_NO_END_TIME(0, R.string.presence_activity_never_ends),
    SHORTCUT_NEXT_WORKING_DAY(0, R.string.until_next_workday),
    SHORTCUT_15_MIN(15, R.string.shortcut_time_15_min),
    SHORTCUT_30_MIN(30, R.string.shortcut_time_30_min),
    SHORTCUT_45_MIN(45, R.string.shortcut_time_45_min),
    SHORTCUT_1_HRS(60, R.string.shortcut_time_1_hrs),
    SHORTCUT_90_MIN(90, R.string.shortcut_time_90_min),
    SHORTCUT_2_HRS(120, R.string.shortcut_time_2_hrs),
    SHORTCUT_4_HRS(240, R.string.shortcut_time_4_hrs),
    SHORTCUT_8_HRS(480, R.string.shortcut_time_8_hrs),
    SHORTCUT_24_HRS(1440, R.string.shortcut_time_24_hrs);

    private final long minutes;
    private final int nameResId;

    ShortcutTime(long minutes, int nameResId) {
        this.minutes = minutes;
        this.nameResId = nameResId;
    }

    public String getDisplayName(Context context) {
        return context.getString(nameResId);
    }

    /**
     * The fixed duration of that many minutes, or null when none matches.
     */
    public static ShortcutTime getLocalShortcutTime(long minutes) {
        for (ShortcutTime time : values()) {
            if (time.minutes > 0 && time.minutes == minutes) {
                return time;
            }
        }
        return null;
    }
}
