/*
 * Builds the user's upcoming-events list for a view and handles deleting, opening and joining
 * events. fetchEvents loads the list from the API on an IO thread, turns each event into its next
 * occurrence, optionally keeps only one binder's events, sorts them by start time and adds day
 * headers. The result is posted to a LiveData. The caller must call setContext and setEventsView
 * first, because dialogs, strings, fragment navigation and the view callbacks removeTransaction,
 * refreshEvents and showCreateEventDialog go through those two references.
 */
package app.event.viewmodel;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.sdk.R;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.EventsList;
import com.evrizo.mobile.android.rx.services.events.model.RecurringType;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.adapter.EventView;
import com.evrizo.mobile.android.ui.fragments.EventDetailsFragment;
import com.evrizo.mobile.android.ui.fragments.EventListFragment;

import app.chat.settings.BelrazoHelper;
import app.events.EventUtils;
import api.ApiClient;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import app.ui.ConferenceDialogHelper;
import logging.Logger2;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class EventsViewModel extends AndroidViewModel {

    private final String TAG = "EventViewViewModel";
    /**
     * Initialised at construction and posted to from background threads, so observers get values
     * on the main thread.
     */
    private MutableLiveData<ArrayList<EventView>> events = new MutableLiveData<>();
    /**
     * Receives removeTransaction after each load attempt, refreshEvents after a delete, and
     * showCreateEventDialog from updateJoinState.
     */
    private EventListFragment eventsView;
    /**
     * Used as the dialog and string context; openEventDetails and launchMeeting cast it to
     * MainFragmentActivity.
     */
    private Context context;

    public EventsViewModel(Application application) {
        super(application);
    }

    // Inserts a header item before the first event of each day.
    private ArrayList<EventView> addDateHeaders(ArrayList<EventView> events) {
        // Headers are de-duplicated by their text, so the input must already be sorted by start
        // time for each day to get one header. For example, two events today and one tomorrow give
        // TODAY, event, event, the tomorrow header, event.
        HashSet<String> uniqueDates = new HashSet<>();
        ArrayList<EventView> eventViewList = new ArrayList<>();
        for (EventView eventView : events) {
            String headerText = getDateHeaderText(eventView);
            if (!uniqueDates.contains(headerText)) {
                // A header row is an EventView with only its title set.
                EventView headerObject = new EventView();
                headerObject.setTitle(headerText);
                eventViewList.add(headerObject);
                uniqueDates.add(headerText);
            }
            eventViewList.add(eventView);
        }
        return eventViewList;
    }

    private void deleteEvent(EventView eventToDelete) {
        // The progress dialog cannot be dismissed by touching outside it and stays up until the
        // delete call errors or completes.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        ApiClient apiEvents = ApiClient.getInstance(EvrizoApplication.getInstance());
        // The delete is sent by event id on an IO thread, and results are observed on the main
        // thread so the dialog and alerts can be handled there.
        apiEvents.deleteEvent(eventToDelete.getEventId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object event) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();
                        EvrizoAlertsManager.getInstance().showErrorAlert("conf", context.getString(com.evrizo.mobile.android.R.string.could_not_delete), true);
                    }

                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                        // After a successful delete, the list is refreshed through the fragment
                        // and not edited in place.
                        eventsView.refreshEvents();
                    }
                });
    }

    /**
     * Each API event contributes at most one row: its next occurrence from EventUtils. Events for
     * which that is null are dropped before sorting.
     */
    private void publishEvents(EventsList eventsList) {
        ArrayList<EventView> eventViewList = new ArrayList<>();
        List<Event> list = eventsList.getEvents();
        for (Event event : list) {
            EventView next = EventUtils.getNextOccurrence(event);
            if (next != null) {
                eventViewList.add(next);
            }
        }

        sortByTime(eventViewList);
        events.postValue(addDateHeaders(eventViewList));
    }

    /**
     * Same pipeline as publishEvents, with an added binder filter; TextUtils.equals treats two
     * nulls as equal.
     */
    private void publishEventsForBinder(EventsList eventsList, String binderId) {
        ArrayList<EventView> eventViewList = new ArrayList<>();
        List<Event> list = eventsList.getEvents();
        for (Event event : list) {
            EventView next = EventUtils.getNextOccurrence(event);
            // Only occurrences whose binder id equals binderId exactly are kept.
            if (next != null && TextUtils.equals(next.getBelrazoBinderId(), binderId)) {
                eventViewList.add(next);
            }
        }

        sortByTime(eventViewList);
        events.postValue(addDateHeaders(eventViewList));
    }

    private String formatDateHeader(Date eventDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(eventDate);

        // Calendar months are zero-based, matching getMonths(). DAY_OF_WEEK starts at one for
        // Sunday, matching getWeekdays(), whose index zero is empty, so both fields index the
        // arrays directly.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);

        String monthName = DateFormatSymbols.getInstance().getMonths()[calendar.get(Calendar.MONTH)];
        String dayName = DateFormatSymbols.getInstance().getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)];

        // Days below ten get a leading zero, so day 5 of a Tuesday in March comes out as "TUESDAY
        // 05 MARCH, " followed by the year. The text is upper-cased in the configured resource
        // locale.
        return (dayName + " " + (day < 10 ? "0" : "") + day + " " + monthName + ", " + year)
                .toUpperCase(EvrizoApplication.getInstance().getResources().getConfiguration().locale);
    }

    public void confirmDelete(final EventView view) {
        String alertMessage = context.getString(com.evrizo.mobile.android.R.string.delete_confirmation);
        RecurringType recurringType = view.getRecurringType();
        // Any recurring type other than NONE gets the delete-all prompt with a question mark
        // appended, but OK always deletes by the event id.
        if (recurringType != RecurringType.NONE) {
            alertMessage = context.getString(com.evrizo.mobile.android.R.string.schedule_item_menu_delete_all) + "?";
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(view.getTitle());
        alert.setMessage(alertMessage);

        alert.setPositiveButton(context.getString(com.evrizo.mobile.android.R.string.button_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                deleteEvent(view);
            }
        });

        alert.setNegativeButton(context.getString(com.evrizo.mobile.android.R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * A null or empty binderId loads every event, and any other value keeps only that binder's
     * events. Callbacks run on the IO scheduler, not the main thread, so the results are published
     * with postValue.
     */
    public void fetchEvents(final String binderId) {
        ApiClient apiEvents = ApiClient.getInstance(EvrizoApplication.getInstance());
        apiEvents.getEventsList().subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<EventsList>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(EventsList eventsList) {
                        // removeTransaction is called on both the success and the error path, so
                        // the view's pending state always ends.
                        eventsView.removeTransaction();
                        if (TextUtils.isEmpty(binderId)) {
                            publishEvents(eventsList);
                        } else {
                            publishEventsForBinder(eventsList, binderId);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        eventsView.removeTransaction();
                        Logger2.error(TAG, "getEventsList onError() : " + error.getMessage());
                    }
                });
    }

    /**
     * Asks the API to start a web meeting for the event id and the user's address. A returned list
     * is published unfiltered, like loadAllEvents.
     */
    public void startWebMeeting(final String id) {
        ApiClient apiEvents = ApiClient.getInstance(EvrizoApplication.getInstance());
        apiEvents.startWebMeet(id, AppSettings.getInstance().getUserAddress())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<EventsList>() {
                    @Override
                    public void onComplete() {
                        Logger2.debug("amk", "startWebMeet onComplete()");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger2.debug("amk", "startWebMeet onSubscribe()");
                    }

                    @Override
                    public void onNext(EventsList eventsList) {
                        Logger2.debug("amk", "startWebMeet onNext() : " + eventsList);
                        eventsView.removeTransaction();
                        publishEvents(eventsList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure, the list is reloaded through fetchEvents, passing the same
                        // id as the binder filter.
                        eventsView.removeTransaction();
                        fetchEvents(id);
                        Logger2.debug("amk", "startWebMeet onError() : " + e);
                    }
                });
    }

    public MutableLiveData<ArrayList<EventView>> getEvents() {
        if (events == null) {
            events = new MutableLiveData<>();
            loadAllEvents();
        }
        return events;
    }

    /**
     * The event is passed to the details fragment as a Parcelable under "eventViewObj"; context
     * must be a MainFragmentActivity.
     */
    public void openEventDetails(EventView eventView) {
        Fragment fragment = new EventDetailsFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("eventViewObj", eventView);
        fragment.setArguments(bundle);
        ((MainFragmentActivity) context).addDetailsFragment(fragment);
    }

    /**
     * Without web-meeting support, the conference dialog is shown directly instead of starting a
     * meeting.
     */
    public void joinMeeting(boolean webMeetingSupported, final EventView event) {
        if (webMeetingSupported) {
            launchMeeting(event);
        } else {
            ConferenceDialogHelper.getInstance().showEventDialog(context, event);
        }
    }

    private String getDateHeaderText(EventView eventView) {
        String headerText;
        // Events starting on the current calendar day get the localized "today" string upper-cased
        // in the default locale; other days get the full formatted date.
        if (DateUtils.isToday(eventView.getStartDate().getTime())) {
            headerText = EvrizoApplication.getInstance().getString(com.evrizo.mobile.android.R.string.today).toUpperCase(Locale.getDefault());
        } else {
            headerText = formatDateHeader(eventView.getStartDate());
        }
        return headerText;
    }

    private void launchMeeting(final EventView event) {
        BelrazoHelper.getInstance(EvrizoApplication.getInstance()).startWebMeet(event, (MainFragmentActivity) context, new BelrazoHelper.ResultCallback() {
            @Override
            public void onFailure() {
                // The fallback dialog is shown through runOnMainThread, so it is built on the main
                // thread whichever thread reports the failure.
                EvrizoApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ConferenceDialogHelper.getInstance().showEventDialog(context, event);
                    }
                });
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    private void sortByTime(ArrayList<EventView> events) {
        // Sorts ascending by start time in milliseconds; every event must have a non-null start
        // date, because getTime is called on it.
        Collections.sort(events, new Comparator<EventView>() {
            @Override
            public int compare(EventView o1, EventView o2) {
                return Long.valueOf(o1.getStartDate().getTime()).compareTo(o2.getStartDate().getTime());
            }
        });
    }

    /**
     * Equivalent to fetchEvents with no binder filter.
     */
    public void loadAllEvents() {
        fetchEvents(null);
    }

    public boolean isCollaborationEnabled() {
        // Reads the collaboration feature flag, which is false when the setting is absent.
        return AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false);
    }

    // An event can be joined from ten minutes before its start.
    public boolean isJoinable(Date startDate) {
        // Ten minutes is 600000 ms, so an event starting 8 minutes from now is joinable and one
        // starting in 15 minutes is not. Events that have already started also return true.
        long newCurrentTime = System.currentTimeMillis() + (10 * 60 * 1000);
        if (startDate.getTime() <= newCurrentTime) {
            return true;
        } else {
            return false;
        }
    }

    public void updateJoinState(EventView event) {
        // Passes the event's underlying model and its current joinability to the view's dialog, so
        // the join state reflects the time of this call.
        eventsView.showCreateEventDialog(event.getEvent(), isJoinable(event.getStartDate()));
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEventsView(EventListFragment fragmentEvents) {
        this.eventsView = fragmentEvents;
    }

}
