package presence;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.presence.PresenceEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lays scheduled presence events out on the days of one month. An event that spans several days
 * gets an entry on each of its days within the month: on its first day it shows its start, on its
 * last day it runs from 00:00, and on the days between it lasts the whole day.
 */
public class EventGrouper {

    private static EventGrouper instance;

    /**
     * One event on one day. presenceId and startDate (the event's dt-start) find the event again;
     * viewTag is set by the list that shows it.
     */
    public static class GroupedEvent {
        public String presenceId;
        public String startDate;
        public String endDate;
        public String startTime;
        public String endTime;
        public String label;
        public String viewTag;
        public String name;
        public String note;
        public String activityId;
        public String roleId;
        public boolean hasActivity;
        public boolean isToday;
        /** The event spans more than one day. */
        public boolean spansDays;
        /** Of a spanning event: this is its first day. */
        public boolean isFirstDay;
        /** Of a spanning event: this is its last day; it began on an earlier one. */
        public boolean isLastDay;
        /** A one-day event that fills the whole day. */
        public boolean allDay;
        public boolean external;
        public boolean recurring;
    }

    public static synchronized EventGrouper getInstance() {
        if (instance == null) {
            instance = new EventGrouper();
        }
        return instance;
    }

    /**
     * Entries keyed by day of month (in day order) for the days of month (0-based) that the
     * events, loaded for that month, cover. Events without a start or end are skipped.
     */
    public Map<Integer, ArrayList<GroupedEvent>> groupEvents(ArrayList<PresenceEvent> events, Context context, int month) {
        Map<Integer, ArrayList<GroupedEvent>> groups = new TreeMap<>();
        if (events == null) {
            return groups;
        }
        for (PresenceEvent event : events) {
            Date start = DateFormatter.parseDate(event.getDtStart());
            Date end = DateFormatter.parseDate(event.getDtEnd());
            if (start == null || end == null) {
                continue;
            }
            Calendar day = dayOf(start);
            Calendar lastDay = dayOf(new Date(Math.max(start.getTime(), end.getTime() - 1)));
            boolean spanning = day.before(lastDay);
            while (!day.after(lastDay)) {
                if (day.get(Calendar.MONTH) == month) {
                    GroupedEvent entry = entry(event, start, end, context);
                    entry.label = DateUtils.formatDateTime(context, day.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
                    entry.isToday = DateUtils.isToday(day.getTimeInMillis());
                    entry.spansDays = spanning;
                    entry.isFirstDay = spanning && day.equals(dayOf(start));
                    entry.isLastDay = spanning && day.equals(lastDay);
                    entry.allDay = !spanning && isWholeDay(start, end);
                    int key = day.get(Calendar.DAY_OF_MONTH);
                    ArrayList<GroupedEvent> list = groups.get(key);
                    if (list == null) {
                        list = new ArrayList<>();
                        groups.put(key, list);
                    }
                    list.add(entry);
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return groups;
    }

    private static GroupedEvent entry(PresenceEvent event, Date start, Date end, Context context) {
        GroupedEvent entry = new GroupedEvent();
        entry.presenceId = event.getPresenceId();
        entry.startDate = event.getDtStart();
        entry.startTime = DateFormat.getTimeFormat(context).format(start);
        entry.endTime = DateFormat.getTimeFormat(context).format(end);
        entry.endDate = DateFormat.getDateFormat(context).format(end);
        entry.name = event.getName();
        entry.note = event.getNote();
        entry.activityId = event.getActivity();
        entry.roleId = event.getRole();
        entry.hasActivity = !TextUtils.isEmpty(event.getActivity());
        entry.external = event.getSource() != null
                && !"INTERNAL".equals(event.getSource().toUpperCase(Locale.ROOT));
        entry.recurring = event.getRecurrence() != null;
        return entry;
    }

    /**
     * Midnight of the date's day in the device zone.
     */
    static Calendar dayOf(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * Starts at midnight and lasts at least until 23:59 of that day.
     */
    static boolean isWholeDay(Date start, Date end) {
        Calendar startDay = dayOf(start);
        return startDay.getTimeInMillis() == start.getTime()
                && end.getTime() - start.getTime() >= DateUtils.DAY_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS;
    }
}
