/*
 * Static helpers that turn Event records into display data and occurrence dates. createEventView
 * and getRecurrenceDescription build an EventView with parsed start and end dates and a localized
 * recurrence sentence. getNextOccurrence, calculateEndDayOfEvent and getRecurringStartTime expand
 * recurrences with the dmfs RecurrenceRule iterator; the latter two use a rule string produced by
 * RecurrenceRuleBuilder. syncFirstDayOfWeek stores a first-day-of-week value in AppSettings, and
 * those two methods read it back and pass it to the rule builder, falling back to MO until it has
 * been synced. Both network methods run their requests on the io scheduler and report back only
 * through AppSettings or a callback.
 */
package app.events;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.BooleanCallback;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.events.model.DaysOfWeek;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.EventParticipant;
import com.evrizo.mobile.android.rx.services.events.model.RecurringType;
import com.evrizo.mobile.android.rx.services.events.model.WeekPosition;
import com.evrizo.mobile.android.ui.adapter.EventView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import api.ApiClient;
import io.reactivex.schedulers.Schedulers;
import logging.Logger2;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class EventUtils {
    /**
     * Log tag for every Logger2 call in this class; its text does not match the class name, so
     * search logs for this exact string.
     */
    private static String TAG = "EventsUtil";

    /**
     * Wraps the event and sets the view's start and end from the event's own date-time strings,
     * parsed with DateFormatter.parseDate. The recurrence text is built with isFormatDate false,
     * so the series end date is parsed without applying the event's time zone. getNextOccurrence
     * calls this first and then overwrites the dates for a recurring match.
     */
    public static EventView createEventView(Event event) {
        EventView eventView = new EventView(event);
        Calendar calendar = Calendar.getInstance();
        // setTime sets every field from the parsed instant, so clear() has no effect on the
        // result; the calendar only converts the Date. The same pattern is repeated for the end
        // date.
        calendar.clear();
        calendar.setTime(DateFormatter.parseDate(event.getStartDateTime()));
        eventView.setStartDate(calendar.getTime());

        calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTime(DateFormatter.parseDate(event.getEndDateTime()));
        eventView.setEndDate(calendar.getTime());
        eventView.setFormattedRecurrenceText(getRecurrenceDescription(event, false));
        return eventView;
    }

    /**
     * Requests the first day of week only when the enhanced-conference flag is already on.
     * Otherwise nothing is fetched, and readers of FirstDayOfWeek keep getting their MO default or
     * the previously stored value.
     */
    public static void syncFirstDayOfWeek() {
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)) {
            ApiClient.getInstance(EvrizoApplication.getInstance()).fetchFirstDayOfWeek()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<Object>() {
                        // Failures are dropped silently, leaving any previously stored first day
                        // of week in place.
                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Object o) {
                            // The response is cast to String, and a null or empty value is ignored
                            // so a blank answer never overwrites the setting. The value is staged
                            // with setPendingValue and then committed; both calls are made here,
                            // in that order.
                            if (!TextUtils.isEmpty((String) o)) {
                                AppSettings.getInstance().setPendingValue(AppSettings.SettingKey.FirstDayOfWeek, (String)o);
                                AppSettings.getInstance().commitChanges();
                            }
                        }

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }

    }

    /**
     * Reports through the callback whether enhanced conferences are available. When the stored
     * flag is already true, the callback fires at once on the caller's thread. Otherwise the
     * server is asked and the callback fires later on an io thread, so callers that touch the UI
     * must switch threads themselves. A null callback is allowed and only skips the notification.
     */
    public static void checkEnhancedConferences(final BooleanCallback callback) {

        Logger2.info(TAG, "checkIfEnhancedConferences");

        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)) {
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            ApiClient.getInstance(EvrizoApplication.getInstance())
                    .fetchConferenceEnhanced()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<Boolean>() {

                        // A failed request is reported as no support and leaves the stored flags
                        // untouched, so the next call asks the server again.
                        @Override
                        public void onError(Throwable e) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }

                        @Override
                        public void onNext(Boolean hasEnhancedConferences) {
                            // Only a positive answer is persisted: the enhanced flag is set and
                            // the plain conference flag is cleared, so later calls take the
                            // synchronous branch. A negative answer changes no settings, so every
                            // later call queries the server again.
                            if (hasEnhancedConferences) {
                                AppSettings.getInstance().setBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, true);
                                AppSettings.getInstance().setBoolean(AppSettings.SettingKey.FeatureConference, false);
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        }

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Returns midnight of the date of the series' final occurrence, searching from occurrence
     * number dayIndex (1-based). It returns null when the event, time zone, start or end is
     * missing, when dayIndex is not positive, when the event does not recur, when the rule fails
     * to parse, or when no occurrence remains after skipping.
     */
    public static Date calculateEndDayOfEvent(Event eventObject, int dayIndex) {
        if (eventObject == null || dayIndex <= 0 || TextUtils.isEmpty(eventObject.getTimeZone()) || TextUtils.isEmpty(eventObject.getStartDateTime()) || TextUtils.isEmpty(eventObject.getEndDateTime())) {
            return null;
        }

        Logger2.debug(TAG, "calculateEndDayOfEvent -> " + eventObject.getRecurringType() + " , EventObject : " + eventObject.toJson());
        Calendar endCalendar = null;

        if (eventObject.getRecurringType() != RecurringType.NONE) {
            // The rule is rebuilt from the event's structured fields rather than taken from
            // getRRule, using the stored first day of week with MO as the fallback.
            String rule = RecurrenceRuleBuilder.buildRule(eventObject, AppSettings.getInstance().getString(AppSettings.SettingKey.FirstDayOfWeek, "MO"));
            try {
                RecurrenceRule recur = new RecurrenceRule(rule);
                Calendar startDate = Calendar.getInstance();
                startDate.setTime(DateFormatter.parseDate(eventObject.getStartDateTime()));
                // The iterator is anchored at the event's start instant in the event's own time
                // zone, so occurrences fall on that zone's calendar days.
                DateTime dateTime = new DateTime(TimeZone.getTimeZone(eventObject.getTimeZone()), startDate.getTimeInMillis());
                RecurrenceRuleIterator it = recur.iterator(dateTime);
                // skip the first occurrences and keep the last remaining one
                it.skip(dayIndex - 1);
                DateTime date = null;
                // Draining the iterator leaves date at the last occurrence of the whole series,
                // not at occurrence dayIndex. For a COUNT=5 rule and dayIndex 3, two occurrences
                // are skipped, the loop visits occurrences 3, 4 and 5, and the fifth is kept. If
                // skipping consumes every occurrence, date stays null.
                while (it.hasNext()) {
                    date = it.nextDateTime();
                }

                if (date != null) {
                    // The parsed end date-time is only the base for buildCalendar; its date fields
                    // are replaced by the occurrence's, and its time fields are zeroed just below.
                    endCalendar = buildCalendar(DateFormatter.parseDate(eventObject.getEndDateTime()), date);
                    // Zeroing the time fields after the date swap makes the result the start of
                    // that day in the device's default time zone.
                    endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    endCalendar.set(Calendar.MINUTE, 0);
                    endCalendar.set(Calendar.SECOND, 0);
                    endCalendar.set(Calendar.MILLISECOND, 0);
                }

            } catch (InvalidRecurrenceRuleException | IllegalArgumentException e) {
                // A malformed rule is only printed; the method then falls through and returns
                // null.
                e.printStackTrace();
            }
        }

        if (endCalendar != null) {
            return endCalendar.getTime();
        }

        return null;
    }

    /**
     * Finds the first occurrence, from one day before now onward, that has not completely ended,
     * and returns a view whose start and end are that occurrence's times. It returns null if the
     * event has no organizer, nothing qualifies, or the rule is invalid. Unlike the other
     * expanders here, this one uses the event's own RRule string directly.
     */
    public static EventView getNextOccurrence(Event event) {

        Logger2.debug(TAG, "getNextOccurrence -> " + event.getRecurringType() + " , EventObject : " + event.toString());
        EventParticipant organizer = event.getOrganizer();

        if (organizer == null) {
            return null;
        }

        String rule = event.getRRule();
        TimeZone timeZone = TimeZone.getTimeZone(event.getTimeZone());
        Date startDate = DateFormatter.parseDate(event.getStartDateTime());
        Date endDate = DateFormatter.parseDate(event.getEndDateTime());
        // The original duration is reused for every occurrence. For example, a 10:00 to 11:30
        // event gives 5,400,000 ms, so each occurrence ends 90 minutes after it starts.
        long eventDuration = endDate.getTime() - startDate.getTime();
        EventView eventView = null;

        // The event is treated as single when its type is NONE or it has no rule text, even if the
        // type says it recurs.
        if (event.getRecurringType() == RecurringType.NONE || TextUtils.isEmpty(rule)) {
            // Wrapping the start in a DateTime and reading its timestamp back yields the same
            // instant, so startCal is simply the event start.
            DateTime mainRecurrenceItem = new DateTime(startDate.getTime());
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(mainRecurrenceItem.getTimestamp());

            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(startCal.getTimeInMillis() + eventDuration);
            // A single event qualifies while its start or end still lies in the future, so an
            // event already in progress is still returned with its original dates.
            if (isTimeValid(startCal, endCal)) {
                eventView = createEventView(event);
            }

        } else {
            try {
                RecurrenceRule recur = new RecurrenceRule(rule);
                Date date = DateFormatter.parseDate(event.getStartDateTime());
                DateTime dateTime = new DateTime(timeZone, date.getTime());
                RecurrenceRuleIterator it = recur.iterator(dateTime);
                // start searching one day before now
                Calendar itStartCal = Calendar.getInstance();
                // Fast-forwarding to one day before now keeps an occurrence that began recently
                // and may still be running; occurrences that already ended are rejected by
                // isTimeValid below. An occurrence that started more than a day ago is skipped
                // even if it is still running.
                itStartCal.add(Calendar.DAY_OF_YEAR, -1);
                it.fastForward(itStartCal.getTimeInMillis());
                while (it.hasNext()) {
                    DateTime occurrence = it.nextDateTime();
                    Calendar calStart = Calendar.getInstance();
                    calStart.setTimeInMillis(occurrence.getTimestamp());

                    Calendar end = Calendar.getInstance();
                    end.setTimeInMillis(calStart.getTimeInMillis() + eventDuration);

                    // The first occurrence with a future start or end wins, and the loop stops
                    // there. A bounded rule whose occurrences are all past exhausts the iterator
                    // and leaves eventView null.
                    if (isTimeValid(calStart, end)) {
                        // createEventView fills in the series' original dates and recurrence text;
                        // the next two lines replace the dates with this occurrence's times.
                        eventView = createEventView(event);
                        eventView.setStartDate(calStart.getTime());
                        eventView.setEndDate(end.getTime());
                        break;
                    }
                }
            } catch (InvalidRecurrenceRuleException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return eventView;
    }

    /**
     * Returns true when either instant is later than the current time, i.e. the span has not fully
     * ended; null input gives false. For a span that started an hour ago and ends in an hour, the
     * end test passes and the result is true.
     */
    private static boolean isTimeValid(Calendar calStart, Calendar end) {
        boolean isTimeValid = false;
        if (calStart == null || end == null) {
            return isTimeValid;
        }

        if (calStart.getTimeInMillis() > System.currentTimeMillis() || end.getTimeInMillis() > System.currentTimeMillis()) {
            isTimeValid = true;
        }

        Logger2.debug(TAG, "isTimeValid Start : " + DateFormatter.formatCalendar(calStart) + " , End : " + DateFormatter.formatCalendar(end) + " -> " + isTimeValid);

        return isTimeValid;
    }

    /**
     * Return the start time of the first occurrence for this recurring event
     *
     * @return start time
     */

    public static Date getRecurringStartTime(Event eventObject) {
        // Only recurring events produce a result; a NONE type, a blank start or end, or an
        // unparseable rule all yield null.
        if (eventObject == null || TextUtils.isEmpty(eventObject.getStartDateTime()) || TextUtils.isEmpty(eventObject.getEndDateTime())) {
            return null;
        }

        Logger2.debug(TAG, "getStartTimeOfRecurringEvent -> " + eventObject.getRecurringType() + " , EventObject : " + eventObject.toJson());
        Calendar startCalendar = null;

        if (eventObject.getRecurringType() != RecurringType.NONE) {
            String rule = RecurrenceRuleBuilder.buildRule(eventObject, AppSettings.getInstance().getString(AppSettings.SettingKey.FirstDayOfWeek, "MO"));
            try {
                RecurrenceRule recur = new RecurrenceRule(rule);
                Calendar startDate = Calendar.getInstance();
                // The start is parsed with parseDateTime here, whereas the other two expanders use
                // parseDate. The iterator is also created without the event's time zone.
                startDate.setTime(DateFormatter.parseDateTime(eventObject.getStartDateTime()));
                DateTime dateTime = new DateTime(startDate.getTimeInMillis());
                RecurrenceRuleIterator it = recur.iterator(dateTime);
                // Only the first generated occurrence is read. Its calendar date is combined with
                // the time of day of the parsed start through buildCalendar.
                if (it.hasNext()) {
                    DateTime date = it.nextDateTime();
                    startCalendar = buildCalendar(DateFormatter.parseDateTime(eventObject.getStartDateTime()), date);
                }

            } catch (InvalidRecurrenceRuleException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (startCalendar != null) {
            return startCalendar.getTime();
        }

        return null;
    }

    /**
     * Keeps the hour, minute, second and millisecond of base and replaces year, month and day with
     * the iterator date's fields, in the device's default time zone. The three-argument
     * Calendar.set leaves the time fields alone, which is what lets callers keep the event's time
     * of day.
     */
    private static Calendar buildCalendar(Date base, DateTime date) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.clear();
        startCalendar.setTime(base);
        startCalendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
        return startCalendar;
    }


    /**
     * Builds the localized recurrence sentence from the event's structured fields. It returns an
     * empty string for types not listed, for a weekly interval below 1, and for monthly or yearly
     * events that have neither a usable day of month nor a week position.
     */
    public static String getRecurrenceDescription(Event event, boolean isFormatDate) {
        Date endDate = null;
        // endDate stays null when the event has no series end. Every branch that formats it is
        // guarded by the same emptiness check on getEndDate.
        if (!TextUtils.isEmpty(event.getEndDate())) {
            if (isFormatDate) {
                // With isFormatDate true, the end date is interpreted in the event's time zone via
                // parseCalendar; otherwise plain parseDate is used.
                endDate = DateFormatter.parseCalendar(event.getEndDate(), event.getTimeZone()).getTime();
            } else {
                endDate = DateFormatter.parseDate(event.getEndDate());
            }
        }

        switch (event.getRecurringType()) {

            case DAILY: {

                String recurrenceText;
                if (!TextUtils.isEmpty(event.getEndDate())) {

                    // Any interval above 1 selects the template that takes the interval as its
                    // first argument; an interval of 1, 0 or a negative value uses the every-day
                    // wording.
                    if (event.getInterval() > 1) {
                        recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_days), event.getInterval(), formatDate(endDate));
                    } else {
                        recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_day), formatDate(endDate));
                    }


                } else {
                    if (event.getInterval() > 1) {
                        recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_days_no_end), event.getInterval());
                    } else {
                        recurrenceText = EvrizoApplication.getInstance().getString(R.string.occurs_every_day_no_end);
                    }
                }


                return recurrenceText;

            }
            case WEEKLY: {

                String recurrenceText;
                // Interval 1 and intervals above 1 use separate templates. For example, interval 2
                // with days MO and FR and no end fills the every-x-weeks template with 2 and the
                // joined day names.
                if (event.getInterval() == 1) {
                    if (TextUtils.isEmpty(event.getEndDate())) {
                        recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_week_x_days_no_end_time), formatWeekDays(event.getDaysOfWeek()));
                    } else {
                        recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_week_x_days), formatWeekDays(event.getDaysOfWeek()), formatDate(endDate));

                    }
                } else if (event.getInterval() > 1) {
                    if (TextUtils.isEmpty(event.getEndDate())) {
                        recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_week_days_no_end_time), event.getInterval(), formatWeekDays(event.getDaysOfWeek()));
                    } else {
                        recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_week_days), event.getInterval(), formatWeekDays(event.getDaysOfWeek()), formatDate(endDate));
                    }
                } else {
                    // A weekly interval of 0 or a negative value has no wording.
                    recurrenceText = "";
                }

                return recurrenceText;
            }
            // The three monthly types share one text path, and the fields decide the wording: a
            // positive day of month takes precedence, then a week position with its weekdays.
            case MONTHLY:
            case MONTHLY_RELATIVE:
            case MONTHLY_ABSOLUTE: {
                String recurrenceText;

                if (TextUtils.isEmpty(event.getEndDate())) {

                    // Any interval other than 1, including 0, goes to the x-months templates,
                    // unlike the weekly case, which needs an interval above 1.
                    if (event.getInterval() == 1) {
                        if (event.getDayOfMonth() != null && event.getDayOfMonth() > 0) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_month_on_x_day_no_end), event.getDayOfMonth());
                        } else {
                            if (event.getWeekPosition() != WeekPosition.NONE) {
                                recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_month_on_weekday_no_end), getWeekPositionName(event.getWeekPosition()), formatWeekDays(event.getDaysOfWeek()));
                            } else {
                                recurrenceText = "";
                            }
                        }
                    } else {
                        if (event.getDayOfMonth() != null && event.getDayOfMonth() > 0) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_x_months_on_x_day_no_end), event.getInterval(), event.getDayOfMonth());
                        } else {
                            if (event.getWeekPosition() != WeekPosition.NONE) {
                                recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_monthz_on_x_day_no_end), event.getInterval(), getWeekPositionName(event.getWeekPosition()), formatWeekDays(event.getDaysOfWeek()));
                            } else {
                                recurrenceText = "";
                            }
                        }
                    }
                } else {
                    if (event.getInterval() == 1) {
                        if (event.getDayOfMonth() != null && event.getDayOfMonth() > 0) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_month_on_x_day_with_end), event.getDayOfMonth(), formatDate(endDate));
                        } else {
                            if (event.getWeekPosition() != WeekPosition.NONE) {
                                recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_month_on_weekday_with_end), getWeekPositionName(event.getWeekPosition()), formatWeekDays(event.getDaysOfWeek()), formatDate(endDate));

                            } else {
                                recurrenceText = "";
                            }
                        }
                    } else {
                        if (event.getDayOfMonth() != null && event.getDayOfMonth() > 0) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_x_months_on_x_day_with_end), event.getInterval(), event.getDayOfMonth(), formatDate(endDate));
                        } else {
                            if (event.getWeekPosition() != WeekPosition.NONE) {
                                recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_monthz_on_x_day_with_end), event.getInterval(), getWeekPositionName(event.getWeekPosition()), formatWeekDays(event.getDaysOfWeek()), formatDate(endDate));
                            } else {
                                recurrenceText = "";
                            }
                        }
                    }
                }
                return recurrenceText;
            }
            // The day-and-month form needs no week position plus a positive day and month.
            // Otherwise a week position selects the "on the" form, which passes getMonthOfYear
            // straight to getMonthName.
            case YEARLY:
            case YEARLY_ABSOLUTE:
            case YEARLY_RELATIVE: {
                String recurrenceText;
                if (TextUtils.isEmpty(event.getEndDate())) {
                    if (event.getInterval() == 1) {
                        if (event.getWeekPosition() == WeekPosition.NONE && event.getDayOfMonth() != null && event.getMonthOfYear() != null && event.getDayOfMonth() > 0 && event.getMonthOfYear() > 0) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_year_no_end_time), getMonthName(event.getMonthOfYear()), event.getDayOfMonth());
                        } else if (event.getWeekPosition() != WeekPosition.NONE) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_year_on_the_no_end_time), getWeekPositionName(event.getWeekPosition()), formatWeekDays(event.getDaysOfWeek()), getMonthName(event.getMonthOfYear()));
                        } else {
                            recurrenceText = "";
                        }
                    } else {
                        if (event.getWeekPosition() == WeekPosition.NONE && event.getDayOfMonth() != null && event.getMonthOfYear() != null && event.getDayOfMonth() > 0 && event.getMonthOfYear() > 0) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_year_no_end_time), event.getInterval(), getMonthName(event.getMonthOfYear()), event.getDayOfMonth());
                        } else if (event.getWeekPosition() != WeekPosition.NONE) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_year_on_the_no_end_time), event.getInterval(), getWeekPositionName(event.getWeekPosition()), formatWeekDays(event.getDaysOfWeek()), getMonthName(event.getMonthOfYear()));
                        } else {
                            recurrenceText = "";
                        }
                    }
                } else {
                    if (event.getInterval() == 1) {
                        if (event.getWeekPosition() == WeekPosition.NONE && event.getDayOfMonth() != null && event.getMonthOfYear() != null && event.getDayOfMonth() > 0 && event.getMonthOfYear() > 0) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_year_with_end_time), getMonthName(event.getMonthOfYear()), event.getDayOfMonth(), formatDate(endDate));
                        } else if (event.getWeekPosition() != WeekPosition.NONE) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_year_on_the_with_end_time), getWeekPositionName(event.getWeekPosition()), formatWeekDays(event.getDaysOfWeek()), getMonthName(event.getMonthOfYear()), formatDate(endDate));
                        } else {
                            recurrenceText = "";
                        }
                    } else {
                        if (event.getWeekPosition() == WeekPosition.NONE && event.getDayOfMonth() != null && event.getMonthOfYear() != null && event.getDayOfMonth() > 0 && event.getMonthOfYear() > 0) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_year_with_end_time), event.getInterval(), getMonthName(event.getMonthOfYear()), event.getDayOfMonth(), formatDate(endDate));
                        } else if (event.getWeekPosition() != WeekPosition.NONE) {
                            recurrenceText = String.format(EvrizoApplication.getInstance().getString(R.string.occurs_every_x_year_on_the_with_end_time), event.getInterval(), getWeekPositionName(event.getWeekPosition()), formatWeekDays(event.getDaysOfWeek()), getMonthName(event.getMonthOfYear()), formatDate(endDate));
                        } else {
                            recurrenceText = "";
                        }

                    }
                }
                return recurrenceText;
            }
            // NONE and any other unlisted type have no recurrence sentence.
            default:
                return "";
        }
    }

    /**
     * Joins the localized names of the given day codes with ", ". For example, MO and WE become
     * the Monday and Wednesday strings separated by a comma. The Day code maps to the
     * enumerated-day-of-month string, and a null or empty list gives an empty string.
     */
    private static String formatWeekDays(List<String> weekDays) {
        StringBuilder stringBuilder = new StringBuilder();

        if (weekDays != null && weekDays.size() > 0) {
            int count = 0;
            for (String day : weekDays) {
                count += 1;
                switch (DaysOfWeek.stringToEnum(day)) {
                    case MO:
                        stringBuilder.append(EvrizoApplication.getInstance().getString(R.string.monday));
                        break;
                    case TU:
                        stringBuilder.append(EvrizoApplication.getInstance().getString(R.string.tuesday));
                        break;
                    case WE:
                        stringBuilder.append(EvrizoApplication.getInstance().getString(R.string.wednesday));
                        break;
                    case TH:
                        stringBuilder.append(EvrizoApplication.getInstance().getString(R.string.thursday));
                        break;
                    case FR:
                        stringBuilder.append(EvrizoApplication.getInstance().getString(R.string.friday));
                        break;
                    case SA:
                        stringBuilder.append(EvrizoApplication.getInstance().getString(R.string.saturday));
                        break;
                    case SU:
                        stringBuilder.append(EvrizoApplication.getInstance().getString(R.string.sunday));
                        break;
                    case Day:
                        stringBuilder.append(EvrizoApplication.getInstance().getString(R.string.enumarated_day_of_month));
                }

                // count tracks the position in the list so that no separator follows the last
                // entry. The separator is still added after an entry whose enum value has no case
                // above.
                if (count < weekDays.size()) {
                    stringBuilder.append(", ");
                }
            }
        }
        return stringBuilder.toString();
    }

    private static String formatDate(Date date) {
        // Uses the device's date format for the current locale.
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(EvrizoApplication.getInstance());
        return dateFormat.format((Object) date);
    }

    /**
     * monthIndex is 1-based: 1 returns the first entry of the months array and 12 the twelfth; 0
     * or a negative index gives an empty string.
     */
    private static String getMonthName(int monthIndex) {
       String[] monthNames = EvrizoApplication.getInstance().getResources().getStringArray(R.array.months);
        if (monthIndex > 0) {
            return monthNames[monthIndex - 1];
        }
        return "";
    }

    /**
     * Uses entry ordinal minus one of the week_position array, so the constant with ordinal 0 gets
     * an empty string and ordinal 1 gets the first entry. This matches the ordinal numbering
     * RecurrenceRuleBuilder writes into BYSETPOS for every position except LAST.
     */
    private static String getWeekPositionName(WeekPosition weekPosition) {
        String[] weekPositionNames = EvrizoApplication.getInstance().getResources().getStringArray(R.array.week_position);
        if (weekPosition.ordinal() > 0) {
            return weekPositionNames[weekPosition.ordinal() - 1];
        }
        return "";
    }

}
