/*
 * Shows a month-by-month list of scheduled presence entries for the user, or for a contact when a
 * contact id is passed in the arguments, and lets callers with write rights add, edit and delete
 * them. Month changes and refreshes go through loadMonth, which either reuses a cached list
 * younger than 60 seconds or asks SyncManager for the month. LoadEventsListener stores the result
 * and calls populateList, which fills a new ScheduleAdapter. A ScheduledPresenceFragment dialog
 * returns add, update and delete results to onActivityResult. The arrows, options menu and load
 * callbacks share selectedMonth, selectedYear, monthOffset and loaded.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrizo.mobile.android.ContactsManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.IllegalRoleIdException;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Role;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.presence.PresenceEvent;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import presence.EventGrouper;
import app.presence.PresenceListener;
import app.presence.SyncManager;

import logging.Logger2;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class SchedulePresenceFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener  {

    /**
     * Bundle keys read in onCreateView. A present contact id switches the screen to that contact's
     * schedule and turns write access off, unless FUTURE_PRESENCE_RIGHTS_KEY grants it.
     */
    public static String CONTACT_ID_KEY = "contactId";
    public static String FUTURE_PRESENCE_RIGHTS_KEY = "futurePresenceRights";
    /**
     * These keys are passed on to the editor dialog as booleans. onCreateView reads the incoming
     * values under the same keys as parcelable access rights.
     */
    public static String ACTIVITY_RIGHTS_KEY = "activityRights";
    public static String ROLE_RIGHTS_KEY = "roleRights";
    public static String NOTE_RIGHTS_KEY = "noteRights";

    /**
     * Extras of the result Intent that the editor dialog returns. onActivityResult reads the event
     * under PRESENCE_EVENT_KEY for add and update, and the id and start date for delete.
     */
    public static String PRESENCE_ID_KEY = "PresenceId";
    public static String START_DATE_KEY = "StartDate";
    public static String PRESENCE_EVENT_KEY = "presenceEvent";
    /**
     * Put into the add dialog's arguments so that it opens on the month currently shown.
     */
    public static String SELECTED_MONTH_KEY = "selectedMonth";
    public static String SELECTED_YEAR_KEY = "selectedYear";

    /**
     * Request code given to setTargetFragment for the editor dialog. onActivityResult ignores
     * results that carry any other code.
     */
    final int requestCode = 1000;
    /**
     * Joins the parts of a row's view tag. The click and context-menu handlers split on it and
     * take the second part as the presence id.
     */
    private final String separator = ":";

    /**
     * Replaced by whatever EventGrouper returns on each populateList call. Its iteration order is
     * therefore that of the returned map, not necessarily this TreeMap.
     */
    private Map<Integer, ArrayList<EventGrouper.GroupedEvent>> groupedEvents = new TreeMap<>();
    /**
     * -1 means not chosen yet. getSelectedMonth, getSelectedYear and loadMonth replace it with the
     * current month or year on first use.
     */
    private int selectedMonth = -1;
    private int selectedYear = -1;
    /**
     * Events of the selected month, as last loaded or read from the cache. deleteEvent edits this
     * list in place before the server call finishes.
     */
    private ArrayList<PresenceEvent> events = new ArrayList<>();
    /**
     * False between loadEvents and any LoadEventsListener callback. While it is false, updateMenu
     * keeps the current-month item disabled.
     */
    private boolean loaded = true;
    /**
     * Months moved forward from the starting month, kept between 0 and 12 by the arrow listeners.
     * It decides which arrow is disabled.
     */
    private int monthOffset = 0;
    /**
     * Null means the user's own schedule. Otherwise every SyncManager call uses the contact
     * variants and the 60-second cache is skipped.
     */
    private String contactId = null;
    /**
     * Write rights default to true for the own schedule. futurePresenceWrite gates row clicks,
     * context menus and the add menu item.
     */
    private boolean futurePresenceWrite = true;
    private boolean activityWrite = true;
    private boolean roleWrite = true;
    private boolean noteWrite = true;
    private SwipeRefreshLayout swipeRefresh;
    private View monthsSelector;
    private RecyclerView recyclerView = null;
    private ScheduledPresenceFragment scheduledFragment;
    /**
     * Set once a sync warning is shown, so later list rebuilds do not show it again. onDestroy
     * removes the alert and resets the flag.
     */
    private boolean alertShown = false;
    /**
     * Kept so that loadMonth and onCreateView can update the menu outside onPrepareOptionsMenu.
     * Null until the menu is created.
     */
    private Menu optionsMenu;

    /**
     * The class name serves as the alert id, which lets onDestroy and hideWarning remove the same
     * alert later.
     */
    private void showWarningOnce(String text) {
        if (!alertShown) {
            EvrizoAlertsManager.getInstance().showWarningAlert(SchedulePresenceFragment.class.getName(), text, true);
            alertShown = true;
        }
    }

    /**
     * Chooses between the own and the contact endpoint. AddEventListener reloads the month on
     * success and shows a toast on failure.
     */
    private void addEvent(PresenceEvent presenceEvent) {
        if (contactId == null) {
            SyncManager.getInstance().createEvent(presenceEvent, new AddEventListener(presenceEvent));
        } else {
            SyncManager.getInstance().createContactEvent(presenceEvent, contactId,  new AddEventListener(presenceEvent));
        }
    }

    /**
     * Stores the selection and writes the month name from the default locale's month names (index
     * 0 to 11), followed by the year, into the selector. It then loads the month through the cache
     * path.
     */
    private void showMonth(int month, int year) {

        this.setSelection(month, year);
        String monthText = DateFormatSymbols.getInstance().getMonths()[month] + " " + year;
        ((TextView) monthsSelector.findViewById(R.id.month_name_textview)).setText(monthText);
        loadMonth(false);
    }

    /**
     * Asks SyncManager to refresh only when an event was involved and the fragment is still
     * attached, because requestRefresh needs the activity.
     */
    private void refreshCalendar(PresenceEvent presenceEvent) {
        if (this.getActivity() == null) {
            return;
        }
        if (presenceEvent != null) {
            SyncManager.getInstance().requestRefresh(this.getActivity());
        }
    }

    /**
     * Removes the entry locally before the server call, so the list updates at once.
     * DeleteEventListener then reloads the month on success or shows a toast on failure.
     */
    private void deleteEvent(String presenceId, String startDate) {
        if (this.getActivity()!= null) {
            ((MainFragmentActivity)this.getActivity()).setProgressVisible(true);
        }
        PresenceEvent internalEvent = null;
        // Every entry with this id is removed, not just the first. Decrementing i after a removal
        // re-checks the index that the next entry shifted into. Example: ids A, A, B with id A
        // leaves only B.
        for (int i=0; i<events.size(); i++) {
            if (events.get(i).getPresenceId().equals(presenceId)) {
                internalEvent = events.get(i);
                events.remove(i);
                i--;
            }
        }

        // internalEvent stays null when no local entry matched, and refreshCalendar then skips the
        // calendar refresh.
        refreshCalendar(internalEvent);
        clearGroups();
        populateList(events);

        if (contactId == null) {
            SyncManager.getInstance().deleteEvent(presenceId, startDate, new DeleteEventListener());
        } else {
            SyncManager.getInstance().deleteContactEvent(contactId, presenceId, startDate, new DeleteEventListener());
        }
    }

    /**
     * Same own-versus-contact split as addEvent. UpdateEventListener reloads and refreshes the
     * calendar once the server accepts the change.
     */
    private void updateEvent(PresenceEvent presenceEvent) {
        if (contactId == null) {
            SyncManager.getInstance().updateEvent(presenceEvent.getPresenceId(), presenceEvent, new UpdateEventListener(presenceEvent));
        } else {
            SyncManager.getInstance().updateContactEvent(contactId, presenceEvent.getPresenceId(), presenceEvent, new UpdateEventListener(presenceEvent));
        }
    }


    /**
     * The cache key is the month index followed by the year digits, passed through
     * DateFormatter.getCacheKey. For month 3 the raw key is "3" followed by the year.
     */
    private void loadEvents(boolean clearBeforeLoad) {
        String key = "" + selectedMonth + selectedYear;
        key = DateFormatter.getCacheKey(key);

        // The arrows are disabled and loaded is cleared until a LoadEventsListener callback sets
        // them back, so no second month change starts mid-load.
        this.setArrowsEnabled(false);
        loaded = false;
        if (contactId == null) {
            // Requests the whole month, from its first instant to its last millisecond. Only the
            // own-schedule call receives the cache key.
            SyncManager.getInstance().loadEvents(this.monthStartDate(selectedMonth, selectedYear),
                    this.monthEndDate(selectedMonth, selectedYear),
                    true, key, new LoadEventsListener(clearBeforeLoad),this.getActivity());
        } else {
            // Contact loads always pass true for clearing, whatever the argument is.
            SyncManager.getInstance().loadContactEvents(contactId,
                    this.monthStartDate(selectedMonth, selectedYear),
                    this.monthEndDate(selectedMonth, selectedYear), true, new LoadEventsListener(true), this.getActivity());
        }
    }

    /**
     * Internal entries are matched by id alone, because confirmDelete passes an empty start date
     * for them. Other sources must also match dtStart, which tells apart occurrences that share
     * one id. Returns null for an empty list or when nothing matches.
     */
    private PresenceEvent findEvent(String presenceId, String startDate) {

        if (events == null || events.size() <= 0) {
            return null;
        }

        for (PresenceEvent event : events) {
            if (presenceId.equals(event.getPresenceId())) {
                // The source is upper-cased before the comparison, so any casing of the internal
                // marker counts.
                if (event.getSource().toUpperCase(Locale.getDefault()).equals("INTERNAL")) {
                    return event;
                } else {
                    if (event.getDtStart().equals(startDate)) {
                        return event;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Called from onCreateView. The getters default an unset selection to today's month and year,
     * so the first view opens on the current month, while a recreated view keeps the earlier
     * selection.
     */
    private void setupMonthNavigation() {
        int month = getSelectedMonth();
        int year = getSelectedYear();

        this.setSelection(month, year);
        String monthText = DateFormatSymbols.getInstance().getMonths()[month] + " " + year;
        ((TextView) monthsSelector.findViewById(R.id.month_name_textview)).setText(monthText);

        // Offset 0 is the lower limit of navigation, so the back arrow starts disabled and dimmed
        // to half opacity.
        if (monthOffset == 0) {
            monthsSelector.findViewById(R.id.left_arrow_image).setEnabled(false);
            monthsSelector.findViewById(R.id.left_arrow_image).setAlpha(.5f);
        }

        monthsSelector.findViewById(R.id.left_arrow_image).setOnClickListener(previousMonthListener);
        monthsSelector.findViewById(R.id.right_arrow_image).setOnClickListener(nextMonthListener);
    }

    /**
     * When forceSync is false and the schedule is the user's own, events come from the SyncManager
     * cache if the cache is at most 60 seconds old and not empty. Otherwise the list is emptied
     * and the month is fetched. The menu is updated at the end either way.
     */
    private void loadMonth(boolean forceSync) {

        // Fills an unset selection here too, since onResume can call this before any navigation
        // has happened.
        if (selectedMonth == -1) {
            selectedMonth = getSelectedMonth();
        }
        if (selectedYear == -1) {
            selectedYear = getSelectedYear();
        }

        // Stays true when there is no usable key, a contact is shown, a sync is forced, the
        // activity is gone or the cache has no timestamp.
        boolean reload = true;

        String key = "" + selectedMonth + selectedYear;
        key = DateFormatter.getCacheKey(key);
        if (!TextUtils.isEmpty(key) && contactId == null && !forceSync) {
            if (events != null) {
                // If the activity is gone, this cleared list is what remains until the reload
                // below replaces it.
                events.clear();
            }
            if (this.getActivity()!= null) {
                events = (ArrayList<PresenceEvent>) SyncManager.getInstance().getCachedEvents(this.getActivity(), key);
                Date timestamp = SyncManager.getInstance().getCacheTimestamp(this.getActivity(), key);
                if (timestamp != null) {
                    Date now = Calendar.getInstance().getTime();
                    long diffInMillies = now.getTime() - timestamp.getTime();
                    long timeElapsed = TimeUnit.MILLISECONDS.toSeconds(diffInMillies);
                    long cacheTtlSeconds = 60;
                    // Worked example: a cache stamped 45 seconds ago with 4 events is used as it
                    // is. At 61 seconds, or with 0 events, the month is fetched again. Elapsed
                    // time is truncated to whole seconds.
                    if (timeElapsed > cacheTtlSeconds || events == null || events.size() <= 0) {
                        reload = true;
                    } else {
                        reload = false;
                    }
                }
            }
        }
        if (reload) {
            // A fresh empty list stands as the current data until LoadEventsListener replaces it.
            events = new ArrayList<>();
            loadEvents(true);
            if (this.getActivity()!= null) {
                ((MainFragmentActivity)this.getActivity()).setProgressVisible(true);
            }
        } else {
            events.size();
            // Cached lists are sorted by start here before grouping, as LoadEventsListener does
            // for fetched lists.
            events.sort(new EventDateComparator());
            clearGroups();
            populateList(events);
        }
        updateMenu(optionsMenu);
    }

    /**
     * Lazily sets the field to the current month (0 to 11) and keeps it, so later calls return the
     * stored selection.
     */
    public int getSelectedMonth() {

        if (selectedMonth == -1) {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date(System.currentTimeMillis()));
            selectedMonth = now.get(Calendar.MONTH);
        }

        return this.selectedMonth;
    }

    public int getSelectedYear() {

        if (selectedYear == -1) {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date(System.currentTimeMillis()));
            selectedYear = now.get(Calendar.YEAR);
        }

        return this.selectedYear;
    }

    /**
     * DAY_OF_MONTH is set last, after year and month, so getActualMaximum sees the right month.
     * For month index 1 this gives day 29 in a leap year and 28 otherwise. The time is
     * 23:59:59.999.
     */
    public String monthEndDate(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return DateFormatter.formatDate(calendar.getTime());
    }

    /**
     * clear() zeroes every field first, so milliseconds are 0 and the result is the first instant
     * of the month.
     */
    public String monthStartDate(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return DateFormatter.formatDate(calendar.getTime());
    }

    /**
     * Compares the raw fields, so an unset selection (-1) never counts as the current month.
     */
    public boolean isCurrentMonth() {

        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        int year = now.get(Calendar.YEAR);

        return (selectedMonth == month && selectedYear == year);
    }

    public void setSelection(int month, int year) {
        selectedMonth = month;
        selectedYear = year;
    }

    /**
     * Does nothing when the current month is already shown. Otherwise it jumps there and resets
     * the offset and arrows to the starting state: back disabled, forward enabled.
     */
    private void goToCurrentMonth() {
        if (!isCurrentMonth()) {
            Calendar now = Calendar.getInstance();
            showMonth(now.get(Calendar.MONTH), now.get(Calendar.YEAR));

            monthOffset = 0;
            monthsSelector.findViewById(R.id.left_arrow_image).setEnabled(false);
            monthsSelector.findViewById(R.id.left_arrow_image).setAlpha(.5f);
            monthsSelector.findViewById(R.id.right_arrow_image).setEnabled(true);
            monthsSelector.findViewById(R.id.right_arrow_image).setAlpha(1f);
        }
    }

    /**
     * Builds a flat list for the adapter: for each non-empty group, a header and then its entries
     * sorted by EventTimeComparator, plus one footer at the end if anything was added. It also
     * hides the progress bar, toggles the empty view and shows or removes the sync warning.
     */
    private void populateList(List<PresenceEvent> presenceEvents) {
        if (this.getActivity() == null) {
            return;
        }
        ArrayList<Object> titleAndEventsList = new ArrayList<Object>();
        // Grouping depends on the selected month, so selectedMonth must be set before this call.
        groupedEvents = EventGrouper.getInstance().groupEvents((ArrayList<PresenceEvent>) presenceEvents, this.getActivity(), selectedMonth);
        if (groupedEvents != null && groupedEvents.size() > 0) {
            for (Map.Entry<Integer, ArrayList<EventGrouper.GroupedEvent>> monthEvents : groupedEvents.entrySet()) {
                ArrayList<EventGrouper.GroupedEvent> eventsOfGroup = monthEvents.getValue();
                if (eventsOfGroup != null && eventsOfGroup.size() > 0) {
                    eventsOfGroup.sort(new EventTimeComparator());
                    EventGrouper.GroupedEvent firstEvent = eventsOfGroup.get(0);
                    // When the group's first entry falls today, the header reads the localised
                    // "today" word in upper case plus " - " before the group label. Otherwise it
                    // reads just the label.
                    String headerTitle = firstEvent.isToday ? this.getString(R.string.today).toUpperCase(Locale.getDefault())  + " - " : "";
                    headerTitle += firstEvent.label;
                    HeaderItem header = new HeaderItem();
                    header.title = (headerTitle);
                    titleAndEventsList.add(header);

                    for (EventGrouper.GroupedEvent groupedEvent : eventsOfGroup) {
                        String id = groupedEvent.presenceId;
                        // The tag is made of group key, separator, presence id, separator and end
                        // date. The group key is an integer, so splitting on the separator gives
                        // the id at index 1 as long as the id holds no separator.
                        groupedEvent.viewTag = "" + monthEvents.getKey() + this.separator + id + this.separator + groupedEvent.endDate;
                        titleAndEventsList.add(groupedEvent);
                    }
                }
            }

            if (this.getActivity() != null) {
                ((MainFragmentActivity) this.getActivity()).setProgressVisible(false);
            }
            if (getView() != null) {
                getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
            }
        } else {
            if (this.getActivity() != null) {
                ((MainFragmentActivity) this.getActivity()).setProgressVisible(false);
            }
            if (getView() != null) {
                getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        }

        if (titleAndEventsList.size() > 0) {
            // The footer is added only to a non-empty list, so an empty month shows just the empty
            // view.
            titleAndEventsList.add(new FooterItem());
        }
        // replace the adapter with one holding the new items
        ScheduleAdapter adapter = new ScheduleAdapter(titleAndEventsList);
        recyclerView.setAdapter(adapter);
        // The warning follows SyncManager's last sync error. A failed external sync shows the
        // generic text. A cached-only result shows the cached-only text with the last sync date,
        // or the generic text when no date can be formatted. Any other non-empty error removes the
        // alert, and an empty error name leaves it untouched.
        String errorName = SyncManager.getInstance().getSyncErrorType();
        String errorParam = SyncManager.getInstance().getSyncErrorDetail();
        if (!TextUtils.isEmpty(errorName)) {
            if (SyncManager.SyncErrorType.ExchangeSyncFailed.equalsName(errorName)) {
                showWarningOnce(this.getString(R.string.external_events_sync_failed_error));
            } else if (SyncManager.SyncErrorType.ExchangeSyncCachedEventsOnly.equalsName(errorName)) {
                String syncDate = "";
                if (!TextUtils.isEmpty(errorParam)) {
                    syncDate = formatSyncDate(errorParam);
                }
                if (!TextUtils.isEmpty(syncDate)) {
                    showWarningOnce(this.getString(R.string.external_events_sync_cached_only_error) + " " + syncDate);
                } else {
                    showWarningOnce(this.getString(R.string.external_events_sync_failed_error));
                }
            } else {
                this.hideWarning();
            }
        }
    }

    /**
     * Reads rights from the arguments in a fixed order. A contact id first turns write access off,
     * then an explicit future-presence right can override it, so a contact with WRITE rights can
     * still be edited. Any right other than WRITE, including a missing value, counts as no write
     * access.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.schedule_presence, container, false);

        if (this.getArguments() != null) {
            if (this.getArguments().containsKey(CONTACT_ID_KEY)) {
                contactId = this.getArguments().getString(CONTACT_ID_KEY);
                futurePresenceWrite = false;
                // For a contact, the empty view says that nothing is scheduled for this month
                // instead of showing the default text.
                TextView emptyText = rootView.findViewById(android.R.id.empty).findViewById(R.id.HeaderText);
                emptyText.setText(this.getString(R.string.nothing_scheduled_for_this_month));
            }

            if (this.getArguments().containsKey(FUTURE_PRESENCE_RIGHTS_KEY)) {
                ContactsManager.PresenceAccesRight right = this.getArguments().getParcelable(FUTURE_PRESENCE_RIGHTS_KEY);
                if (right == ContactsManager.PresenceAccesRight.WRITE) {
                    futurePresenceWrite = true;
                } else {
                    futurePresenceWrite = false;
                }
            }

            if (this.getArguments().containsKey(ACTIVITY_RIGHTS_KEY)) {
                ContactsManager.PresenceAccesRight right = this.getArguments().getParcelable(ACTIVITY_RIGHTS_KEY);
                if (right == ContactsManager.PresenceAccesRight.WRITE) {
                    activityWrite = true;
                } else {
                    activityWrite = false;
                }
            }

            if (this.getArguments().containsKey(ROLE_RIGHTS_KEY)) {
                ContactsManager.PresenceAccesRight right = this.getArguments().getParcelable(ROLE_RIGHTS_KEY);
                if (right == ContactsManager.PresenceAccesRight.WRITE) {
                    roleWrite = true;
                } else {
                    roleWrite = false;
                }
            }

            if (this.getArguments().containsKey(NOTE_RIGHTS_KEY)) {
                ContactsManager.PresenceAccesRight right = this.getArguments().getParcelable(NOTE_RIGHTS_KEY);
                if (right == ContactsManager.PresenceAccesRight.WRITE) {
                    noteWrite = true;
                } else {
                    noteWrite = false;
                }
            }
        }

        // The menu may already exist when the view is recreated, so its current-month item is
        // brought in line with the present state.
        if (optionsMenu != null) {
            updateMenu(optionsMenu);
        }

        recyclerView = rootView.findViewById(R.id.presence_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(layoutManager);

        monthsSelector = rootView.findViewById(R.id.months_selector);
        // monthsSelector must be assigned before this call, since setupMonthNavigation and
        // setArrowsEnabled look up the arrows inside it.
        setupMonthNavigation();

        // Retrieve the SwipeRefreshLayout
        swipeRefresh = rootView.findViewById(R.id.swipe_container);

        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never receives onCreateOptionsMenu or
        // onOptionsItemSelected.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Removes the sync warning shown by this instance so that it does not outlive the screen.
        if (alertShown) {
            EvrizoAlertsManager.getInstance().removeAlert(SchedulePresenceFragment.class.getName());
            alertShown = false;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted to the main thread, so the reload runs after onResume returns. Each resume
        // reloads through the cache path.
        EvrizoApplication.runOnMainThread(this::reloadEvents);

        if (this.getActivity() != null) {
            // The rationale dialog appears only while storage access is missing and the prompt has
            // not been recorded as asked. Both dialog buttons, and a later denial, record it as
            // asked.
            if (!PermissionManager.getInstance().hasStoragePermissions(this.getActivity())
                    && !PermissionManager.getInstance().wasPermissionAsked(PermissionManager.PermissionGroup.StorageFuturePresence)) {
                this.showStoragePermissionRationale(this.getActivity());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.schedule_presence_menu, menu);
        // Stored so that loadMonth can enable or disable the current-month item without waiting
        // for onPrepareOptionsMenu.
        optionsMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        optionsMenu = menu;
        updateMenu(menu);

        // The second menu item is usable only when online and with write rights for future
        // presence. Its icon is drawn at full (255) or half (128) alpha to match.
        if (DateFormatter.isOnline(this.getActivity()) && futurePresenceWrite) {
            menu.getItem(1).setEnabled(true);
            menu.getItem(1).getIcon().setAlpha(255);
        } else {
            menu.getItem(1).setEnabled(false);
            menu.getItem(1).getIcon().setAlpha(128);
        }
    }

    /**
     * Each tap moves one month forward, and the offset check disables the forward arrow on
     * reaching 12. Example: offset 11 becomes 12 and the arrow is dimmed. Any offset above 0
     * re-enables the back arrow.
     */
    private final View.OnClickListener nextMonthListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The post-increment compares the old value, so the offset rises even when it was
            // already 12. The disabled arrow normally stops such a tap.
            if (monthOffset++ < 12) {
                if (monthOffset >= 12) {
                    monthsSelector.findViewById(R.id.right_arrow_image).setEnabled(false);
                    monthsSelector.findViewById(R.id.right_arrow_image).setAlpha(.5f);
                } else {
                    monthsSelector.findViewById(R.id.right_arrow_image).setEnabled(true);
                    monthsSelector.findViewById(R.id.right_arrow_image).setAlpha(1f);
                }
            }
            if (monthOffset > 0) {
                monthsSelector.findViewById(R.id.left_arrow_image).setEnabled(true);
                monthsSelector.findViewById(R.id.left_arrow_image).setAlpha(1f);
            }

            updateNextMonth();
        }
    };

    /**
     * Mirror of nextMonthListener: offset 1 drops to 0 and disables the back arrow, and any offset
     * below 12 re-enables the forward arrow.
     */
    private final View.OnClickListener previousMonthListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (monthOffset-- > 0) {
                if (monthOffset <= 0) {
                    monthsSelector.findViewById(R.id.left_arrow_image).setEnabled(false);
                    monthsSelector.findViewById(R.id.left_arrow_image).setAlpha(.5f);
                } else {
                    monthsSelector.findViewById(R.id.left_arrow_image).setEnabled(true);
                    monthsSelector.findViewById(R.id.left_arrow_image).setAlpha(1f);
                }
            }

            if (monthOffset < 12)
            {
                monthsSelector.findViewById(R.id.right_arrow_image).setEnabled(true);
                monthsSelector.findViewById(R.id.right_arrow_image).setAlpha(1f);
            }
            showPreviousMonth();
        }
    };

    /**
     * Handles only the first item, and only when it is the current-month item. The item is
     * disabled while loading or when the current month is shown, and enabled otherwise. Alpha 128
     * marks it disabled and 255 enabled.
     */
    private void updateMenu(Menu menu) {

        if (menu != null && menu.size() > 0) {
            if (loaded) {
                if (isCurrentMonth()) {
                    if (menu.getItem(0).getItemId() == R.id.menu_current_month) {
                        menu.getItem(0).setEnabled(false);
                        menu.getItem(0).getIcon().setAlpha(128);
                    }
                } else {
                    if (menu.getItem(0).getItemId() == R.id.menu_current_month) {
                        menu.getItem(0).setEnabled(true);
                        menu.getItem(0).getIcon().setAlpha(255);
                    }
                }
            } else {
                if (menu.getItem(0).getItemId() == R.id.menu_current_month) {
                    menu.getItem(0).setEnabled(false);
                    menu.getItem(0).getIcon().setAlpha(128);
                }
            }
        }
    }

    /**
     * Example: month 11 rolls over to month 0 of the next year. The new month is then shown and
     * loaded.
     */
    public void updateNextMonth() {
        selectedMonth++;

        if (selectedMonth > 11) {
            selectedYear++;
            selectedMonth = 0; // wrap selection around to start of year
        }

        updateMonth(selectedMonth, selectedYear);
    }

    /**
     * Example: month 0 rolls back to month 11 of the previous year, then that month is shown and
     * loaded.
     */
    public void showPreviousMonth() {
        selectedMonth--;

        if (selectedMonth < 0) {
            selectedMonth = 11; // wrap selection around to end of year
            selectedYear--;
        }

        updateMonth(selectedMonth, selectedYear);
    }

    public void updateMonth(int month, int year) {
        showMonth(month, year);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the editor for a new entry in the shown month. setTargetFragment with requestCode
        // routes the dialog's result to onActivityResult.
        if (item.getItemId() == R.id.menu_add_scheduled_presence) {

            scheduledFragment = new ScheduledPresenceFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(SELECTED_MONTH_KEY, selectedMonth);
            arguments.putInt(SELECTED_YEAR_KEY, selectedYear);
            arguments.putBoolean(ACTIVITY_RIGHTS_KEY, activityWrite);
            arguments.putBoolean(ROLE_RIGHTS_KEY, roleWrite);
            arguments.putBoolean(NOTE_RIGHTS_KEY, noteWrite);
            scheduledFragment.setArguments(arguments);
            scheduledFragment.show(this.getParentFragmentManager(), "add");
            scheduledFragment.setTargetFragment(this, requestCode);
            return true;
        }else if (item.getItemId() == R.id.menu_current_month) {
            goToCurrentMonth();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Result code 1 adds, 3 updates and 2 deletes. Add and update show progress before their
     * SyncManager call when the activity is present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.requestCode && resultCode == 1 ) { // ADD
            Bundle arguments = data.getExtras();
            if (arguments != null) {
                PresenceEvent presenceEvent = arguments.getParcelable(PRESENCE_EVENT_KEY);
                if (this.getActivity()!= null) {
                    ((MainFragmentActivity)this.getActivity()).setProgressVisible(true);
                }
                addEvent(presenceEvent);
            }
        } else if(requestCode == this.requestCode && resultCode == 3) { // UPDATE
            Bundle arguments = data.getExtras();
            if (arguments != null) {
                PresenceEvent presenceEvent = arguments.getParcelable(PRESENCE_EVENT_KEY);
                if (this.getActivity()!= null) {
                    ((MainFragmentActivity)this.getActivity()).setProgressVisible(true);
                }
                updateEvent(presenceEvent);
            }
            // Reloads right away, before UpdateEventListener reloads again on success.
            loadEvents(true);
        } else if(requestCode == this.requestCode && resultCode == 2){ // DELETE
            String presenceId = data.getStringExtra(PRESENCE_ID_KEY);
            String startDate = data.getStringExtra(START_DATE_KEY);
            // The start date from the dialog goes straight to deleteEvent, which removes all local
            // entries with this id.
            deleteEvent(presenceId, startDate);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 5 is the only request handled. showRationale stays true unless some denied
        // permission no longer allows a rationale. In that case, if the prompt is not recorded as
        // asked, the settings dialog is shown. A denial that still allows a rationale is recorded
        // as asked, and a full grant loads the month.
        if (requestCode == 5) {
            boolean showRationale = true;
            boolean granted = true;
            for (int i=0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Logger2.debug("Permissions", "Permission Granted: " + permissions[i]);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showRationale = PermissionManager.getInstance().shouldShowStorageRationale((AppCompatActivity) SchedulePresenceFragment.this.getActivity());
                    granted = false;
                }
            }
            if (!showRationale) {
                if (!PermissionManager.getInstance().wasPermissionAsked(PermissionManager.PermissionGroup.StorageFuturePresence)) {
                    showStoragePermissionDenied(SchedulePresenceFragment.this.getActivity());
                }
            } else if (!granted) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageFuturePresence, true);
            } else {
                loadMonth(false);
            }
        }
    }

    /**
     * Both buttons record the storage prompt as asked, so onResume and onRequestPermissionsResult
     * do not show it again. The positive button also opens the app settings.
     */
    public void showStoragePermissionDenied(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(R.string.storage_permission_denial);
        builder.setTitle(R.string.storage_permission);
        builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageFuturePresence, true);
                PermissionManager.getInstance().openAppSettings();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageFuturePresence, true);
            }
        });
        builder.show();
    }

    /**
     * Returns at once on a null context, as onResume may pass a detached activity. Allow requests
     * storage access with this fragment as the receiver, and Skip records the prompt as asked.
     */
    public void showStoragePermissionRationale(Context context) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(R.string.storage_permission_reason);
        builder.setTitle(R.string.storage_permission);
        builder.setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().requestStoragePermissionsFromFragment(SchedulePresenceFragment.this, PermissionManager.PermissionGroup.StorageFuturePresence);

            }
        });
        builder.setNegativeButton(R.string.settings_wizard_button_skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageFuturePresence, true);
            }
        });
        builder.show();
    }

    /**
     * The ids match those added in onCreateContextMenu: 102 edits, 104 deletes a single entry and
     * 100 deletes a recurring one. Both deletes go through the same confirmation. The entry
     * travels in the item's Intent under "presenceEvent".
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PresenceEvent event;

        event = item.getIntent().getParcelableExtra("presenceEvent");

        switch (item.getItemId()) {

            case 102: //edit

                openEditor(event);

                return true;
            case 104: // simple delete
            case 100: // repeat delete

                confirmDelete(event);

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {

        // forceSync true skips the cache, so the month is always fetched.
        loadMonth(true);

        // The swipe spinner is stopped after 2000 ms whatever the load state, since no load
        // callback stops it.
        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 2000);
    }

    /**
     * Appends the entry's name in quotes and a question mark to the confirmation text, or only the
     * question mark when the name is empty.
     */
    private void confirmDelete(PresenceEvent presenceEvent) {

        String message = this.getString(R.string.schedule_presence_delete_confirmation);
        if (!TextUtils.isEmpty(presenceEvent.getName())) {
            message += " " + "\"" + presenceEvent.getName() + "\"" + "?";
        } else {
            message += "?";
        }
        new AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Internal entries are deleted with an empty start date and other sources
                        // with their start, matching how findEvent tells them apart.
                        String startDate = "";
                        if (!presenceEvent.getSource().toUpperCase(Locale.getDefault()).equals("INTERNAL")) {
                            startDate = presenceEvent.getDtStart();
                        }
                        deleteEvent(presenceEvent.getPresenceId(), startDate);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * A null event still opens the dialog, but without arguments. Otherwise the dialog gets the
     * entry and the activity, role and note rights.
     */
    private void openEditor(PresenceEvent presenceEvent) {

        scheduledFragment = new ScheduledPresenceFragment();

        if (presenceEvent != null) {
            Bundle arguments = new Bundle();
            arguments.putParcelable(PRESENCE_EVENT_KEY, presenceEvent);
            arguments.putBoolean(ACTIVITY_RIGHTS_KEY, activityWrite);
            arguments.putBoolean(ROLE_RIGHTS_KEY, roleWrite);
            arguments.putBoolean(NOTE_RIGHTS_KEY, noteWrite);
            scheduledFragment.setArguments(arguments);
        }

        scheduledFragment.show(this.getParentFragmentManager(), "add");
        scheduledFragment.setTargetFragment(this, requestCode);
    }

    /**
     * Marker for the trailing footer row; it holds no data.
     */
    public class FooterItem {}

    public class HeaderItem {
        public String title;
    }

    /**
     * Renders the flat list built by populateList. HeaderItem, GroupedEvent and FooterItem each
     * map to their own view type and layout.
     */
    public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int typeHeader = 0;
        private final int typeItem = 1;
        private final int typeFooter = 2;
        private final ArrayList<Object> items;

        public ScheduleAdapter(ArrayList<Object> items) {
            this.items = items;
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.month_name_textview);
            }
        }

        public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            TextView nameView;
            TextView activityView;
            TextView roleView;
            TextView noteView;
            TextView startTimeView;
            TextView endTimeView;
            TextView allDayView;
            TextView endDateView;
            CircleImageView presenceIcon;
            ImageView recurrenceIcon;
            ImageView exchangeIcon;

            public EventViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.activity_name_textview);
                activityView = itemView.findViewById(R.id.activity_value_textview);
                roleView = itemView.findViewById(R.id.role_value_textview);
                noteView = itemView.findViewById(R.id.note_textview);
                startTimeView = itemView.findViewById(R.id.start_time_textview);
                endTimeView = itemView.findViewById(R.id.end_time_textview);
                allDayView = itemView.findViewById(R.id.all_day_textview);
                endDateView = itemView.findViewById(R.id.end_date_textview);
                presenceIcon = itemView.findViewById(R.id.presence_icon);
                recurrenceIcon = itemView.findViewById(R.id.recurrence_imageview);
                exchangeIcon = itemView.findViewById(R.id.exchange_imageview);

                // Listeners are attached only if write rights exist when the row is created, so
                // read-only rows neither open the editor nor show a context menu.
                if (futurePresenceWrite) {
                    itemView.setOnClickListener(this);
                    itemView.setOnCreateContextMenuListener(this);
                }
            }

            @Override
            public void onClick(View v) {

                // The first tag, set in onBindViewHolder, holds the id at index 1, and the start
                // date comes from the second tag. Only internal entries open the editor.
                String id = v.getTag().toString().split(separator)[1];
                String startDate = (String) v.getTag(R.id.SchedulePreseceTag);
                if (!TextUtils.isEmpty(id)) {
                    PresenceEvent presenceEvent = findEvent(id, startDate);
                    if (presenceEvent != null && "INTERNAL".equals(presenceEvent.getSource().toUpperCase(Locale.getDefault()))) {
                        openEditor(presenceEvent);
                    }
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Returns without a menu when the entry is no longer in events, for example after
                // a reload.
                String id = v.getTag().toString().split(separator)[1];
                String startDate = (String) v.getTag(R.id.SchedulePreseceTag);
                PresenceEvent presenceEvent = findEvent(id, startDate);
                if (presenceEvent == null) {
                    return;
                }
                String title = TextUtils.isEmpty(presenceEvent.getName()) ? getString(R.string.schedule_unnamed_event) : presenceEvent.getName();
                menu.setHeaderTitle(title);

                Intent data = new Intent();
                data.putExtra("presenceEvent", presenceEvent);
                // Edit is offered only for internal entries. A recurring entry gets "delete all"
                // (id 100) and anything else a plain delete (id 104).
                if (presenceEvent.getSource().toUpperCase(Locale.getDefault()).equals("INTERNAL")) {
                    menu.add(Menu.NONE, 102, 0, R.string.schedule_item_menu_edit).setIntent(data);
                }
                if (presenceEvent.getRecurrence() != null) {
                    menu.add(Menu.NONE, 100, 1, R.string.schedule_item_menu_delete_all).setIntent(data);
                } else {
                    menu.add(Menu.NONE, 104, 1, R.string.schedule_item_menu_delete).setIntent(data);
                }
            }
        }

        /**
         * A null list counts as empty.
         */
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Returns -1 for an unknown object. onCreateViewHolder and onBindViewHolder treat that
         * value as an event row.
         */
        @Override
        public int getItemViewType(int position) {

            if (items.get(position) instanceof EventGrouper.GroupedEvent) {
                return typeItem;
            } else if (items.get(position) instanceof HeaderItem) {
                return typeHeader;
            } else if (items.get(position) instanceof FooterItem) {
                return typeFooter;
            }

            return -1;
        }

        /**
         * Fills the row views from the grouped entry. If the activity or role lookup fails, the
         * error is printed and the name is left empty. The presence icon is green only for an
         * active activity and red otherwise.
         */
        public void bindEvent(EventViewHolder holder, EventGrouper.GroupedEvent item) {
            // fill the row views from the item
            if (item != null) {
                if (item.hasActivity) {
                    String activityName = "";
                    boolean greenPresence = false;
                    try {
                        UserActivity activity = UserConfigManager.getInstance().getActivity(item.activityId);
                        if (activity != null) {
                            activityName = activity.getName();
                            greenPresence = activity.isActive();
                        }
                    } catch (IllegalActivityIdException e) {
                        e.printStackTrace();
                    }
                    if (greenPresence) {
                        holder.presenceIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_presence_green));
                    } else {
                        holder.presenceIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_presence_red));
                    }
                    holder.activityView.setText(activityName);
                    holder.activityView.setVisibility(View.VISIBLE);
                    holder.presenceIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.presenceIcon.setVisibility(View.INVISIBLE);
                    holder.activityView.setVisibility(View.INVISIBLE);
                }

                if (!TextUtils.isEmpty(item.name)) {
                    holder.nameView.setText(item.name);
                } else {
                    // Entries without a name show the localised unnamed-event text.
                    holder.nameView.setText(getString(R.string.schedule_unnamed_event));
                }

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
                    holder.roleView.setText(roleName);
                    holder.roleView.setVisibility(View.VISIBLE);
                } else {
                    holder.roleView.setVisibility(View.INVISIBLE);
                }

                if (!TextUtils.isEmpty(item.note)) {
                    holder.noteView.setText(item.note);
                    holder.noteView.setVisibility(View.VISIBLE);
                } else {
                    holder.noteView.setVisibility(View.INVISIBLE);
                }

                // For a multi-day entry, the first day shows start time, end time and end date. A
                // middle day shows the all-day label with end time and end date.
                if (item.spansDays) {
                    if (item.isFirstDay) {
                        holder.startTimeView.setVisibility(View.VISIBLE);
                        holder.startTimeView.setText(item.startTime);
                        holder.endTimeView.setText(item.endTime);
                        holder.endDateView.setText(item.endDate);
                        holder.endDateView.setVisibility(View.VISIBLE);
                    } else {
                        // The last day of a spanning entry is shown as running from 00:00 to
                        // its end time.
                        if (item.isLastDay) {
                            holder.startTimeView.setText("00:00");
                            holder.endTimeView.setText(item.endTime);
                            holder.startTimeView.setVisibility(View.VISIBLE);
                            holder.endTimeView.setVisibility(View.VISIBLE);
                            holder.endDateView.setVisibility(View.GONE);
                            holder.allDayView.setVisibility(View.INVISIBLE);
                        } else {
                            holder.startTimeView.setVisibility(View.INVISIBLE);
                            holder.allDayView.setVisibility(View.VISIBLE);

                            holder.endTimeView.setText(item.endTime);
                            holder.endDateView.setText(item.endDate);

                            holder.endDateView.setVisibility(View.VISIBLE);
                            holder.endTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (item.allDay) {
                    // All-day entries hide the times and the end date and show only the label.
                    holder.allDayView.setVisibility(View.VISIBLE);
                    holder.endDateView.setVisibility(View.INVISIBLE);
                    holder.endTimeView.setVisibility(View.INVISIBLE);
                    holder.startTimeView.setVisibility(View.INVISIBLE);
                } else {
                    holder.startTimeView.setText(item.startTime);
                    holder.endTimeView.setText(item.endTime);
                }

                // External entries show the external icon and never the recurrence icon. Internal
                // ones show the recurrence icon only when they recur.
                if (item.external) {
                    holder.exchangeIcon.setVisibility(View.VISIBLE);
                    holder.recurrenceIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.exchangeIcon.setVisibility(View.INVISIBLE);
                    if (item.recurring) {
                        holder.recurrenceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.recurrenceIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // pass the row tag on to the context menu anchor
            if (futurePresenceWrite) {
                // Copies the row tag to the context-menu view. This works only because
                // onBindViewHolder sets the tag before calling bindEvent.
                holder.itemView.findViewById(R.id.context_menues).setTag(holder.itemView.getTag());
            }

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case typeHeader:
                    HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                    HeaderItem header = (HeaderItem) items.get(position);
                    headerHolder.titleView.setText(header.title);
                    break;
                case typeItem:
                default:
                    EventViewHolder eventHolder = (EventViewHolder) holder;
                    EventGrouper.GroupedEvent item = (EventGrouper.GroupedEvent) items.get(position);
                    // The two tags carry the id and start date that onClick and
                    // onCreateContextMenu read back.
                    eventHolder.itemView.setTag(item.viewTag);
                    eventHolder.itemView.setTag(R.id.SchedulePreseceTag, item.startDate);
                    bindEvent(eventHolder, item);
                    break;
                // Footer rows need no data.
                case typeFooter:
                    FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

                    break;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View view;
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case typeHeader:
                    view = inflater.inflate(R.layout.schedule_presence_item_header, parent, false);
                    holder = new HeaderViewHolder(view);
                    break;
                case typeFooter:
                    view = inflater.inflate(R.layout.rounded_list_footer, parent, false);
                    holder = new FooterViewHolder(view);
                    break;
                case typeItem:
                default:
                    view = inflater.inflate(R.layout.schedule_presence_row, parent, false);
                    holder = new EventViewHolder(view);
            }
            return holder;
        }
    }

    /**
     * Holds the added entry so that onSuccess can trigger the calendar refresh for it after
     * reloading the month.
     */
    private class AddEventListener implements PresenceListener {

        private final PresenceEvent presenceEvent;

        AddEventListener(PresenceEvent presenceEvent) {
            this.presenceEvent = presenceEvent;
        }

        @Override
        public void onEventList(ArrayList<PresenceEvent> events) {
        }

        @Override
        public void onEvent(PresenceEvent event) {
        }

        @Override
        public void onSuccess() {
            // refresh list after the event was added
            loadEvents(true);
            refreshCalendar(presenceEvent);
        }

        @Override
        public void onFailure(int error, String errorString) {
            if (SchedulePresenceFragment.this.getActivity() != null) {
                ((MainFragmentActivity) SchedulePresenceFragment.this.getActivity()).setProgressVisible(false);
                // Error 0 appears in the message as a newline plus the no-network text. Any other
                // code appears as its number, for example 7 becomes "7".
                EvrizoAlertsManager.getInstance().showToast(SchedulePresenceFragment.this.getString(R.string.add_schedule_event_error,
                        error == 0 ? "\n" + SchedulePresenceFragment.this.getString(R.string.notification_no_network) : "" + error));
            }
        }
    }

    /**
     * Same handling as AddEventListener, including the add error text in the failure toast.
     */
    private class UpdateEventListener implements PresenceListener {

        PresenceEvent presenceEvent;

        UpdateEventListener(PresenceEvent presenceEvent) {
            this.presenceEvent = presenceEvent;
        }

        @Override
        public void onEventList(ArrayList<PresenceEvent> events) {
        }

        @Override
        public void onEvent(PresenceEvent event) {
        }

        @Override
        public void onSuccess() {
            loadEvents(true);
            refreshCalendar(presenceEvent);
        }

        @Override
        public void onFailure(int error, String errorString) {
            if (SchedulePresenceFragment.this.getActivity() != null) {
                ((MainFragmentActivity) SchedulePresenceFragment.this.getActivity()).setProgressVisible(false);
                EvrizoAlertsManager.getInstance().showToast(SchedulePresenceFragment.this.getString(R.string.add_schedule_event_error,
                        error == 0 ? "\n" + SchedulePresenceFragment.this.getString(R.string.notification_no_network) : "" + error));
            }
        }
    }

    /**
     * A successful delete reloads the month to replace the locally edited list. A failure only
     * hides progress and shows a toast, so the removed entries stay hidden until the next load.
     */
    private class DeleteEventListener implements PresenceListener {

        @Override
        public void onFailure(int error, String errorString) {
            if (SchedulePresenceFragment.this.getActivity() != null) {
                ((MainFragmentActivity) SchedulePresenceFragment.this.getActivity()).setProgressVisible(false);
                EvrizoAlertsManager.getInstance().showToast(SchedulePresenceFragment.this.getString(R.string.delete_schedule_event_error,
                        error == 0 ? "\n" + SchedulePresenceFragment.this.getString(R.string.notification_no_network) : "" + error));
            }
        }

        @Override
        public void onEvent(PresenceEvent event) {
        }

        @Override
        public void onEventList(ArrayList<PresenceEvent> events) {
        }

        @Override
        public void onSuccess() {
            loadEvents(true);
        }
    }

    /**
     * clearBeforeLoad decides whether the old groups are cleared before populateList. Every
     * callback re-enables the arrows and sets loaded, and when attached it invalidates the menu so
     * that updateMenu runs again.
     */
    private class LoadEventsListener implements PresenceListener {

        boolean clearBeforeLoad;

        public LoadEventsListener(boolean clearBeforeLoad) {
            this.clearBeforeLoad = clearBeforeLoad;
        }

        @Override
        public void onFailure(int error, String errorText) {
            if (SchedulePresenceFragment.this.getActivity() != null) {
                ((MainFragmentActivity) SchedulePresenceFragment.this.getActivity()).setProgressVisible(false);
            }

            // The empty view is shown only when nothing is held, so an earlier list stays visible
            // after a failed load.
            if (events == null || events .size() == 0) {
                SchedulePresenceFragment.this.clearGroups();
                if (getView() != null) {
                    getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                }
            }

            if (SchedulePresenceFragment.this.getActivity() != null) {
                EvrizoAlertsManager.getInstance().showToast(SchedulePresenceFragment.this.getString(R.string.get_schedule_events_list_error,
                        error == 0 ? "\n" + SchedulePresenceFragment.this.getString(R.string.notification_no_network) : "" + error));
                SchedulePresenceFragment.this.getActivity().invalidateOptionsMenu();
            }

            setArrowsEnabled(true);
            loaded = true;
        }

        @Override
        public void onEvent(PresenceEvent event) {
            SchedulePresenceFragment.this.setArrowsEnabled(true);
            loaded = true;
            if (SchedulePresenceFragment.this.getActivity() != null) {
                SchedulePresenceFragment.this.getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public void onEventList(ArrayList<PresenceEvent> events) {
            if (events != null && events .size() > 0) {
                // The incoming list is sorted in place and then copied, so later local edits do
                // not touch the caller's list.
                events .sort(new EventDateComparator());
                SchedulePresenceFragment.this.events = new ArrayList<>(events);
            } else {
                SchedulePresenceFragment.this.events = new ArrayList<>();
            }
            if (this.clearBeforeLoad) {
                SchedulePresenceFragment.this.clearGroups();
            }

            populateList(SchedulePresenceFragment.this.events);
            setArrowsEnabled(true);
            loaded = true;
            if (SchedulePresenceFragment.this.getActivity() != null) {
                SchedulePresenceFragment.this.getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public void onSuccess() {
            setArrowsEnabled(true);
            loaded = true;
            if (SchedulePresenceFragment.this.getActivity() != null) {
                SchedulePresenceFragment.this.getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Formats the parsed date as year, month and day joined by hyphens, with two-digit month and
     * day; month index 2 and day 7 end in "-03-07". Returns an empty string when parsing fails,
     * which makes populateList fall back to the generic warning.
     */
    private String formatSyncDate(String syncDateString) {
        Date date = DateFormatter.parseDate(syncDateString);
        if (date == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, so 1 is added.
        int month = calendar.get(Calendar.MONTH) + 1;
        String result = "";
        result += year;
        result += "-";
        result += month < 10 ? "0" + month : month ;
        result += "-";
        result += day < 10 ? "0" + day : day ;
        return result;
    }

    private void clearGroups() {
        if (groupedEvents != null) {
            groupedEvents.clear();
        }
    }

    /**
     * Arrows at a limit are left alone, so the back arrow stays disabled at offset 0, and the
     * forward arrow at 12, when loading ends.
     */
    private void setArrowsEnabled(boolean enabled) {
        if (monthOffset > 0) {
            monthsSelector.findViewById(R.id.left_arrow_image).setEnabled(enabled);
            if (enabled) {
                monthsSelector.findViewById(R.id.left_arrow_image).setAlpha(1f);
            } else {
                monthsSelector.findViewById(R.id.left_arrow_image).setAlpha(.5f);
            }
        }

        if (monthOffset < 12) {
            monthsSelector.findViewById(R.id.right_arrow_image).setEnabled(enabled);
            if (enabled) {
                monthsSelector.findViewById(R.id.right_arrow_image).setAlpha(1f);
            } else {
                monthsSelector.findViewById(R.id.right_arrow_image).setAlpha(.5f);
            }
        }
    }

    /**
     * Method-reference target for the reload that onResume posts.
     */
    private void reloadEvents() {
        loadMonth(false);
    }

    /**
     * Orders entries by parsed start date, ascending.
     */
    private class EventDateComparator implements Comparator<PresenceEvent> {

        @Override
        public int compare(PresenceEvent eventOne, PresenceEvent eventTwo) {

            Date date1 = DateFormatter.parseDate(eventOne.getDtStart());
            Date date2 = DateFormatter.parseDate(eventTwo.getDtStart());

            return date1.compareTo(date2);
        }
    }

    /**
     * Entries that span days or are a last day are placed after the others; the rest are ordered
     * by parsed start date.
     */
    public class EventTimeComparator implements Comparator<EventGrouper.GroupedEvent> {

        @Override
        public int compare(EventGrouper.GroupedEvent eventOne, EventGrouper.GroupedEvent eventTwo) {

            boolean laterOne = eventOne.spansDays || eventOne.isLastDay;
            boolean laterTwo = eventTwo.spansDays || eventTwo.isLastDay;
            // Example: a multi-day entry against a same-day one returns 1, placing it later. Two
            // entries with equal flags fall through to the start-date comparison.
            if (laterOne != laterTwo) return laterOne ? 1 : -1;

            Date date1 = DateFormatter.parseDate(eventOne.startDate);
            Date date2 = DateFormatter.parseDate(eventTwo.startDate);

            return date1.compareTo(date2);
        }
    }

    /**
     * Removes the alert by the same id that showWarningOnce uses.
     */
    private void hideWarning() {
        EvrizoAlertsManager.getInstance().removeAlert(SchedulePresenceFragment.class.getName());
    }

}
