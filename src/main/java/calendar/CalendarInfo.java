package calendar;

import android.content.Context;

import java.util.TimeZone;

/**
 * The calendar an event is edited in: a display name and the time zone id its dates are read and
 * written in.
 */
public class CalendarInfo {

    public final String name;
    public final String timeZoneId;

    public CalendarInfo(String name, String timeZoneId) {
        this.name = name;
        this.timeZoneId = timeZoneId;
    }

    /**
     * The zone's short name in the device's language, e.g. "GMT+01:00".
     */
    public String getLabel(Context context) {
        return TimeZone.getTimeZone(timeZoneId).getDisplayName(false, TimeZone.SHORT,
                context.getResources().getConfiguration().getLocales().get(0));
    }
}
