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
 * Lays scheduled presence events out by month for a view of what lies ahead from today: one item
 * per event, its flags telling how the event relates to today.
 */
public class PresenceScheduler {

    private static PresenceScheduler instance;

    /**
     * One event. eventId and dtStart (the event's dt-start) find the event again.
     */
    public static class ScheduleItem {
        public String eventId;
        public String dtStart;
        public String startTime;
        public String endTime;
        public String endDate;
        public String monthName;
        public String name;
        public String note;
        public String activityId;
        public String roleId;
        public boolean hasActivity;
        /** The event takes place today. */
        public boolean today;
        /** The event spans more than one day. */
        public boolean multiDay;
        public boolean startsToday;
        /** It ends today, having begun on an earlier day. */
        public boolean endsToday;
        /** A one-day event that fills the whole day. */
        public boolean allDay;
        public boolean exchange;
        public boolean recurring;
    }

    public static synchronized PresenceScheduler getInstance() {
        if (instance == null) {
            instance = new PresenceScheduler();
        }
        return instance;
    }

    /**
     * Items keyed by month, in month order: each event goes to the month it starts in, or to month
     * (0-based, of this year) when it started before that. Events without a start or end are
     * skipped.
     */
    public Map<Integer, ArrayList<ScheduleItem>> groupEventsByMonth(ArrayList<PresenceEvent> events, Context context, int month) {
        Map<Integer, ArrayList<ScheduleItem>> groups = new TreeMap<>();
        if (events == null) {
            return groups;
        }
        Calendar first = EventGrouper.dayOf(new Date());
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.MONTH, month);
        Calendar today = EventGrouper.dayOf(new Date());
        for (PresenceEvent event : events) {
            Date start = DateFormatter.parseDate(event.getDtStart());
            Date end = DateFormatter.parseDate(event.getDtEnd());
            if (start == null || end == null) {
                continue;
            }
            Calendar startDay = EventGrouper.dayOf(start);
            Calendar lastDay = EventGrouper.dayOf(new Date(Math.max(start.getTime(), end.getTime() - 1)));
            Calendar monthOf = startDay.before(first) ? (Calendar) first.clone() : (Calendar) startDay.clone();

            ScheduleItem item = new ScheduleItem();
            item.eventId = event.getPresenceId();
            item.dtStart = event.getDtStart();
            item.startTime = DateFormat.getTimeFormat(context).format(start);
            item.endTime = DateFormat.getTimeFormat(context).format(end);
            item.endDate = DateFormat.getDateFormat(context).format(end);
            item.monthName = DateUtils.formatDateTime(context, monthOf.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
            item.name = event.getName();
            item.note = event.getNote();
            item.activityId = event.getActivity();
            item.roleId = event.getRole();
            item.hasActivity = !TextUtils.isEmpty(event.getActivity());
            item.today = !startDay.after(today) && !lastDay.before(today);
            item.multiDay = startDay.before(lastDay);
            item.startsToday = startDay.equals(today);
            item.endsToday = item.multiDay && !item.startsToday && lastDay.equals(today);
            item.allDay = !item.multiDay && EventGrouper.isWholeDay(start, end);
            item.exchange = event.getSource() != null
                    && !"INTERNAL".equals(event.getSource().toUpperCase(Locale.ROOT));
            item.recurring = event.getRecurrence() != null;

            int key = monthOf.get(Calendar.YEAR) * 12 + monthOf.get(Calendar.MONTH);
            ArrayList<ScheduleItem> list = groups.get(key);
            if (list == null) {
                list = new ArrayList<>();
                groups.put(key, list);
            }
            list.add(item);
        }
        return groups;
    }
}
