/*
 * Holds the start and end of an event being created or edited and keeps three things in step: the
 * two Calendar fields, the ISO strings stored on the bound Event, and the date and time texts in
 * the layout. setBinding, setCalendarInfo and init must be called before reloadDates, which reads
 * the event's times into the calendars or fills in defaults. Each date or time picker choice goes
 * through adjustTimes, which moves the end so the range stays ordered and within a maximum gap.
 * The picker then writes both times back to the event, redraws and notifies the listener.
 * isInputValid checks the result.
 */
package app.event.viewmodel;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;

import app.databinding.EventBinding;
import app.events.EventUtils;
import animation.PulseAnimator;
import calendar.CalendarInfo;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.RecurrenceRangeType;
import com.evrizo.mobile.android.rx.services.events.model.RecurringType;
import com.evrizo.mobile.android.rx.services.events.model.Reminder;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import logging.Logger2;

public class CreateEventViewModel extends ViewModel {

    private Context context;

    private EventBinding binding;
    private EventEditListener listener;
    /**
     * Optional lower bound used by isInputValid. When null, the start must simply lie in the
     * future.
     */
    private Date limitDate = null;
    /**
     * Supplies the time zone id used to parse the event's ISO strings and the name shown in the
     * time zone text. Most methods dereference it without a null check, so it must be set first.
     */
    private CalendarInfo calendar;
    /**
     * The working start and end. The pickers read and modify these directly, and reloadDates may
     * replace them with freshly parsed instances.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();


    public void init(Context context, EventEditListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void reloadDates() {
        // The start is synced first because a missing end defaults to one hour after the start.
        syncStartTime();
        syncEndTime();

        binding.startTimeText.setText(formatTime(true));
        binding.endTimeText.setText(formatTime(false));
        binding.startDateText.setText(formatDate(true));
        binding.endDateText.setText(formatDate(false));
        logTimeZones();
    }


    public void editNote() {

        final EditText input = new EditText(context);
        // Seeds the dialog with the current note so that editing keeps the existing text.
        if (!TextUtils.isEmpty(binding.getEvent().getNote())) {
            input.setText(binding.getEvent().getNote());
        }

        new AlertDialog.Builder(context)
                .setTitle(EvrizoApplication.getInstance().getString(R.string.Note))
                .setView(input)
                .setPositiveButton(EvrizoApplication.getInstance().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK the note goes to both the visible text and the event before the
                        // listener is told. Cancel leaves both untouched.
                        String note = String.valueOf(input.getText());
                        binding.notesText.setText(note);
                        binding.getEvent().setNote(note);
                        listener.onNoteChanged();
                    }
                })
                .setNegativeButton(EvrizoApplication.getInstance().getString(R.string.button_cancel), null)
                .create()
                .show();
    }

    private void syncEndTime() {
        if (binding.getEvent().getEndDateTime() != null) {
            // An existing end is parsed in the calendar's zone. Otherwise the end is set to start
            // plus one hour and written back, so the event and the calendars agree; a 10:30 start
            // gives an 11:30 end.
            endCalendar = DateFormatter.parseCalendar(binding.getEvent().getEndDateTime(), calendar.timeZoneId);
        } else {
            endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + TimeUnit.HOURS.toMillis(1));
            binding.getEvent().setEndDateTime(DateFormatter.formatIso(endCalendar.getTime()));
        }
    }

    private void syncStartTime() {

        if (binding.getEvent().getStartDateTime() != null) {
            // Without a stored start, the current time is pushed to the next half-hour boundary
            // and stored on the event as the default start.
            startCalendar = DateFormatter.parseCalendar(binding.getEvent().getStartDateTime(), calendar.timeZoneId);
        } else {
            roundToNextHalfHour(startCalendar);
            binding.getEvent().setStartDateTime(DateFormatter.formatIso(startCalendar.getTime()));
        }
    }

    public void alignRecurrence(Event event) {
        // Only recurring events that have a recurrence end date are adjusted. Without a calendar
        // time zone, the end date is left as it is.
        if (event == null || (event.getRecurrenceRangeType() == RecurrenceRangeType.NONE) || TextUtils.isEmpty(event.getEndDate())) {
            return;
        }
        String timeZone = calendar != null ? calendar.timeZoneId : "";
        if (!TextUtils.isEmpty(timeZone)) {
            Calendar end = DateFormatter.parseCalendar(event.getEndDate(), timeZone);
            Calendar start = DateFormatter.parseCalendar(event.getStartDateTime(), timeZone);
            // Copies the start's time of day onto the recurrence end date: with a 09:30:00 start,
            // an end at midnight becomes 09:30:00 on that same day. The result is formatted with
            // the event's own time zone.
            end.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
            end.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
            end.set(Calendar.SECOND, start.get(Calendar.SECOND));
            end.set(Calendar.MILLISECOND, start.get(Calendar.MILLISECOND));
            event.setEndDate(DateFormatter.formatWithZone(end, event.getTimeZone()));
        }
    }

    public void updateNextOccurrence(Event event) {
        // Applies only to recurrences limited by an occurrence count. EventUtils works out the day
        // of the last occurrence, which becomes the end date, cut to the minute and then given the
        // start's time of day.
        if (event != null && event.getNumberOfOccurrences() > 0) {
            Date endDay = EventUtils.calculateEndDayOfEvent(event, event.getNumberOfOccurrences());
            if (endDay != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDay);
                DateFormatter.truncateToMinute(cal);
                event.setEndDate(DateFormatter.formatIso(cal.getTime()));
                alignRecurrence(event);
            }
        }
    }

    private void showEndDateTime() {
        binding.endDateText.setText(formatDate(false));
        binding.endTimeText.setText(formatTime(false));
    }

    private void showStartDateTime() {
        binding.startDateText.setText(formatDate(true));
        binding.startTimeText.setText(formatTime(true));
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onDatesChanged();
        }
    }

    public String formatDate(boolean startDate) {
        Calendar calendarToFormat = startDate ? startCalendar : endCalendar;
        // Gives the abbreviated weekday name followed by the locale's medium date, both taken from
        // the chosen calendar.
        return DateFormat.format("EEE", calendarToFormat.getTime()) + ", " +
                DateFormat.getMediumDateFormat(context).format(calendarToFormat.getTime());
    }

    public String formatTime(boolean isStart) {
        Calendar target = isStart ? startCalendar : endCalendar;
        return DateFormat.getTimeFormat(context).format(target.getTime());
    }

    public String recurrenceSummary() {
        if (binding.getEvent().getRecurringType() == RecurringType.NONE) {
            // A non-recurring event shows this fixed string resource. Otherwise EventUtils builds
            // the description from the bound event.
            return context.getString(R.string.presence_activity_never_ends);
        }
        return EventUtils.getRecurrenceDescription(binding.getEvent(), true);
    }

    public String reminderLabel(int offsetMinutes) {
        String[] labels = getReminderLabels();
        // Maps a reminder offset in minutes to an entry of the reminder_time array: five minutes
        // to index 1, ten to index 2, and so on up to thirty at index 6. Any other value falls
        // back to index 0, so the array order must match these indexes.
        Reminder value = Reminder.valueOf(offsetMinutes);
        switch (value) {
            case FIVE:
                return labels[1];
            case TEN:
                return labels[2];
            case FIFTEEN:
                return labels[3];
            case TWENTY:
                return labels[4];
            case TWENTY_FIVE:
                return labels[5];
            case THIRTY:
                return labels[6];
            default:
                return labels[0];
        }
    }

    public boolean isInputValid() {
        boolean futureStart = false;
        boolean validRange = false;

        if (startCalendar != null) {
            // The start is converted from the event's time zone to the device's before being
            // compared with the device clock.
            TimeZone device = TimeZone.getDefault();
            TimeZone eventZone = TimeZone.getTimeZone(calendar.timeZoneId);
            Date normalizedStart = DateFormatter.convertTimeZone(startCalendar.getTime(), eventZone, device);

            if (limitDate != null) {
                Date now = new Date();
                // With a limit date, the bound is whichever of the limit and now is earlier, and a
                // start equal to it still counts; a limit one hour ago accepts a start half an
                // hour ago. Without a limit, the start must be strictly later than now.
                Date compareTo = limitDate.before(now) ? limitDate : now;
                futureStart = normalizedStart.equals(compareTo) || normalizedStart.after(compareTo);
            } else if (normalizedStart.getTime() > System.currentTimeMillis()) {
                futureStart = true;
            }

            validRange = isRangeValid();
            // As a side effect, the repeat layout is shown only when the range check fails.
            setSummaryVisible(!validRange);
        }

        return futureStart && validRange;
    }

    private boolean isRangeValid() {
        // Compares the start with the recurrence end date, both cut to the minute, so seconds
        // never decide the result. An empty end date always passes.
        if (!TextUtils.isEmpty(binding.getEvent().getEndDate())) {
            Calendar start = DateFormatter.parseCalendar(binding.getEvent().getStartDateTime(), calendar.timeZoneId);
            DateFormatter.truncateToMinute(start);

            Calendar end = DateFormatter.parseCalendar(binding.getEvent().getEndDate(), calendar.timeZoneId);
            DateFormatter.truncateToMinute(end);

            if (start.after(end)) {
                return false;
            }
        }
        return true;
    }

    private void setSummaryVisible(boolean show) {
        binding.repeatLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshDisplay() {
        showStartDateTime();
        showEndDateTime();
        showTimeZone();
        // The start may have moved, so an occurrence-count end date is recomputed before the
        // recurrence text is rebuilt.
        updateNextOccurrence(binding.getEvent());
        binding.recurrenceText.setText(recurrenceSummary());
    }

    public void showDatePicker(boolean dialogStart) {
        // base is the live start or end calendar, not a copy. adjustTimes reads it as the previous
        // value before the field it refers to is overwritten.
        final Calendar base = dialogStart ? startCalendar : endCalendar;

        int yr = base.get(Calendar.YEAR);
        int mo = base.get(Calendar.MONTH);
        int dd = base.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Logger2.log("amk", "Selected Date is : Year: " + yr + " Month: " + mo + " Day: " + dd);

                Calendar updated = Calendar.getInstance();
                // The new calendar keeps base's time of day and takes only the picked year, month
                // and day. The picker's month is zero-based, like Calendar.MONTH.
                updated.setTime(base.getTime());  // clone time base onto new date
                updated.set(Calendar.YEAR, year);
                updated.set(Calendar.MONTH, month);
                updated.set(Calendar.DAY_OF_MONTH, day);

                adjustTimes(base, updated, dialogStart, true);

                // Editing the start can move the end as well, so both times are written back.
                // Editing the end leaves the start unchanged.
                if (dialogStart) {
                    binding.getEvent().setStartDateTime(DateFormatter.formatIso(startCalendar.getTime()));
                    binding.getEvent().setEndDateTime(DateFormatter.formatIso(endCalendar.getTime()));
                } else {
                    binding.getEvent().setEndDateTime(DateFormatter.formatIso(endCalendar.getTime()));
                }

                refreshDisplay();
                PulseAnimator.scale(dialogStart ? binding.startDateText : binding.endDateText, 0.95f, 1.05f).start();

                notifyListener();
            }
        }, yr, mo, dd);

        Date today = new Date();
        // The picker cannot go earlier than the current start or now, whichever is earlier, so a
        // start already in the past stays selectable.
        long minimumTime = startCalendar.getTime().before(today)
                ? startCalendar.getTimeInMillis() : today.getTime();

        picker.getDatePicker().setMinDate(minimumTime);
        picker.show();
    }

    public void showTimePicker(boolean editingStart) {
        Calendar working = editingStart ? startCalendar : endCalendar;

        int min = working.get(Calendar.MINUTE);
        int hr = working.get(Calendar.HOUR_OF_DAY);

        TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int min) {
                Calendar updated = Calendar.getInstance();
                updated.setTime(working.getTime());  // clone date from working, apply time
                updated.set(Calendar.MINUTE, min);
                updated.set(Calendar.HOUR_OF_DAY, hour);

                // Passing false marks this as a time edit, which changes how adjustTimes repairs
                // an end that falls before the start.
                adjustTimes(working, updated, editingStart, false);

                if (editingStart) {
                    binding.getEvent().setStartDateTime(DateFormatter.formatIso(startCalendar.getTime()));
                    binding.getEvent().setEndDateTime(DateFormatter.formatIso(endCalendar.getTime()));
                } else {
                    binding.getEvent().setEndDateTime(DateFormatter.formatIso(endCalendar.getTime()));
                }

                refreshDisplay();
                PulseAnimator.scale(editingStart ? binding.startTimeText : binding.endTimeText, 0.95f, 1.05f).start();

                notifyListener();
            }
        }, hr, min, DateFormat.is24HourFormat(EvrizoApplication.getInstance()));

        timePickerDialog.show();
    }

    /**
     * Applies chosen to the start or the end and repairs the other side. shift is the duration
     * before the edit (old end minus old start), taken before the field is overwritten. When the
     * end is still after the start and within getMaxGapMillis, a start edit keeps the duration:
     * start 10:00, end 11:30, start moved to 13:00 gives end 14:30. A zero or negative duration
     * falls back to the default of 60 minutes.
     */
    private void adjustTimes(Calendar previous, Calendar chosen, boolean isStart, boolean isDate) {
        long shift;
        boolean crossDay = false;
        boolean endAfterStart;

        if (isStart) {
            shift = endCalendar.getTimeInMillis() - previous.getTimeInMillis();
            endAfterStart = endCalendar.getTime().after(chosen.getTime());

            startCalendar.setTime(chosen.getTime());
        } else {
            shift = previous.getTimeInMillis() - startCalendar.getTimeInMillis();
            // For an end edit the start never changes, so only the new end's relation to the
            // current start matters.
            endAfterStart = chosen.getTime().after(startCalendar.getTime());

            // the end was moved to an earlier day
            crossDay = previous.get(Calendar.YEAR) > chosen.get(Calendar.YEAR) ||
                       previous.get(Calendar.DAY_OF_YEAR) > chosen.get(Calendar.DAY_OF_YEAR);

            endCalendar.setTime(chosen.getTime());
        }

        // The gap is measured after the edit is applied, so the new range is what gets compared
        // with the maximum span.
        boolean gapOK = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis() <= getMaxGapMillis();

        if (gapOK && endAfterStart) {
            // Equal times get a five-minute end so that the range is never empty.
            if (endCalendar.getTime().equals(startCalendar.getTime())) {
                endCalendar.add(Calendar.MINUTE, 5); // tiny pad
            } else if (isStart) {
                long safeShift = shift > 0 ? shift : TimeUnit.MINUTES.toMillis(getDefaultDuration());
                endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + safeShift);
            }
        } else {
            // Repairs an end that is not after the start. An end time edit resets the end to start
            // plus 60 minutes. A date edit that moved the end to an earlier day uses start plus 60
            // minutes, or start plus 5 if that runs into the next day; a 23:30 start gives 23:35.
            // Every other case, including all start edits, restores the previous duration.
            if (!endAfterStart) {
                // the end is not after the start
                if (!isDate && !isStart) {
                    endCalendar.setTime(startCalendar.getTime());
                    endCalendar.add(Calendar.MINUTE, getDefaultDuration());
                } else if (crossDay) {
                    Calendar shifted = Calendar.getInstance();
                    shifted.setTimeInMillis(startCalendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(getDefaultDuration()));
                    if (shifted.get(Calendar.DAY_OF_YEAR) != startCalendar.get(Calendar.DAY_OF_YEAR)) {
                        shifted.setTimeInMillis(startCalendar.getTimeInMillis());
                        shifted.add(Calendar.MINUTE, 5);
                    }
                    endCalendar.setTime(shifted.getTime());
                } else {
                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + shift);
                }
            }
            // A range longer than the maximum is cut back. After a date edit the previous
            // duration, or 60 minutes if it was not positive, is restored, with a warning toast
            // when the end was edited. A start time edit keeps the previous duration. An end time
            // edit clamps the end to exactly the maximum gap after the start and shows the
            // warning.
            if (!gapOK) {
                if (isDate) {
                    // User picked a date: keep the previous gap
                    long safeShift = shift <= 0L ? TimeUnit.MINUTES.toMillis(getDefaultDuration()) : shift;
                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + safeShift);
                    if (!isStart) {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.meeting_time_warning, Toast.LENGTH_LONG);
                    }
                } else {
                    if (isStart) {
                        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + shift);
                    } else {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.meeting_time_warning, Toast.LENGTH_LONG);
                        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + getMaxGapMillis());
                    }
                }
            }
        }
    }

    /**
     * Default event length in minutes, used whenever no positive previous duration is available.
     */
    private int getDefaultDuration() {
        return 60;
    }

    /**
     * Longest allowed span, in milliseconds, between start and end. adjustTimes compares the
     * edited range against it.
     */
    private long getMaxGapMillis() {
        return 35100000L;
    }

    private Calendar roundToNextHalfHour(Calendar time) {
        // Always moves forward: minute 10 gains 20 and lands on :30, minute 30 gains 30 and lands
        // on the next hour, and minute 0 also gains 30. Seconds are zeroed but milliseconds are
        // kept.
        time.add(Calendar.MINUTE, 30 - (time.get(Calendar.MINUTE) % 30));
        time.set(Calendar.SECOND, 0);
        return time;
    }

    public void setBinding(EventBinding b) {
        binding = b;
    }

    public void setLimitDate(Date date) {
        limitDate = date;
    }

    public void setCalendarInfo(CalendarInfo cal, String zone) {
        calendar = cal;  // zone is unused
    }


    private void showTimeZone() {
        // Needs setCalendarInfo to have run, since the calendar is dereferenced directly.
        binding.timeZoneText.setText(calendar.name + ", " + calendar.getLabel(context));
    }

    public Calendar getEndCalendar() {
        return endCalendar;
    }

    public String[] getReminderLabels() {
        // The labels are read from resources on each call, and reminderLabel relies on their index
        // order.
        return context.getResources().getStringArray(R.array.reminder_time);
    }

    public void logTimeZones() {
        // Logs the start together with the calendar zone. It then logs the start converted to the
        // device zone, the same conversion isInputValid uses.
        Logger2.log("CreateEventViewModel",
                DateFormatter.describeCalendar(startCalendar) + " , " + calendar.timeZoneId);
        TimeZone eventZone = TimeZone.getTimeZone(calendar.timeZoneId);
        TimeZone device = TimeZone.getDefault();
        Logger2.log("CreateEventViewModel",
                "After conversion " + DateFormatter.formatDebugDate(
                        DateFormatter.convertTimeZone(startCalendar.getTime(), eventZone, device)));
    }

    public Calendar getStartCalendar() {
        return startCalendar;
    }

    public boolean hasCollaborationFeature() {
        // True when either the rooms or the collaboration feature flag is on. Both flags default
        // to off when unset.
        return AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false) ||
               AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false);
    }

    /**
     * Implemented by the screen hosting the editor. onDatesChanged follows each picker change, and
     * onNoteChanged follows each confirmed note edit.
     */
    public interface EventEditListener {
        void onDatesChanged();
        void onNoteChanged();
    }
}
