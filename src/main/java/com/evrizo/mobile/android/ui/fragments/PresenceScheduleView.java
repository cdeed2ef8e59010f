/*
 * Shows the current day's presence events for one user as month headers with rows beneath them
 * inside a LinearLayout. attachToLayout stores the context and container and calls loadEvents,
 * which asks SyncManager for events between getTodayStart and getTodayEnd. Its listener sorts the
 * returned list by start date and passes it to renderEvents. renderEvents groups the list by month
 * through PresenceScheduler, inserts a header per month and a row per item into the future_events
 * layout, and fills each row with bindEventRow. The listener then hides the progress view and
 * shows or hides the no-events message based on the size of eventsByMonth. The context and
 * container fields are shared by every step, so attachToLayout must run before any rendering.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.presence.PresenceListener;
import presence.PresenceScheduler;
import presence.PresenceScheduler.ScheduleItem;
import app.presence.SyncManager;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.IllegalRoleIdException;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Role;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.presence.PresenceEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PresenceScheduleView {

    private Context context = null;
    private LinearLayout container;
    private ArrayList<PresenceEvent> events = new ArrayList<>(); // All events retrieved
    private Map<Integer, ArrayList<ScheduleItem>> eventsByMonth = new TreeMap<>(); // Events mapped by month
    /**
     * Joins the month key, event id and end date into each row's tag, so a row's identity is those
     * three values together.
     */
    private final String separator = ":";
    /**
     * Passed unchanged as the user argument of every fetchEvents call.
     */
    String userId = null;

    public PresenceScheduleView(String userId) {
        this.userId = userId;
    }

    /**
     * Does nothing until attachToLayout has set a context. The list must be an ArrayList at
     * runtime because of the cast below. Each month's header and its new rows are added, and rows
     * already shown are re-bound; clearEvents removes them.
     */
    private void renderEvents(List<PresenceEvent> eventReplies) {
        if (context == null) {
            return;
        }
        // Split the list of events into list of events by month
        int month = Calendar.getInstance().get(Calendar.MONTH);

        // The current month comes from Calendar.MONTH, which counts from 0 for January. The
        // returned map replaces the field, and loadEvents later reads its size to choose between
        // the event list and the no-events message.
        eventsByMonth = PresenceScheduler.getInstance().groupEventsByMonth(
            (ArrayList<PresenceEvent>) eventReplies,
            context,
            month);

        // Each TreeMap entry contains ArrayList of schedule list items per each month (integer)

        if (eventsByMonth != null && eventsByMonth.size() > 0) {
            Set<Map.Entry<Integer, ArrayList<ScheduleItem>>> entryMap = eventsByMonth.entrySet();

            for (Map.Entry<Integer, ArrayList<ScheduleItem>> scheduleByMonth : entryMap) {

                ArrayList<ScheduleItem> scheduleRows = scheduleByMonth.getValue();

                if (scheduleRows != null && scheduleRows.size() > 0) {

                    // After this sort, multi-day and ending-today items lead the month. The first
                    // item then supplies the header's today flag and month name.
                    Collections.sort(scheduleRows, new ScheduleRowComparator());

                    // Inflate headers
                    View monthTitleview = LayoutInflater.from(context).inflate(R.layout.schedule_presence_item_header, (ViewGroup) container.getParent(), false);

                    TextView monthTitleTextView = monthTitleview.findViewById(R.id.month_name_textview);

                    ScheduleItem firstItem = scheduleRows.get(0);

                    String preffix;
                    if (firstItem.today) {
                        preffix = context.getString(R.string.today).toUpperCase(Locale.getDefault()) + " - ";
                        monthTitleview.setTag("today");
                    } else {
                        preffix = "";
                    }

                    monthTitleTextView.setText(preffix + firstItem.monthName);
                    ((LinearLayout) container.findViewById(R.id.future_events)).addView(monthTitleview);

                    // Add or update a row for each schedule item of that month
                    for (ScheduleItem item : scheduleRows) {

                        String eventId = item.eventId;
                        // For month key 3, event id abc and end date value X, the tag is
                        // "3:abc:X", so one event with two different end dates yields two separate
                        // rows.
                        String rowTag = scheduleByMonth.getKey() + separator + eventId + separator + item.endDate;

                        // Reuse the row if it already exists
                        View eventRow = container.findViewWithTag(rowTag);
                        // findViewWithTag compares tags with equals across the container's
                        // subtree. A second render of the same item therefore finds and re-binds
                        // the existing row instead of inserting a copy.
                        if (eventRow == null) {
                            // Inflate rows
                            eventRow = LayoutInflater.from(context).inflate(R.layout.schedule_presence_row, (ViewGroup) container.getParent(), false);

                            eventRow.setTag(rowTag);
                            // The start date string is stored under a separate tag key, which
                            // leaves the plain tag free for the lookup key above.
                            eventRow.setTag(R.id.SchedulePreseceTag, item.dtStart);
                            // Add row to the view
                            LinearLayout futureEvents = container.findViewById(R.id.future_events);
                            futureEvents.addView(eventRow);
                        }

                        bindEventRow(context, eventRow, item);
                    }
                }
            }
        }
    }

    /**
     * Finds every field by id, so the row must come from the schedule_presence_row layout.
     * Resources are read from the context field rather than the parameter, so attachToLayout has
     * to set that field first. Each call ends by copying the row tag onto the context_menues view,
     * including when item is null.
     */
    public void bindEventRow(Context context, View row, ScheduleItem item) {
        // Get all information fields
        TextView nameTextView = row.findViewById(R.id.activity_name_textview);
        TextView activityTextView = row.findViewById(R.id.activity_value_textview);
        TextView roleTextView = row.findViewById(R.id.role_value_textview);
        TextView noteTextView = row.findViewById(R.id.note_textview);
        TextView startTimeTextView = row.findViewById(R.id.start_time_textview);
        TextView endTimeTextView = row.findViewById(R.id.end_time_textview);
        TextView allDayTextView = row.findViewById(R.id.all_day_textview);
        TextView endDateTextView = row.findViewById(R.id.end_date_textview);
        ImageView presenceIcon = row.findViewById(R.id.presence_icon);

        ImageView recurrenceImageView = row.findViewById(R.id.recurrence_imageview);
        ImageView exchangeImageView = row.findViewById(R.id.exchange_imageview);

        if (item == null) {
            row.findViewById(R.id.context_menues).setTag(row.getTag());
            return;
        }

        // Bind activity name and presence icon
        if (item.hasActivity) {
            String activityName = "";
            boolean isExportable = false;
            // A lookup that throws or returns null leaves the name empty and isExportable false,
            // so the row shows the red icon.
            try {
                UserActivity activity = UserConfigManager.getInstance().getActivity(item.activityId);
                if (activity != null) {
                    activityName = activity.getName();
                    isExportable = activity.isActive();
                }
            } catch (IllegalActivityIdException e) {
                e.printStackTrace();
            }

            // Green only for an activity that exists and reports isActive; red in every other
            // case.
            if (isExportable) {
                presenceIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_presence_green));
            } else {
                presenceIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_presence_red));
            }

            activityTextView.setText(activityName);
            activityTextView.setVisibility(View.VISIBLE);

            presenceIcon.setVisibility(View.VISIBLE);
        } else {
            presenceIcon.setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the row's layout space the same whether or not an
            // activity is shown.
            activityTextView.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(item.name)) {
            nameTextView.setText(item.name);
        } else {
            nameTextView.setText(this.context.getString(R.string.schedule_unnamed_event));
        }

        // Get role information
        if (!TextUtils.isEmpty(item.roleId)) {
            String roleName = "";
            try {
                Role role = UserConfigManager.getInstance().getRole(item.roleId);
                if (role != null) {
                    roleName = role.getName();
                }
            } catch (IllegalRoleIdException e) {
                e.printStackTrace();
            }
            roleTextView.setText(roleName);
            roleTextView.setVisibility(View.VISIBLE);
        } else {
            roleTextView.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(item.note)) {
            noteTextView.setText(item.note);
            noteTextView.setVisibility(View.VISIBLE);
        } else {
            noteTextView.setVisibility(View.INVISIBLE);
        }

        // There are three multi-day cases. Starting today shows the start time, end time and end
        // date. Ending today shows 00:00 to the end time without an end date. An event spanning
        // the whole day shows the all-day label with the end time and end date.
        if (item.multiDay) {
            if (item.startsToday) {
                startTimeTextView.setVisibility(View.VISIBLE);
                startTimeTextView.setText(item.startTime);

                endTimeTextView.setText(item.endTime);
                endDateTextView.setText(item.endDate);
                endDateTextView.setVisibility(View.VISIBLE);
            } else {
                if (item.endsToday) {
                    startTimeTextView.setText("00:00");
                    endTimeTextView.setText(item.endTime);
                    startTimeTextView.setVisibility(View.VISIBLE);
                    endTimeTextView.setVisibility(View.VISIBLE);
                    endDateTextView.setVisibility(View.GONE);
                    allDayTextView.setVisibility(View.INVISIBLE);
                } else {
                    startTimeTextView.setVisibility(View.INVISIBLE);

                    allDayTextView.setVisibility(View.VISIBLE);

                    endTimeTextView.setText(item.endTime);
                    endDateTextView.setText(item.endDate);

                    endDateTextView.setVisibility(View.VISIBLE);
                    endTimeTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A single-day all-day item hides every time field. Otherwise only the two time texts
            // are set, and their visibility is left as the layout or a previous binding had it.
            if (item.allDay) {
                allDayTextView.setVisibility(View.VISIBLE);
                endDateTextView.setVisibility(View.INVISIBLE);
                endTimeTextView.setVisibility(View.INVISIBLE);
                startTimeTextView.setVisibility(View.INVISIBLE);
            } else {
                startTimeTextView.setText(item.startTime);
                endTimeTextView.setText(item.endTime);
            }
        }

        // The exchange icon takes precedence: an exchange item never shows the recurrence icon,
        // even when it is recurring.
        if (item.exchange) {
            exchangeImageView.setVisibility(View.VISIBLE);
            recurrenceImageView.setVisibility(View.INVISIBLE);
        } else {
            exchangeImageView.setVisibility(View.INVISIBLE);
            if (item.recurring) {
                recurrenceImageView.setVisibility(View.VISIBLE);
            } else {
                recurrenceImageView.setVisibility(View.INVISIBLE);
            }
        }
        row.findViewById(R.id.context_menues).setTag(row.getTag());
    }

    /**
     * Items that are multi-day or end today compare equal to each other and sort before all
     * others; the rest are ordered by parsed dtStart. Collections.sort is stable, so the leading
     * group keeps the order it had in the input list.
     */
    public class ScheduleRowComparator implements Comparator<ScheduleItem> {
        @Override
        public int compare(ScheduleItem scheduleRow, ScheduleItem scheduleRow2) {
            if ((scheduleRow.multiDay || scheduleRow.endsToday) && (scheduleRow2.multiDay || scheduleRow2.endsToday)) {
                return 0;
            } else if (scheduleRow.multiDay || scheduleRow.endsToday) {
                return -1;
            } else if (scheduleRow2.multiDay || scheduleRow2.endsToday) {
                return 1;
            } else {
                return DateFormatter.parseDate(scheduleRow.dtStart)
                    .compareTo(DateFormatter.parseDate(scheduleRow2.dtStart));
            }

        }
    }

    /**
     * Orders raw events by their parsed start date; loadEvents applies it before the events are
     * grouped.
     */
    private class PresenceEventComparator implements Comparator<PresenceEvent> {
        @Override
        public int compare(PresenceEvent event1, PresenceEvent event2) {
            return DateFormatter.parseDate(event1.getDtStart())
                .compareTo(DateFormatter.parseDate(event2.getDtStart()));
        }
    }

    /**
     * Moves the current time to 23:59:59.999 of the same day, so 14:20 becomes 23:59:59.999 that
     * day. The result is formatted with DateFormatter and used as the upper bound of the fetch.
     */
    public String getTodayEnd() {
        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

        return DateFormatter.formatDate(c.getTime());

    }

    /**
     * Resets hour, minute and second to zero to give the lower bound of the fetch; milliseconds
     * keep their current value.
     */
    public String getTodayStart() {
        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        return DateFormatter.formatDate(c.getTime());
    }

    /**
     * renderEvents adds a header for every month on each call, so rendering repeatedly without
     * clearing stacks up headers. This removes both headers and rows from future_events, and does
     * nothing while no container is set.
     */
    public void clearEvents() {

        // remove all views from container
        if (container != null) {
            LinearLayout futureEvents = this.container.findViewById(R.id.future_events);

            if (futureEvents != null) {
                futureEvents.removeAllViews();
            }
        }
    }

    /**
     * Each call replaces the context and container and starts a new fetch.
     */
    public void attachToLayout(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;

        loadEvents();
    }

    private void loadEvents() {

        // Only onEventList and onFailure act; onSuccess and onEvent leave the view unchanged.
        SyncManager.getInstance().fetchEvents(userId, getTodayStart(), getTodayEnd(), true, new PresenceListener() {
            @Override
            public void onFailure(int errorCode, String message) {
                // On failure the spinner is hidden and the no-events message is shown, the same
                // view state as an empty result.
                container.findViewById(R.id.events_loading_progress).setVisibility(View.GONE);
                container.findViewById(R.id.no_events_for_today).setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onEvent(PresenceEvent event) {

            }

            @Override
            public void onEventList(ArrayList<PresenceEvent> result) {

                // A null or empty result becomes an empty list, so renderEvents still runs and the
                // empty state is decided from the grouped map.
                if (result != null && result.size() > 0) {
                    // Sorting reorders the result list in place before it is copied into the
                    // events field.
                    Collections.sort(result, new PresenceEventComparator());
                    events = new ArrayList<>(result);                 // All events
                } else {
                    events = new ArrayList<>();
                }
                renderEvents(events);

                // The decision counts month keys, not rows, so a month entry with an empty list
                // still counts as having events.
                if (eventsByMonth.size() > 0) {
                    container.findViewById(R.id.events_loading_progress).setVisibility(View.GONE);
                    container.findViewById(R.id.no_events_for_today).setVisibility(View.GONE);
                } else {
                    // No events for today
                    container.findViewById(R.id.events_loading_progress).setVisibility(View.GONE);
                    container.findViewById(R.id.no_events_for_today).setVisibility(View.VISIBLE);
                }
            }
        }, context);
    }
}
