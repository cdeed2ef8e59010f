/*
 * Describes a recurrence as a collection of day names and an optional position string, and turns
 * them into compact day codes. The nested WeekName enum ties each Calendar day constant to a
 * two-letter code and a three-letter schedule code. A static block fills two lookup maps from the
 * constants. getByDay converts full day names such as monday into codes, and DayType.getWeekDays
 * lists the codes of all weekdays or all weekend days.
 */
package com.evrizo.mobile.android.rx.services.events.model;

import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Week {
    /**
     * Full day names such as monday, upper-cased and matched against the enum constant names in
     * getByDay; there is no setter here, so they are only read.
     */
    private Collection<String> weekNames;
    /**
     * Optional; when non-null its upper-cased text must name a WeekPosition constant, whose
     * ordinal becomes the prefix in getByDay.
     */
    private String weekPos;

    public Collection<String> getWeekNames() {
        return weekNames;
    }

    public String getWeekPos() {
        return weekPos;
    }

    public enum WeekName {

        /* Week days with their day index, short name, schedule name and day type */
        SUNDAY(Calendar.SUNDAY, "SU", "SUN", WeekName.DayType.WEEKEND_DAY),
        MONDAY(Calendar.MONDAY, "MO", "MON", WeekName.DayType.WEEK_DAY),
        TUESDAY(Calendar.TUESDAY, "TU", "TUE", WeekName.DayType.WEEK_DAY),
        WEDNESDAY(Calendar.WEDNESDAY, "WE", "WED", WeekName.DayType.WEEK_DAY),
        THURSDAY(Calendar.THURSDAY, "TH", "THU", WeekName.DayType.WEEK_DAY),
        FRIDAY(Calendar.FRIDAY, "FR", "FRI", WeekName.DayType.WEEK_DAY),
        SATURDAY(Calendar.SATURDAY, "SA", "SAT", WeekName.DayType.WEEKEND_DAY);

        /**
         * Maps a Calendar day constant to its two-letter code, e.g. Calendar.MONDAY (2) to MO;
         * filled by the static block below.
         */
        private static final Map<Integer, String> indexMap = new HashMap<>();
        /**
         * Maps a two-letter code to its three-letter schedule code, e.g. MO to MON; keys are upper
         * case and lookups are case-sensitive, so mo finds nothing.
         */
        private static final Map<String, String> nameMap = new HashMap<>();

        private int dayIndex;
        private String name;
        private String scheduleName;

        private DayType dayType = DayType.WEEK_DAY;

        WeekName(int dayIndex, String name, String scheduleName, DayType dayType) {
            this.dayIndex = dayIndex;
            this.name = name;
            this.scheduleName = scheduleName;
            this.dayType = dayType;
        }

        public static Integer findDayIndexByName(String name) {
            // Linear scan over the seven entries, comparing codes while ignoring case, so mo
            // returns Calendar.MONDAY; an unknown code returns null, which callers must handle.
            for (int key : indexMap.keySet()) {
                if (indexMap.get(key).equalsIgnoreCase(name)) {
                    return key;
                }
            }
            return null;
        }

        public static String getByDay(Week week) {
            String result = "";
            String positionPrefix = "";
            String dayNames = "";
            if (week.getWeekPos() != null) {
                // valueOf throws IllegalArgumentException if the text names no WeekPosition
                // constant.
                WeekPosition weekPosition = WeekPosition.valueOf(week.getWeekPos().toUpperCase(Locale.ROOT));
                positionPrefix = "" + weekPosition.ordinal();
            }
            final StringBuilder dayNamesBuilder = new StringBuilder();
            for (String weekName : week.getWeekNames()) {
                // Uses the enum constant name, not the code: wednesday becomes WE, while passing
                // we would throw IllegalArgumentException.
                dayNamesBuilder.append(WeekName.valueOf(weekName.toUpperCase(Locale.ROOT)).getName());
                dayNamesBuilder.append(",");
            }
            dayNames = dayNamesBuilder.toString();
            // Trims the trailing comma; e.g. monday and friday give MO,FR, and an empty collection
            // gives an empty string.
            if (dayNames.endsWith(",")) {
                dayNames = dayNames.substring(0, dayNames.length() - 1);
            }
            // Prefix and codes are joined with no separator: a position with ordinal 2 and codes
            // MO,FR give 2MO,FR.
            if (positionPrefix != null) result += positionPrefix + dayNames;
            return result;
        }

        public static String findNameByDayIndex(int dayIndex) {
            return indexMap.get(dayIndex);
        }

        public static String findScheduleNameByName(String name) {
            return nameMap.get(name);
        }


        static {
            // Runs after all seven constants are built, because enum constants initialize before
            // later static fields and blocks; until it runs, both maps are empty.
            for (WeekName each : EnumSet.allOf(WeekName.class)) {
                indexMap.put(each.dayIndex, each.name);
                nameMap.put(each.name, each.scheduleName);
            }
        }

        public int getDayIndex() {
            return dayIndex;
        }

        public DayType getDayType() {
            return dayType;
        }

        public String getName() {
            return name;
        }

        public String getScheduleName() {
            return scheduleName;
        }

        public enum DayType {
            WEEK_DAY,
            WEEKEND_DAY;

            public static String getWeekDays(DayType type) {
                StringBuilder result = new StringBuilder();

                // EnumSet iterates in declaration order, so WEEK_DAY gives MO,TU,WE,TH,FR and
                // WEEKEND_DAY gives SU,SA.
                for (WeekName weekname : EnumSet.allOf(WeekName.class)) {
                    if (type.equals(weekname.getDayType())) {
                        result.append(weekname.getName());
                        result.append(",");
                    }
                }
                String finalweek = result.toString();
                if (finalweek.endsWith(",")) {
                    finalweek = finalweek.substring(0, finalweek.length() - 1);
                }
                return finalweek;
            }
        }
    }

}
