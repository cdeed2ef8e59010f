/*
 * Cell with a title, a date button and a time button that edits a stored Date through picker
 * dialogs hosted by the activity's fragment manager. setTimeInMillis seeds the Date and both
 * labels. Tapping a button opens the matching picker at that Date, and the picker callbacks merge
 * the chosen fields back, refresh a label and notify this view's own listener. setMinDateTime
 * bounds both pickers, and onResume re-attaches callbacks to pickers restored after the activity
 * is recreated.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class UIDateTimeTableCellView extends AbsUITableCellView implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private FragmentActivity activity;

    private TextView titleView;
    /**
     * The value being edited; the picker methods and callbacks read it, so setTimeInMillis must
     * run before either button is used.
     */
    private Date date;
    private TextView timeButton;
    private TextView dateButton;
    private TimePickerDialog timePickerDialog;
    private DatePickerDialog datePickerDialog;

    public UIDateTimeTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
        // The context must be a FragmentActivity, otherwise this cast throws. Its fragment manager hosts
        // both pickers.
        this.activity = (FragmentActivity) context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_date_time;
    }

    @Override
    protected void initChildViews() {
        super.initChildViews();

        titleView = findViewById(R.id.title);

        dateButton = findViewById(R.id.btn_date);
        dateButton.setOnClickListener(this);

        timeButton = findViewById(R.id.btn_time);
        timeButton.setOnClickListener(this);

        // Created once per cell and reused on every tap, so setMinDateTime and setTimeInMillis
        // configure these same instances.
        datePickerDialog = new DatePickerDialog();
        timePickerDialog = new TimePickerDialog();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps on the cell body also arrive here but match neither id, and since this override
        // does not call super, they do not reach the cell click listener.
        if (id == R.id.btn_date) {
            showDatePicker();
        } else if (id == R.id.btn_time) {
            showTimePicker();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Starting from the current Date keeps its hour and minute; only year, month (0-based, as
        // in Calendar) and day are replaced.
        cal.setTime(date);
        cal.set(year, month, day);
        date = cal.getTime();
        // Re-applying the stored minimum recomputes the time picker's floor for the newly chosen
        // day; with no minimum stored this returns at once.
        setMinDateTime(minDateTime);

        if (dateButton != null)
            setDateInMillis(cal.getTimeInMillis(), true);

        if (onDateSetListener != null)
            onDateSetListener.onDateSet(year, month, day);
    }

    public void onResume() {
        // These tags match the ones passed to show in showDatePicker and showTimePicker; a
        // restored dialog is found only under the same tag.
        DatePickerDialog dpd = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        TimePickerDialog tpd = (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
        if (tpd != null) tpd.setOnTimeSetListener(this);
        if (dpd != null) dpd.setOnDateSetListener(this);
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // round the minute up to the next multiple of 5
        if (minute > 0) {
            int temp = minute / 5;
            // For example, 7 gives 7 / 5 = 1 with remainder 2, so 2 * 5 = 10; 58 gives 12 * 5 =
            // 60, which becomes minute 0 of the next hour. With the default lenient Calendar, an
            // hour of 24 from 23:58 moves the Date into the next day, while the listener receives
            // 24.
            minute = minute % 5 > 0 ? temp + 1 : temp;
            minute = minute * 5;
            if (minute >= 60) {
                minute = 0;
                hourOfDay++;
            }

        }

        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        date = cal.getTime();
        if (timeButton != null) {
            timeButton.setText(DateUtils.formatDateTime(getContext(),
                    cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(getContext())));
        }
        if (onTimeSetListener != null) {
            onTimeSetListener.onTimeSet(hourOfDay, minute);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        dateButton.setEnabled(enabled);
        timeButton.setEnabled(enabled);
    }

    private OnTimeSetListener onTimeSetListener;
    private Date minDateTime;

    public void setMinDateTime(Date date) {
        // A null argument is ignored, leaving any earlier minimum in force.
        if (date == null) {
            return;
        }
        this.minDateTime = date;

        Calendar minTimeCal = Calendar.getInstance();
        minTimeCal.setTime(date);

        Calendar minDateCal = Calendar.getInstance();
        minDateCal.setTime(date);

        if (datePickerDialog != null) datePickerDialog.setMinDate(minDateCal);

        // With no Date yet the minimum counts as the same day. For example, a minimum of 14:30 and
        // a Date on that day give the time picker a floor of 14:30:00, while a Date on a later day
        // resets the floor to 00:00:00.
        boolean sameDay = this.date != null ? org.apache.commons.lang3.time.DateUtils.isSameDay(this.date, date) : true;

        if (timePickerDialog != null) {
            if (sameDay)
                timePickerDialog.setMinTime(minTimeCal.get(Calendar.HOUR_OF_DAY), minTimeCal.get(Calendar.MINUTE), minTimeCal.get(Calendar.SECOND));
            else
                timePickerDialog.setMinTime(0, 0, 0);
        }
    }

    public void setTimeInMillis(long millis) {
        setTimeInMillis(millis, false);
    }

    private OnDateSetListener onDateSetListener;

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTimeInMillis(long millis, boolean showWeekday) {
        date = new Date(millis);

        // With showWeekday true the label adds an abbreviated weekday; abbreviated month, year and
        // date are always shown.
        int dateFlags = showWeekday ? DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY : 0;
        dateFlags |= DateUtils.FORMAT_ABBREV_MONTH;
        dateFlags |= DateUtils.FORMAT_SHOW_YEAR;
        dateFlags |= DateUtils.FORMAT_SHOW_DATE;
        dateButton.setText(DateUtils.formatDateTime(getContext(), millis, dateFlags));

        int timeFlags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(getContext());
        timeButton.setText(DateUtils.formatDateTime(getContext(), millis, timeFlags));

        if (timePickerDialog != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            timePickerDialog.setStartTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        }

    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * Formats the label only; unlike setTimeInMillis it leaves the stored Date and the pickers
     * unchanged.
     */
    public void setDateInMillis(long millis, boolean showWeekday) {
        int dateFlags = showWeekday ? DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY : 0;
        dateFlags |= DateUtils.FORMAT_ABBREV_MONTH;
        dateFlags |= DateUtils.FORMAT_SHOW_YEAR;
        dateFlags |= DateUtils.FORMAT_SHOW_DATE;
        dateButton.setText(DateUtils.formatDateTime(getContext(), millis, dateFlags));

    }

    public void setOnDateSetListener(OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    public void setOnTimeSetListener(OnTimeSetListener onTimeSetListener) {
        this.onTimeSetListener = onTimeSetListener;
    }

    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        datePickerDialog.initialize(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        datePickerDialog.show(activity.getSupportFragmentManager(), "Datepickerdialog");

    }

    private void showTimePicker() {
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        // The last argument opens the picker in 24-hour mode whatever the label format; the
        // interval call offers every hour and every fifth minute, in step with the rounding in
        // onTimeSet.
        timePickerDialog.initialize(this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0, true);
        timePickerDialog.enableSeconds(false);
        timePickerDialog.setTimeInterval(1, 5);
        timePickerDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        timePickerDialog.show(activity.getSupportFragmentManager(), "Timepickerdialog");

    }
}
