/*
 * Assembles an RFC 5545 recurrence rule body from an Event's structured fields, which EventUtils
 * then parses with the dmfs RecurrenceRule class. buildRule concatenates three parts in order:
 * frequency and interval, the BY parts for the recurrence type, and a COUNT or UNTIL end. Each
 * later part begins with its own semicolon, so an empty part leaves no stray separator after FREQ.
 * The caller's first-day-of-week code changes only how MONTHLY_RELATIVE expands weekday and
 * weekend groups.
 */
package app.events;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.RecurrenceRangeType;
import com.evrizo.mobile.android.rx.services.events.model.Week;
import com.evrizo.mobile.android.rx.services.events.model.WeekPosition;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RecurrenceRuleBuilder {
    private static final Integer[] THIRTY_DAY_MONTHS = {4, 6, 9, 11};
    private static final Integer[] THIRTY_ONE_DAY_MONTHS = {1, 3, 5, 7, 8, 10, 12};

    /**
     * For example, a WEEKLY event with interval 2, days MO and WE and four numbered occurrences
     * gives FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=4.
     */
    public static String buildRule(Event event, String firstDayOfWeek) {
        return buildFrequency(event) + buildByRules(event, firstDayOfWeek) + buildEndRule(event);
    }

    private static String buildFrequency(Event event) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("FREQ=");
        switch (event.getRecurringType()) {
            case WEEKLY:
                stringBuilder.append("WEEKLY");
                break;
            case DAILY:
                // A DAILY event without an interval is written as WEEKLY, and the INTERVAL part
                // below is then skipped for it.
                if (event.getInterval() != null)
                    stringBuilder.append("DAILY");
                else
                    stringBuilder.append("WEEKLY");
                break;
            case MONTHLY_ABSOLUTE:
            case MONTHLY_RELATIVE:
                stringBuilder.append("MONTHLY");
                break;
            case YEARLY_RELATIVE:
            case YEARLY_ABSOLUTE:
                stringBuilder.append("YEARLY");
                break;
            // Plain MONTHLY, plain YEARLY, NONE and any other type produce no frequency at all.
            default:
                return "";
        }
        // INTERVAL is written whenever the event carries one, including a value of 1.
        if (event.getInterval() != null) {
            appendSemiColon(stringBuilder);
            stringBuilder.append("INTERVAL=");
            stringBuilder.append(event.getInterval());
        }
        return stringBuilder.toString();
    }

    private static String buildByRules(Event event, String firstDayOfWeek) {
        StringBuilder stringBuilder = new StringBuilder();
        switch (event.getRecurringType()) {
            case WEEKLY: {
                appendSemiColon(stringBuilder);
                stringBuilder.append("BYDAY=");
                boolean isFollowedByComma = false;
                for (String weeklyWeekDay : event.getDaysOfWeek()) {
                    appendComma(isFollowedByComma, stringBuilder);
                    isFollowedByComma = true;
                    stringBuilder.append(weeklyWeekDay);
                }
                break;
            }
            case DAILY: {
                // For DAILY, each listed entry stands for a group: "WeekDay" in any case expands
                // to the WEEK_DAY list, and every other entry expands to the WEEKEND_DAY list from
                // Week.WeekName.DayType. No BYDAY is written when the list is null.
                if (event.getDaysOfWeek() != null) {
                    appendSemiColon(stringBuilder);
                    stringBuilder.append("BYDAY=");
                    boolean isFollowedByComma = false;
                    for (String dailyWeekDay : event.getDaysOfWeek()) {
                        appendComma(isFollowedByComma, stringBuilder);
                        isFollowedByComma = true;
                        if (dailyWeekDay.equalsIgnoreCase("WeekDay")) {
                            stringBuilder.append(Week.WeekName.DayType.getWeekDays(Week.WeekName.DayType.WEEK_DAY));

                        } else {
                            stringBuilder.append(Week.WeekName.DayType.getWeekDays(Week.WeekName.DayType.WEEKEND_DAY));
                        }
                    }
                }
                break;
            }
            case YEARLY_ABSOLUTE: {
                appendSemiColon(stringBuilder);
                stringBuilder.append("BYMONTH=");
                stringBuilder.append(event.getMonthOfYear());
                appendSemiColon(stringBuilder);
                stringBuilder.append("BYMONTHDAY=");
                stringBuilder.append(event.getDayOfMonth());
                break;
            }
            case MONTHLY_ABSOLUTE: {
                appendSemiColon(stringBuilder);
                stringBuilder.append("BYMONTHDAY=");
                stringBuilder.append(event.getDayOfMonth());
                break;
            }
            case YEARLY_RELATIVE: {
                appendSemiColon(stringBuilder);
                stringBuilder.append("BYSETPOS=");
                // BYSETPOS is -1 for LAST and the enum ordinal otherwise. Combined with BYDAY and
                // BYMONTH, this picks the nth matching day within that month of the year.
                stringBuilder.append(event.getWeekPosition() == WeekPosition.LAST ? -1 : event.getWeekPosition().ordinal());
                appendSemiColon(stringBuilder);
                stringBuilder.append("BYDAY=");
                boolean isFollowedByComma = false;
                for (String dayOfWeek : event.getDaysOfWeek()) {
                    appendComma(isFollowedByComma, stringBuilder);
                    isFollowedByComma = true;
                    // "Day" expands to all seven days, so BYSETPOS then counts plain days.
                    // "WeekDay" and "WeekendDay" use the DayType lists, and any other entry is
                    // copied as a day code.
                    if (dayOfWeek.equalsIgnoreCase("Day")) {
                        stringBuilder.append("SU,MO,TU,WE,TH,FR,SA");
                    } else if (dayOfWeek.equalsIgnoreCase("WeekDay")) {
                        stringBuilder.append(Week.WeekName.DayType.getWeekDays(Week.WeekName.DayType.WEEK_DAY));
                    } else if (dayOfWeek.equalsIgnoreCase("WeekendDay")) {
                        stringBuilder.append(Week.WeekName.DayType.getWeekDays(Week.WeekName.DayType.WEEKEND_DAY));
                    } else {
                        stringBuilder.append(dayOfWeek);
                    }
                }
                appendSemiColon(stringBuilder);
                stringBuilder.append("BYMONTH=");
                stringBuilder.append(event.getMonthOfYear());
                break;
            }
            case MONTHLY_RELATIVE: {
                appendSemiColon(stringBuilder);
                stringBuilder.append("BYSETPOS=");
                stringBuilder.append(event.getWeekPosition() == WeekPosition.LAST ? -1 : event.getWeekPosition().ordinal());
                appendSemiColon(stringBuilder);
                stringBuilder.append("BYDAY=");
                boolean isFollowedByComma = false;
                for (String dayOfWeek : event.getDaysOfWeek()) {
                    appendComma(isFollowedByComma, stringBuilder);
                    isFollowedByComma = true;
                    if (dayOfWeek.equalsIgnoreCase("Day")) {
                        stringBuilder.append("SU,MO,TU,WE,TH,FR,SA");
                    } else if (dayOfWeek.equalsIgnoreCase("WeekDay")) {
                        // Unlike the yearly case, the monthly weekday and weekend groups depend on
                        // firstDayOfWeek: MO in any case gives MO to FR and SA,SU, and anything
                        // else gives SU to TH and FR,SA. For example, ordinal 2 with WeekDay and
                        // MO yields BYSETPOS=2;BYDAY=MO,TU,WE,TH,FR, the second weekday of the
                        // month.
                        if (firstDayOfWeek.equalsIgnoreCase("MO")) {
                            stringBuilder.append("MO,TU,WE,TH,FR");
                        } else {
                            stringBuilder.append("SU,MO,TU,WE,TH");
                        }
                    } else if (dayOfWeek.equalsIgnoreCase("WeekendDay")) {
                        if (firstDayOfWeek.equalsIgnoreCase("MO")) {
                            stringBuilder.append("SA,SU");
                        } else {
                            stringBuilder.append("FR,SA");
                        }
                    } else {
                        stringBuilder.append(dayOfWeek);
                    }
                }
                break;
            }
            default:
                return "";
        }
        return stringBuilder.toString();
    }

    private static void appendSemiColon(StringBuilder stringBuilder) {
        stringBuilder.append(";");
    }


    /**
     * Callers pass false for the first day and true afterwards, which produces MO,WE rather than
     * ,MO,WE.
     */
    private static void appendComma(boolean isFollowedByComma, StringBuilder stringBuilder) {
        if (isFollowedByComma) {
            stringBuilder.append(",");
        }
    }

    /**
     * NONE adds nothing, so the series is unbounded. NUMBERED writes COUNT from the occurrence
     * count. END_DATE writes UNTIL from the event's end date as a yyyyMMdd'T'HHmmss timestamp
     * followed by Z.
     */
    private static String buildEndRule(Event event) {
        StringBuilder stringBuilder = new StringBuilder();
        RecurrenceRangeType recurrenceRangeType = event.getRecurrenceRangeType();

        switch (recurrenceRangeType) {
            case NONE:
                return "";
            case NUMBERED:
                appendSemiColon(stringBuilder);
                stringBuilder.append("COUNT=");
                stringBuilder.append(event.getNumberOfOccurrences());
                break;
            case END_DATE:
                appendSemiColon(stringBuilder);
                stringBuilder.append("UNTIL=");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                // The end instant is written in UTC, matching the "Z" designator.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                stringBuilder.append(simpleDateFormat.format(DateFormatter.parseDate(event.getEndDate())));
                stringBuilder.append("Z");
        }

        return stringBuilder.toString();
    }
}
