/*
 * Supplies the recurrence dialog with its limits, labels and conversions. Interval bounds and
 * input filters depend on the chosen frequency, and the label lists are read from string and
 * plurals array resources. The dialog's own enums are mapped to the event model's WeekPosition and
 * DaysOfWeek values and back. The remaining helpers do date arithmetic with the default calendar
 * and time zone, such as offsets from now or the length of a month. No state is kept between
 * calls.
 */
package app.event.viewmodel;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import androidx.lifecycle.AndroidViewModel;

import app.ui.RangeInputFilter;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.events.model.DaysOfWeek;
import com.evrizo.mobile.android.rx.services.events.model.WeekPosition;
import com.evrizo.mobile.android.ui.fragments.RecurrenceDialogFragment.DayOption;
import com.evrizo.mobile.android.ui.fragments.RecurrenceDialogFragment.Frequency2;
import com.evrizo.mobile.android.ui.fragments.RecurrenceDialogFragment.Month;
import com.evrizo.mobile.android.ui.fragments.RecurrenceDialogFragment.MonthlyPosition;
import com.evrizo.mobile.android.ui.fragments.RecurrenceDialogFragment.WeekOrdinal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class RecurrenceOptionsViewModel extends AndroidViewModel {

    public RecurrenceOptionsViewModel(Application application) {
        super(application);
    }

    public int getMaxDaysInMonth() {
        return 31;
    }

    public CharSequence getOccurrenceText(int count) {
        return getApplication().getResources().getQuantityText(R.plurals.occurrence, count);
    }

    public String formatDate(Date pickedDate) {
        return DateFormat.getMediumDateFormat(getApplication()).format(pickedDate);
    }

    public int getStepSize(Frequency2 frequency) {
        // Returns the same step for every frequency; the argument is ignored.
        return 10;
    }

    public int getMaxIntervalByType(Frequency2 freq) {
        // Daily intervals go up to 999, and every other frequency up to 99.
        return (freq == Frequency2.DAILY) ? 999 : 99;
    }

    public int dpToPx(int dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system display density and truncates: 10 dp at density 2.75 is 27.5, returned
        // as 27.
        return (int) (dp * metrics.density);
    }

    public InputFilter[] getInputFilters(Frequency2 freq) {
        // Each call builds a new filter bounded by getMinInterval and getMaxIntervalFor.
        return new InputFilter[]{new RangeInputFilter(getMinInterval(), getMaxIntervalFor(freq))};
    }

    public int getMinInterval() {
        return 1;
    }

    public int getMaxIntervalFor(Frequency2 freq) {
        // Here monthly and yearly stop at 99, while daily, weekly and any other frequency allow
        // 999.
        return freq == Frequency2.YEARLY || freq == Frequency2.MONTHLY ? 99 : 999;
    }

    public Calendar offsetFromNow(int amount, Frequency2 freq) {
        // Starts from the current moment and adds amount units of the frequency, so 3 with WEEKLY
        // is three weeks from now. Calendar.add carries into larger fields, and a negative amount
        // moves back in time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        switch (freq) {
            case DAILY:
                cal.add(Calendar.DAY_OF_YEAR, amount);
                break;
            case WEEKLY:
                cal.add(Calendar.WEEK_OF_YEAR, amount);
                break;
            case MONTHLY:
                cal.add(Calendar.MONTH, amount);
                break;
            case YEARLY:
                cal.add(Calendar.YEAR, amount);
                break;
        }
        return cal;
    }

    public Date parseEventDate(String iso, String targetZone) {
        Date baseDate = DateFormatter.parseDate(iso);
        // With no target zone, the plain parse is returned. Otherwise the string is parsed again
        // in that zone, and the first result goes unused.
        return TextUtils.isEmpty(targetZone) ? baseDate
                : DateFormatter.parseCalendar(iso, targetZone).getTime();
    }

    public String defaultIfBlank(String in) {
        // Null, empty or whitespace-only input becomes "1". Anything else is returned untrimmed,
        // so " 5 " stays as it is.
        return (in == null || TextUtils.equals(in.trim(), "")) ? "1" : in;
    }

    public List<String> getPeriodLabels(int quantity) {
        // Each array entry is a plurals resource id, resolved here for the given quantity;
        // quantity 2 gives each period's plural form, in list order.
        TypedArray intervalNames = getApplication().getResources().obtainTypedArray(R.array.recurrence_periods);
        List<String> results = new ArrayList<String>(intervalNames.length());

        for (int i = 0; i < intervalNames.length(); i++) {
            int pluralId = intervalNames.getResourceId(i, 0);
            results.add(getApplication().getResources().getQuantityString(pluralId, quantity));
        }
        // A TypedArray must be recycled once read. Each loader in this class does so after copying
        // its strings.
        intervalNames.recycle();
        return results;
    }

    public List<String> getMonthNames() {
        TypedArray monthWs = getApplication().getResources().obtainTypedArray(R.array.recurrence_month_picker);
        List<String> result = new ArrayList<String>(monthWs.length());
        for (int i = 0; i < monthWs.length(); i++) {
            result.add(monthWs.getString(i));
        }
        monthWs.recycle();
        return result;
    }

    public WeekPosition toYearlyWeekPosition(WeekOrdinal ordinal) {
        // Unmatched ordinals yield NONE, so the result is never null.
        WeekPosition out = WeekPosition.NONE;
        switch (ordinal) {
            case FIRST:
                out = WeekPosition.FIRST;
                break;
            case SECOND:
                out = WeekPosition.SECOND;
                break;
            case THIRD:
                out = WeekPosition.THIRD;
                break;
            case FOURTH:
                out = WeekPosition.FOURTH;
                break;
            case LAST:
                out = WeekPosition.LAST;
                break;
            default:
                break;
        }
        return out;
    }

    public WeekPosition toWeekPosition(MonthlyPosition sel) {
        // Applies the same mapping to the monthly position selector; any value outside the five
        // cases stays NONE.
        WeekPosition wp = WeekPosition.NONE;
        switch (sel) {
            case FIRST:
                wp = WeekPosition.FIRST;
                break;
            case SECOND:
                wp = WeekPosition.SECOND;
                break;
            case THIRD:
                wp = WeekPosition.THIRD;
                break;
            case FOURTH:
                wp = WeekPosition.FOURTH;
                break;
            case LAST:
                wp = WeekPosition.LAST;
                break;
        }
        return wp;
    }

    public List<String> getWeekDayLabels() {
        TypedArray weekDayList = getApplication().getResources().obtainTypedArray(R.array.recurrence_week_day_picker);
        List<String> daysOut = new ArrayList<String>(weekDayList.length());
        for (int i = 0; i < weekDayList.length(); i++) {
            daysOut.add(weekDayList.getString(i));
        }
        weekDayList.recycle();
        return daysOut;
    }

    public List<String> getWeekNumbersMonthly() {
        TypedArray arr = getApplication().getResources().obtainTypedArray(R.array.recurrence_week_number_picker_for_monthly);
        List<String> weeks = new ArrayList<String>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            weeks.add(arr.getString(i));
        }
        arr.recycle();
        return weeks;
    }

    public List<String> getWeekNumbersYearly() {
        TypedArray arr = getApplication().getResources().obtainTypedArray(R.array.recurrence_week_number_picker_for_yearly);
        List<String> wnums = new ArrayList<String>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            wnums.add(arr.getString(i));
        }
        arr.recycle();
        return wnums;
    }

    public List<String> getYearlyOptions() {
        TypedArray opts = getApplication().getResources().obtainTypedArray(R.array.recurrence_yearly_options_picker);
        List<String> options = new ArrayList<String>(opts.length());
        for (int i = 0; i < opts.length(); i++) {
            options.add(opts.getString(i));
        }
        opts.recycle();
        return options;
    }

    public String getTodayDayOfMonth() {
        // Gives the current day of the month in the default time zone, as text.
        GregorianCalendar gc = new GregorianCalendar();
        return String.valueOf(gc.get(Calendar.DAY_OF_MONTH));
    }

    public int getMaxDayOfMonth(Month m, Date baseDate) {
        GregorianCalendar gc = new GregorianCalendar();
        if (baseDate != null) {
            gc.setTime(baseDate);
        }
        // The day is set to 1 before the month, so a base on the 31st cannot roll into the
        // following month. The year comes from baseDate, or from now when it is null, so February
        // yields 28 or 29 to match. The Month ordinal is used directly as the Calendar month
        // index.
        gc.set(Calendar.DAY_OF_MONTH, 1);
        gc.set(Calendar.MONTH, m.ordinal());
        return gc.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public String getDayOfMonthText(Month m) {
        GregorianCalendar gc = new GregorianCalendar();
        int today = gc.get(Calendar.DAY_OF_MONTH);
        gc.set(Calendar.DAY_OF_MONTH, 1);
        gc.set(Calendar.MONTH, m.ordinal());
        // Today's day is clamped to the month's length in the current year: on the 31st, a 30-day
        // month gives "30".
        return String.valueOf(Math.min(today, gc.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    public List<String> dayToDaysOfWeekNames(DayOption dayOpt) {
        // The list holds at most one name, and the generic DAY option maps to the Day constant.
        List<String> names = new ArrayList<String>();
        switch (dayOpt) {
            case DAY:
                names.add(DaysOfWeek.Day.name());
                break;
            case MONDAY:
                names.add(DaysOfWeek.MO.name());
                break;
            case TUESDAY:
                names.add(DaysOfWeek.TU.name());
                break;
            case WEDNESDAY:
                names.add(DaysOfWeek.WE.name());
                break;
            case THURSDAY:
                names.add(DaysOfWeek.TH.name());
                break;
            case FRIDAY:
                names.add(DaysOfWeek.FR.name());
                break;
            case SATURDAY:
                names.add(DaysOfWeek.SA.name());
                break;
            case SUNDAY:
                names.add(DaysOfWeek.SU.name());
                break;
        }
        return names;
    }

    public DayOption parseRecurrenceDay(String code) {
        // Codes that are not one of the seven weekdays keep this DAY default.
        DayOption res = DayOption.DAY;
        DaysOfWeek parsed = DaysOfWeek.stringToEnum(code);
        switch (parsed) {
            case SU:
            case MO:
            case TU:
            case WE:
            case TH:
            case FR:
            case SA:
                // weekday option sits one past the day's ordinal
                res = DayOption.values()[parsed.ordinal() + 1];
                break;
            default:
                break;
        }
        return res;
    }

    public int parseIntSafe(String val) {
        int out = 0;
        try {
            // Null, empty or non-numeric text such as "12a" all give 0, so a parse failure looks
            // the same as a real zero.
            out = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            // 0 fallback
        }
        return out;
    }
}
