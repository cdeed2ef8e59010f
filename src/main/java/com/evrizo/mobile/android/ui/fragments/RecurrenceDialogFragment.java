/*
 * Presents a dialog where the user edits how an event repeats and hands the edited event back to a
 * target fragment. The rule can be daily, weekly on chosen days, or monthly or yearly by a fixed
 * day or a relative weekday, and it ends never, on a date or after a count. onCreateView reads the
 * event from the arguments, loadRecurrence copies its rule into the private fields, and
 * setupToolbar binds every widget to those fields. Listeners keep the fields in step with the
 * widgets while the dialog is open, and only the done action, through saveRecurrence, writes the
 * fields back into the event. Dropdown positions map to the nested enums by ordinal, so each
 * adapter's item order must match its enum.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import databinding.MeetingRecurrenceLayoutBinding;
import app.event.viewmodel.RecurrenceOptionsViewModel;
import app.ui.RangeInputFilter;

import com.google.android.material.textfield.TextInputEditText;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.events.model.DaysOfWeek;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.RecurrenceRangeType;
import com.evrizo.mobile.android.rx.services.events.model.RecurringType;
import com.evrizo.mobile.android.rx.services.events.model.WeekPosition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecurrenceDialogFragment extends BaseDialogFragment {
    /**
     * Data-bound view hierarchy, set in onCreateView and read by every helper, so no helper may
     * run before inflation.
     */
    private MeetingRecurrenceLayoutBinding binding;
    /**
     * Themed wrapper built in onCreateView, used for the date picker and for every dropdown
     * adapter.
     */
    private Context context = null;
    /**
     * Event being edited, read from the arguments. On done it is modified in place and returned in
     * the result intent. It is null when the arguments carry none, and then saveRecurrence does
     * nothing.
     */
    private Event event;
    private RecurrenceOptionsViewModel viewModel;
    /**
     * Adapter of the frequency dropdown, kept as a field because onIntervalChanged refills it
     * whenever the interval changes.
     */
    private RecurrenceDialogFragment.DropdownAdapter adapter;

    /**
     * Repeat every N periods. It stays at least 1, because onIntervalChanged turns a parsed zero
     * into 1 and loadRecurrence copies only positive values.
     */
    private int interval = 1;
    private RecurrenceDialogFragment.Frequency2 frequency = RecurrenceDialogFragment.Frequency2.DAILY;
    private RecurrenceDialogFragment.Month month = RecurrenceDialogFragment.Month.JANUARY;
    /**
     * Index 0 (DAY) means the monthly rule uses a fixed day of month; any other value is a
     * relative week position.
     */
    private MonthlyPosition monthlyPosition = MonthlyPosition.DAY;
    private WeekOrdinal yearlyPosition = WeekOrdinal.FIRST;
    private DayOption monthlyDay = DayOption.DAY;
    private DayOption yearlyDay = DayOption.DAY;
    private EndMode endMode = EndMode.NEVER;
    private YearlyMode yearlyMode = YearlyMode.ABSOLUTE;
    private MonthlyMode monthlyMode = MonthlyMode.ABSOLUTE;
    /**
     * Names of DaysOfWeek constants such as "MO". They are read to check boxes when weekly is
     * shown and rebuilt from the boxes on save.
     */
    private List<String> weekDays = new ArrayList<>();
    /**
     * Zero means no day has been chosen. The monthly input then shows the view model's default day
     * text, and yearDay at zero makes the yearly input show a default for the selected month.
     */
    private int monthDay = 0;
    private int yearDay = 0;
    /**
     * Occurrence count for the BY_COUNT end. setCountText raises any value below 1 to 1 before it
     * is shown or saved.
     */
    private int count = 0;
    /**
     * End date for BY_DATE. refreshEndFields replaces it with a computed default whenever it runs
     * while another end mode is selected.
     */
    private Calendar endDate = Calendar.getInstance();

    /**
     * Resets the fields used by relative monthly and yearly rules. DaysOfWeek is cleared too, so a
     * caller that needs days must set them afterwards, as the weekly branch of saveRecurrence
     * does.
     */
    private void clearRelativeFields() {
        event.setDayOfMonth(null);
        event.setWeekPosition(WeekPosition.NONE);
        event.setDaysOfWeek(null);
    }

    /**
     * Empties both the local selection and the event's list of days.
     */
    private void clearWeekDays() {
        weekDays.clear();
        event.setDaysOfWeek(null);
    }

    /**
     * Does what clearRelativeFields does and also drops the month of year. saveRecurrence calls it
     * before writing the chosen frequency's fields, so no value left by another rule type survives
     * in the event.
     */
    private void clearDateFields() {
        event.setDayOfMonth(null);
        event.setMonthOfYear(null);
        event.setWeekPosition(WeekPosition.NONE);
        event.setDaysOfWeek(null);
    }

    /**
     * Runs from the interval watcher on every edit, and a parsed zero becomes 1. The frequency
     * labels are rebuilt from the interval only when the value really changes. updateFrequencyText
     * then reselects the label at the current frequency's ordinal, so the shown text matches the
     * new labels.
     */
    private void onIntervalChanged(String value) {
        int parsed = this.viewModel.parseIntSafe(value);
        if (parsed == 0)
            parsed = 1;

        if (this.interval != parsed) {
            this.interval = parsed;
            this.adapter.clear();
            this.adapter.addAll(this.viewModel.getPeriodLabels(this.interval));
            this.adapter.notifyDataSetChanged();
            this.updateFrequencyText();
        }
    }

    /**
     * Shows or hides the whole monthly group at once. updateMonthlyMode then hides whichever of
     * the weekday dropdown or day input does not apply.
     */
    private void setMonthlyVisibility(boolean visible) {
        int visibilityValue = visible ? View.VISIBLE : View.GONE;

        this.binding.monthlyLabel.setVisibility(visibilityValue);
        this.binding.monthlyWeekDayLayout.setVisibility(visibilityValue);
        this.binding.monthlyDayInputLayout.setVisibility(visibilityValue);
        this.binding.monthlyPositionLayout.setVisibility(visibilityValue);
        this.binding.monthlyDivider.setVisibility(visibilityValue);
    }

    /**
     * Shows or hides the whole yearly group at once. updateYearlyMode then narrows it to the rows
     * of the current yearly mode.
     */
    private void setYearlyVisibility(boolean visible) {
        int visibilityValue = visible ? View.VISIBLE : View.GONE;

        this.binding.yearlyModeLayout.setVisibility(visibilityValue);
        this.binding.yearlyMonthLayout.setVisibility(visibilityValue);
        this.binding.yearlyDayInputLayout.setVisibility(visibilityValue);
        this.binding.yearlyPositionLayout.setVisibility(visibilityValue);
        this.binding.yearlyWeekDayLayout.setVisibility(visibilityValue);
        this.binding.yearlyRelativeMonthLayout.setVisibility(visibilityValue);
        this.binding.yearlyFooter.setVisibility(visibilityValue);
    }

    /**
     * Edits a copy of endDate, so dismissing the picker leaves the stored date untouched and only
     * a confirmed choice replaces endDate.
     */
    private void showDatePicker() {

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.endDate.getTime());

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                context,
                new DatePickerDialog.OnDateSetListener() {

                    // month here is zero-based like Calendar.MONTH, so it passes straight to
                    // Calendar.set. The result goes through DateFormatter.normalizeCalendar before
                    // the field text is refreshed.
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        calendar.set(year, month, day);
                        endDate = calendar;

                        DateFormatter.normalizeCalendar(endDate);
                        updateEndDateText();
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Days before the current moment cannot be picked, so a date picked here never lies in the
        // past.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * position, when not -1, is the dropdown index whose label is shown; updateFrequencyViews
     * passes monthlyPosition's ordinal so a loaded rule appears in the text. ABSOLUTE shows the
     * day-of-month input, and RELATIVE shows the weekday dropdown instead.
     */
    private void updateMonthlyMode(MonthlyMode newMode, int position) {

        if (position > -1) {
            // The false argument sets the text without filtering the dropdown's list.
            this.binding.monthlyPositionDropdown.setText(this.binding.monthlyPositionDropdown.getAdapter().getItem(position).toString(), false);
        }

        if (newMode == MonthlyMode.ABSOLUTE) {

            this.binding.monthlyWeekDayLayout.setVisibility(View.GONE);
            this.binding.monthlyDayInputLayout.setVisibility(View.VISIBLE);

        } else {

            this.binding.monthlyWeekDayLayout.setVisibility(View.VISIBLE);
            this.binding.monthlyDayInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * ABSOLUTE shows the month and day rows, and RELATIVE shows the position, weekday and month
     * rows. The footer's top margin changes with the mode, and the mode that shows more rows gets
     * the larger margin.
     */
    private void updateYearlyMode(YearlyMode mode) {
        if (mode == YearlyMode.ABSOLUTE) {

            this.binding.yearlyMonthLayout.setVisibility(View.VISIBLE);
            this.binding.yearlyDayInputLayout.setVisibility(View.VISIBLE);
            this.binding.yearlyPositionLayout.setVisibility(View.GONE);
            this.binding.yearlyWeekDayLayout.setVisibility(View.GONE);
            this.binding.yearlyRelativeMonthLayout.setVisibility(View.GONE);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)this.binding.yearlyFooter.getLayoutParams();
            params.topMargin = this.viewModel.dpToPx(80);
            this.binding.yearlyFooter.setLayoutParams(params);

        } else {

            this.binding.yearlyMonthLayout.setVisibility(View.GONE);
            this.binding.yearlyDayInputLayout.setVisibility(View.GONE);
            this.binding.yearlyPositionLayout.setVisibility(View.VISIBLE);
            this.binding.yearlyWeekDayLayout.setVisibility(View.VISIBLE);
            this.binding.yearlyRelativeMonthLayout.setVisibility(View.VISIBLE);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)this.binding.yearlyFooter.getLayoutParams();
            params.topMargin = this.viewModel.dpToPx(136);
            this.binding.yearlyFooter.setLayoutParams(params);
        }
    }

    /**
     * The day text is the stored yearDay when set, otherwise the view model's default for the
     * current month. The allowed range runs from 1 to a maximum computed from the month and, when
     * it parses, the event's start date.
     */
    private void updateYearlyDateText() {

        String dates = yearDay == 0 ?
                viewModel.getDayOfMonthText(month):
                String.valueOf(yearDay);
        Date date = null;
        if (this.event != null && !TextUtils.isEmpty(this.event.getStartDateTime())) {
            date = DateFormatter.parseDate(this.event.getStartDateTime());
        }

        int maxDayOfMonth = viewModel.getMaxDayOfMonth(month, date);
        // The filter is installed before setText, so the new text also passes through it.
        this.binding.yearlyDayInput.setFilters(new InputFilter[] { new RangeInputFilter(1, maxDayOfMonth) });
        this.binding.yearlyDayInput.setText(dates);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Items Configuration
    ///////////////////////////////////////////////////////////////////////////

    // Enables the done button only when the selected rule is valid
    private void updateDoneButton() {
        // When the toolbar menu or the done item is missing, the button is left as it is.
        Menu menu = this.binding.toolbar.getMenu();
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.rp_picker_done_item);
        if (item == null) {
            return;
        }

        boolean valid = isInputValid();
        // An alpha of 255 draws the icon fully opaque and 128 about half, so an invalid rule shows
        // a dimmed, disabled done button.
        item.getIcon().setAlpha(valid ? 255 : 128);
        item.setEnabled(valid);
    }

    ///////////////////////////////////////////////////////////////////////////
    // End Recurrence Configuration
    ///////////////////////////////////////////////////////////////////////////

    private void updateEndModeViews() {
        // Exactly one radio is checked for each mode. An overlay covers each option while it is
        // inactive, so a tap on it selects that mode through the listeners in setupEndListeners.
        // The active option's overlay turns INVISIBLE, keeping its space, so its input can be
        // tapped and is enabled.
        boolean isEndByDate = this.endMode == EndMode.BY_DATE;
        boolean isEndByCount = this.endMode == EndMode.BY_COUNT;

        this.binding.endNeverRadio.setChecked(this.endMode == EndMode.NEVER);
        this.binding.endByDateRadio.setChecked(isEndByDate);
        this.binding.endByDateOverlay.setVisibility(isEndByDate ? View.INVISIBLE : View.VISIBLE);
        this.binding.endDateInput.setEnabled(isEndByDate);

        this.binding.endByCountRadio.setChecked(isEndByCount);
        this.binding.endByCountOverlay.setVisibility(isEndByCount ? View.INVISIBLE : View.VISIBLE);
        this.binding.endCountInput.setEnabled(isEndByCount);
    }

    /**
     * Shows endDate as formatted by the view model and is called after every change to endDate.
     */
    private void updateEndDateText() {
        this.binding.endDateInput.setText(viewModel.formatDate(this.endDate.getTime()));
        this.binding.endCountInput.requestLayout();
    }

    /**
     * Recomputes the end defaults for the current frequency, and the count filter follows the
     * frequency too. An end mode that is not selected gets a default: the count becomes the
     * frequency's step size, and endDate moves that many periods from now. The selected mode keeps
     * the user's value. A frequency change resets endMode to NEVER, so both values are replaced.
     */
    private void refreshEndFields() {
        this.binding.endCountInput.setFilters(viewModel.getInputFilters(this.frequency));

        if (this.endMode != EndMode.BY_COUNT) {
            this.count = this.viewModel.getStepSize(this.frequency);
        }

        if (this.endMode != EndMode.BY_DATE) {
            int stepSize = this.viewModel.getStepSize(this.frequency);
            this.endDate = this.viewModel.offsetFromNow(stepSize, frequency);
        }

        DateFormatter.normalizeCalendar(this.endDate);

        // Writing the text fires the count watcher, which calls setCountText. The explicit call
        // below then clamps and labels the stored count either way.
        this.binding.endCountInput.setText(String.valueOf(this.count));
        this.binding.endCountInput.requestLayout();

        this.setCountText(this.count);
        this.updateEndDateText();
    }

    /**
     * Stores and labels the count with a floor of 1, so 0 or -3 become 1 and 7 stays 7. The label
     * text comes from the view model for that number.
     */
    private void setCountText(int count) {
        this.count = count;
        if (this.count <= 0) {
            this.count = 1;
        }

        this.binding.endCountLabel.setText(this.viewModel.getOccurrenceText(this.count));
        this.binding.endCountLabel.requestLayout();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Common Items Configuration
    ///////////////////////////////////////////////////////////////////////////

    private void updateFrequencyText() {
        // Picks the label at the frequency's ordinal, so the adapter must list daily, weekly,
        // monthly and yearly in Frequency2 order.
        this.binding.frequencyDropdown.setText(this.binding.frequencyDropdown.getAdapter().getItem(this.frequency.ordinal()).toString(), false);
        this.binding.frequencyDropdown.requestLayout();
    }

    /**
     * Hides every frequency-specific group, then shows only the one for the current frequency;
     * daily shows none. It also hides the keyboard and refreshes the done button, because a weekly
     * rule's validity depends on the day boxes.
     */
    private void updateFrequencyViews() {
        this.binding.frequencyDropdown.requestLayout();
        this.hideKeyboard(getActivity());

        this.binding.weekDaysLayout.setVisibility(View.GONE);
        this.setMonthlyVisibility(false);
        this.setYearlyVisibility(false);

        switch (frequency) {

            case WEEKLY:
                this.binding.weekDaysLayout.setVisibility(View.VISIBLE);
                // Only checks boxes; a box whose day is not in the list is not unchecked here.
                if (this.weekDays != null) {
                    for (String item : this.weekDays) {
                        this.checkWeekDay(item);
                    }
                }
                break;

            case MONTHLY:
                this.setMonthlyVisibility(true);
                // Needs the monthly position dropdown's adapter, which setupMonthlyListeners sets.
                // That is why setupToolbar runs the monthly setup before the interval setup that
                // first calls this method.
                this.updateMonthlyMode(this.monthlyMode, this.monthlyPosition.ordinal());
                break;

            case YEARLY:
                this.setYearlyVisibility(true);
                this.updateYearlyMode(this.yearlyMode);
                break;
        }

        this.updateDoneButton();
    }

    /**
     * The interval limit depends on the frequency, so the filter is replaced on each frequency
     * change. Text already above the new maximum becomes the maximum: with a maximum of 5, a typed
     * 9 becomes 5. Text below the minimum is not changed here.
     */
    private void updateIntervalFilter() {

        int maxInterval = this.viewModel.getMaxIntervalByType(frequency);
        this.binding.intervalInput.setFilters(new InputFilter[] { new RangeInputFilter(viewModel.getMinInterval(), maxInterval) });

        String intervalText = this.binding.intervalInput.getText().toString();
        int typedInterval = this.viewModel.parseIntSafe(intervalText);

        if (typedInterval > maxInterval) {
            this.binding.intervalInput.setText(String.valueOf(maxInterval));
        }
    }

    /**
     * Maps a DaysOfWeek name such as "MO" to its checkbox. It only checks boxes and never clears
     * one.
     */
    private void checkWeekDay(String weekDayName) {
        DaysOfWeek weekDay = DaysOfWeek.stringToEnum(weekDayName);
        switch (weekDay) {
            case MO:
                this.binding.mondayCheck.setChecked(true);
                break;
            case TU:
                this.binding.tuesdayCheck.setChecked(true);
                break;
            case WE:
                this.binding.wednesdayCheck.setChecked(true);
                break;
            case TH:
                this.binding.thursdayCheck.setChecked(true);
                break;
            case FR:
                this.binding.fridayCheck.setChecked(true);
                break;
            case SA:
                this.binding.saturdayCheck.setChecked(true);
                break;
            case SU:
                this.binding.sundayCheck.setChecked(true);
                break;
        }
    }

    /**
     * Rebuilds weekDays from the boxes in Monday-to-Sunday order, whatever order they were checked
     * in. For any frequency other than weekly the list stays empty.
     */
    private void collectWeekDays() {
        weekDays.clear();
        if (frequency != Frequency2.WEEKLY) {
            return;
        }
        if (this.binding.mondayCheck.isChecked()) {
            weekDays.add(DaysOfWeek.MO.name());
        }

        if (this.binding.tuesdayCheck.isChecked()) {
            weekDays.add(DaysOfWeek.TU.name());
        }

        if (this.binding.wednesdayCheck.isChecked()) {
            weekDays.add(DaysOfWeek.WE.name());
        }

        if (this.binding.thursdayCheck.isChecked()) {
            weekDays.add(DaysOfWeek.TH.name());
        }

        if (this.binding.fridayCheck.isChecked()) {
            weekDays.add(DaysOfWeek.FR.name());
        }

        if (this.binding.saturdayCheck.isChecked()) {
            weekDays.add(DaysOfWeek.SA.name());
        }

        if (this.binding.sundayCheck.isChecked()) {
            weekDays.add(DaysOfWeek.SU.name());
        }
    }

    /**
     * Only the first focused field, in the order listed, loses focus and the keyboard. With no
     * activity nothing happens.
     */
    private void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (this.binding.intervalInput.isFocused()) {
            this.binding.intervalInput.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(this.binding.intervalInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else if(this.binding.monthlyDayInput.isFocused()) {
            this.binding.monthlyDayInput.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(this.binding.monthlyDayInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (this.binding.endCountInput.isFocused()) {
            this.binding.endCountInput.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(this.binding.endCountInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (this.binding.endDateInput.isFocused()) {
            this.binding.endDateInput.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(this.binding.endDateInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (this.binding.yearlyDayInput.isFocused()) {
            this.binding.yearlyDayInput.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(this.binding.yearlyDayInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Listeners Setup
    ///////////////////////////////////////////////////////////////////////////

    private void setupEndListeners() {
        // Applies the loaded endMode to the radios before any listener is attached.
        updateEndModeViews();

        // Never

        View.OnClickListener onClickNever = new View.OnClickListener() {
            public void onClick(View view) {
                endMode = EndMode.NEVER;
                updateEndModeViews();
                hideKeyboard(getActivity());
            }
        };

        // The overlay and the radio share one listener, so tapping either selects the mode.
        this.binding.endNeverOverlay.setOnClickListener(onClickNever);
        this.binding.endNeverRadio.setOnClickListener(onClickNever);

        // Date

        View.OnClickListener onClickByDate = new View.OnClickListener() {
            public void onClick(View view) {
                endMode = EndMode.BY_DATE;
                updateEndModeViews();
                hideKeyboard(getActivity());
            }
        };

        this.binding.endByDateOverlay.setOnClickListener(onClickByDate);
        this.binding.endByDateRadio.setOnClickListener(onClickByDate);

        // The date field opens the picker instead of taking typed input.
        this.binding.endDateInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDatePicker();
            }
        });
        // Shows the current end date; refreshEndFields at the end of this method may recompute it.
        updateEndDateText();

        // Count

        View.OnClickListener onClickByCount = new View.OnClickListener() {
            public void onClick(View view) {
                endMode = EndMode.BY_COUNT;
                updateEndModeViews();
                hideKeyboard(getActivity());
            }
        };

        this.binding.endByCountOverlay.setOnClickListener(onClickByCount);
        this.binding.endByCountRadio.setOnClickListener(onClickByCount);

        // Every edit, including text set by code, passes through setCountText, so count stays at
        // least 1.
        this.binding.endCountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                int count = viewModel.parseIntSafe(s.toString());
                setCountText(count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        this.binding.endCountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // On the Done key the field loses focus and blank text gets the view model's
                // default. Returning false lets the keyboard's own handling run as well.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    binding.endCountInput.clearFocus();
                    binding.endCountInput.setText(viewModel.defaultIfBlank(textView.getText().toString()));
                }
                return false;
            }
        });

        this.binding.endCountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focus) {
                // On focus loss the text goes through the same defaultIfBlank call.
                if (!focus) {
                    String countText = "";
                    if (view instanceof TextInputEditText) {
                        TextInputEditText textInputEditText = (TextInputEditText) view;
                        countText = textInputEditText.getText().toString();
                    }
                    binding.endCountInput.setText(viewModel.defaultIfBlank(countText));
                }
            }
        });

        // Shows at least 1 at first. refreshEndFields then resets the count unless the end mode is
        // BY_COUNT.
        int count = this.count <= 0 ? 1 : this.count;
        this.binding.endCountInput.setText(String.valueOf(count));

        this.refreshEndFields();
    }

    private void setupMonthlyListeners() {
        this.binding.monthlyPositionDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                binding.monthlyPositionDropdown.requestLayout();
                // The dropdown position is the MonthlyPosition ordinal, so position 0 (DAY) means
                // a fixed day of month and positions 1 to 5 a relative week.
                monthlyPosition = RecurrenceDialogFragment.MonthlyPosition.values()[position];
                hideKeyboard(getActivity());

                // For position 0 the ordinal equals the position, so both branches pass the same
                // index and only the mode differs.
                if (position == 0) {
                    monthlyMode = MonthlyMode.ABSOLUTE;
                    updateMonthlyMode(monthlyMode, monthlyPosition.ordinal());
                } else {
                    monthlyMode = MonthlyMode.RELATIVE;
                    updateMonthlyMode(monthlyMode, position);
                }
            }
        });
        this.binding.monthlyPositionDropdown.setAdapter(new RecurrenceDialogFragment.DropdownAdapter(context, viewModel.getWeekNumbersMonthly()));
        this.binding.monthlyPositionDropdown.setText(this.binding.monthlyPositionDropdown.getAdapter().getItem(monthlyPosition.ordinal()).toString(), false);

        this.binding.monthlyWeekDayDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                binding.monthlyWeekDayDropdown.requestLayout();
                hideKeyboard(getActivity());
                // Position 0 of the weekday dropdown is DayOption.DAY, followed by Monday through
                // Sunday.
                monthlyDay = RecurrenceDialogFragment.DayOption.values()[position];
            }
        });
        this.binding.monthlyWeekDayDropdown.setAdapter(new RecurrenceDialogFragment.DropdownAdapter(context, viewModel.getWeekDayLabels()));
        this.binding.monthlyWeekDayDropdown.setText(this.binding.monthlyWeekDayDropdown.getAdapter().getItem(monthlyDay.ordinal()).toString(), false);

        // The day input allows 1 up to the view model's maximum. With no stored monthDay it starts
        // with the view model's default day text.
        int maxDaysInMonth = viewModel.getMaxDaysInMonth();
        String dayText = monthDay == 0 ?
                viewModel.getTodayDayOfMonth() :
                String.valueOf(monthDay);

        this.binding.monthlyDayInput.setFilters(new InputFilter[] { new RangeInputFilter(1, maxDaysInMonth) });
        this.binding.monthlyDayInput.setText(dayText);
        this.binding.monthlyDayInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // monthDay follows every edit; saveRecurrence parses the field again for the
                // absolute rule anyway.
                monthDay = viewModel.parseIntSafe(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.binding.monthlyDayInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                String text;
                if (!(i == EditorInfo.IME_ACTION_DONE)) {
                    return false;
                }

                binding.monthlyDayInput.clearFocus();
                text = textView.getText().toString();
                // Blank text is restored to the day shown at setup, held in dayText, and is not
                // passed through defaultIfBlank as in the other inputs.
                if (TextUtils.equals(text.trim(), "")) {
                    binding.monthlyDayInput.setText(dayText);
                }

                return false;
            }
        });
        this.binding.monthlyDayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String day = "";
                    if (view instanceof TextInputEditText) {
                        TextInputEditText textInputEditText = (TextInputEditText) view;
                        day = textInputEditText.getText().toString();
                    }

                    if (TextUtils.equals(day.trim(), "")) {
                        binding.monthlyDayInput.setText(dayText);
                    }
                }
            }
        });
    }

    /**
     * Wires the frequency dropdown and the interval input. It runs after the other row setups,
     * because updateFrequencyViews here needs their dropdown adapters.
     */
    private void setupIntervalListeners() {
        this.binding.frequencyDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecurrenceDialogFragment.Frequency2 selected = RecurrenceDialogFragment.Frequency2.values()[position];
                // Only a real change of frequency resets the end mode to NEVER. The refreshes
                // below run even when the same item is picked again.
                if (frequency != selected) {
                    frequency = selected;
                    endMode = EndMode.NEVER;
                    updateEndModeViews();
                }
                binding.frequencyDropdown.requestLayout();
                updateFrequencyViews();
                // With the end mode reset, this replaces both the count and the end date with
                // defaults for the new frequency.
                refreshEndFields();
                updateIntervalFilter();
            }
        });

        // The labels depend on the interval, so they are built from the loaded value.
        this.adapter = new DropdownAdapter(context, this.viewModel.getPeriodLabels(interval));

        this.binding.frequencyDropdown.setAdapter(this.adapter);
        this.updateFrequencyText();

        this.updateFrequencyViews();
        this.updateIntervalFilter();

        this.binding.intervalInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                onIntervalChanged(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        this.binding.intervalInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    binding.intervalInput.clearFocus();
                    binding.intervalInput.setText(viewModel.defaultIfBlank(textView.getText().toString()));
                }
                return false;
            }
        });
        // Fires the watcher, but onIntervalChanged does nothing because the parsed text equals
        // interval.
        this.binding.intervalInput.setText(String.valueOf(interval));

        this.binding.intervalInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    String interval = "";
                    if (view instanceof TextInputEditText) {
                        TextInputEditText textInputEditText = (TextInputEditText) view;
                        interval = textInputEditText.getText().toString();
                    }
                    binding.intervalInput.setText(viewModel.defaultIfBlank(interval.toString()));
                }
            }
        });
    }

    /**
     * Any box change re-evaluates the done button, so unchecking the last weekly day disables it.
     */
    private void setupWeekDayListeners() {

        CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateDoneButton();
            }
        };

        this.binding.mondayCheck.setOnCheckedChangeListener(checkChangeListener);
        this.binding.tuesdayCheck.setOnCheckedChangeListener(checkChangeListener);
        this.binding.wednesdayCheck.setOnCheckedChangeListener(checkChangeListener);
        this.binding.thursdayCheck.setOnCheckedChangeListener(checkChangeListener);
        this.binding.fridayCheck.setOnCheckedChangeListener(checkChangeListener);
        this.binding.saturdayCheck.setOnCheckedChangeListener(checkChangeListener);
        this.binding.sundayCheck.setOnCheckedChangeListener(checkChangeListener);
    }

    /**
     * Wires the yearly rows and fills each dropdown from the loaded fields.
     */
    private void setupYearlyListeners() {
        this.binding.yearlyModeDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                binding.yearlyModeDropdown.requestLayout();
                hideKeyboard(getActivity());
                // Position 0 is ABSOLUTE, matching YearlyMode's order. Each branch shows the
                // shared month in the month dropdown that becomes visible.
                if (position == 0) {
                    yearlyMode = YearlyMode.ABSOLUTE;
                    updateYearlyMode(yearlyMode);
                    binding.yearlyMonthDropdown.setText(binding.yearlyMonthDropdown.getAdapter().getItem(month.ordinal()).toString(), false);
                } else {
                    yearlyMode = YearlyMode.RELATIVE;
                    updateYearlyMode(yearlyMode);
                    binding.yearlyRelativeMonthDropdown.setText(binding.yearlyRelativeMonthDropdown.getAdapter().getItem(month.ordinal()).toString(), false);
                }
            }
        });
        this.binding.yearlyModeDropdown.setAdapter(new RecurrenceDialogFragment.DropdownAdapter(context, viewModel.getYearlyOptions()));
        this.binding.yearlyModeDropdown.setText(this.binding.yearlyModeDropdown.getAdapter().getItem(yearlyMode.ordinal()).toString(), false);

        this.binding.yearlyMonthDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                binding.yearlyMonthDropdown.requestLayout();
                // Both month dropdowns write the same month field and both refresh the day input,
                // so its range follows the month.
                month = RecurrenceDialogFragment.Month.values()[position];
                updateYearlyDateText();
                hideKeyboard(getActivity());
            }
        });
        this.binding.yearlyMonthDropdown.setAdapter(new RecurrenceDialogFragment.DropdownAdapter(context, viewModel.getMonthNames()));
        this.binding.yearlyMonthDropdown.setText(this.binding.yearlyMonthDropdown.getAdapter().getItem(month.ordinal()).toString(), false);

        this.binding.yearlyPositionDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                binding.yearlyPositionDropdown.requestLayout();
                // The position maps to WeekOrdinal, FIRST through LAST.
                yearlyPosition = RecurrenceDialogFragment.WeekOrdinal.values()[position];
                hideKeyboard(getActivity());
            }
        });
        this.binding.yearlyPositionDropdown.setAdapter(new RecurrenceDialogFragment.DropdownAdapter(context, viewModel.getWeekNumbersYearly()));
        this.binding.yearlyPositionDropdown.setText(this.binding.yearlyPositionDropdown.getAdapter().getItem(yearlyPosition.ordinal()).toString(), false);

        this.binding.yearlyWeekDayDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                binding.yearlyWeekDayDropdown.requestLayout();
                yearlyDay = RecurrenceDialogFragment.DayOption.values()[position];
                hideKeyboard(getActivity());
            }
        });
        this.binding.yearlyWeekDayDropdown.setAdapter(new RecurrenceDialogFragment.DropdownAdapter(context, viewModel.getWeekDayLabels()));
        this.binding.yearlyWeekDayDropdown.setText(this.binding.yearlyWeekDayDropdown.getAdapter().getItem(yearlyDay.ordinal()).toString(), false);

        this.binding.yearlyRelativeMonthDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                binding.yearlyRelativeMonthDropdown.requestLayout();
                month = RecurrenceDialogFragment.Month.values()[position];
                updateYearlyDateText();
                hideKeyboard(getActivity());
            }
        });

        this.binding.yearlyRelativeMonthDropdown.setAdapter(new RecurrenceDialogFragment.DropdownAdapter(context, viewModel.getMonthNames()));
        this.binding.yearlyRelativeMonthDropdown.setText(this.binding.yearlyRelativeMonthDropdown.getAdapter().getItem(month.ordinal()).toString(), false);

        // Shows the day for the loaded month before the watcher is attached, so this write does
        // not change yearDay.
        this.updateYearlyDateText();

        this.binding.yearlyDayInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Tracks edits; saveRecurrence re-reads the field for the absolute rule.
                yearDay = viewModel.parseIntSafe(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        this.binding.yearlyDayInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    binding.yearlyDayInput.clearFocus();
                    binding.yearlyDayInput.setText(viewModel.defaultIfBlank(textView.getText().toString()));
                }
                return false;
            }
        });

        this.binding.yearlyDayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    String dayText = "";
                    if (view instanceof TextInputEditText) {
                        TextInputEditText textInputEditText = (TextInputEditText) view;
                        dayText = textInputEditText.getText().toString();
                    }
                    binding.yearlyDayInput.setText(viewModel.defaultIfBlank(dayText));
                }
            }
        });
    }

    /**
     * The week-day, monthly and yearly setups install the checkbox listeners and dropdown adapters
     * that setupIntervalListeners needs when it calls updateFrequencyViews. The end setup comes
     * last, so refreshEndFields sees the final frequency.
     */
    private void setupToolbar() {
        this.setupWeekDayListeners();
        this.setupMonthlyListeners();
        this.setupYearlyListeners();
        this.setupIntervalListeners();

        this.binding.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Done writes the fields into the event, puts it in the intent as "event_object"
                // and passes it with result code 1 to the target fragment when one is set. The
                // dialog then closes. Without a target the dialog only closes.
                if (menuItem.getItemId() == R.id.rp_picker_done_item) {

                    saveRecurrence();
                    Intent intent = new Intent();
                    intent.putExtra("event_object", event);

                    if (getTargetFragment() != null)
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);

                    dismiss();
                }
                return false;
            }
        });
        this.binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Navigation closes without calling saveRecurrence, so the fields are not written
                // into the event.
                dismiss();
            }
        });
        this.setupEndListeners();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utilities
    ///////////////////////////////////////////////////////////////////////////

    private boolean isInputValid() {
        // The only rejected rule is weekly with no day checked; every other combination passes.
        if (frequency == Frequency2.WEEKLY && !binding.mondayCheck.isChecked() &&
                !binding.tuesdayCheck.isChecked() && !binding.wednesdayCheck.isChecked() &&
                !binding.thursdayCheck.isChecked() && !binding.fridayCheck.isChecked() &&
                !binding.saturdayCheck.isChecked() && !binding.sundayCheck.isChecked()) {
            return false;
        }

        return true;
    }

    /**
     * Writes the end range first, then the frequency fields, then the interval. Each frequency
     * branch clears the fields of other rule types before setting its own.
     */
    private void saveRecurrence() {
        if (this.event == null) {
            return;
        }

        switch (this.endMode) {

            case NEVER:
                // NEVER clears both the count and the end date, so an earlier limit does not
                // remain.
                this.event.setRecurrenceRangeType(RecurrenceRangeType.NONE);
                this.event.setNumberOfOccurrences(null);
                this.event.setEndDate(null);
                break;

            case BY_COUNT:
                this.event.setNumberOfOccurrences(this.count);
                this.event.setEndDate(null);
                this.event.setRecurrenceRangeType(RecurrenceRangeType.NUMBERED);
                break;

            case BY_DATE:

                // The end date is formatted with the event's time zone.
                this.event.setEndDate(DateFormatter.formatEndDate(this.endDate, this.event.getTimeZone()));
                this.event.setRecurrenceRangeType(RecurrenceRangeType.END_DATE);
                this.event.setNumberOfOccurrences(null);

                break;
        }

        switch (this.frequency) {

            case DAILY:

                this.clearWeekDays();
                this.clearRelativeFields();
                this.clearDateFields();
                this.event.setRecurringType(RecurringType.DAILY);

                break;

            case WEEKLY:

                // clearRelativeFields nulls daysOfWeek, which collectWeekDays and setDaysOfWeek
                // then refill.
                this.clearRelativeFields();
                this.clearDateFields();

                this.collectWeekDays();

                this.event.setRecurringType(RecurringType.WEEKLY);
                this.event.setDaysOfWeek(this.weekDays);

                break;

            case MONTHLY:

                this.clearWeekDays();
                this.clearDateFields();

                switch (this.monthlyMode) {

                    case ABSOLUTE:

                        this.event.setRecurringType(RecurringType.MONTHLY_ABSOLUTE);
                        // Re-reads the input instead of relying on monthDay.
                        this.monthDay = viewModel.parseIntSafe(this.binding.monthlyDayInput.getText().toString());
                        this.event.setDayOfMonth(this.monthDay);
                        break;

                    case RELATIVE:

                        this.event.setRecurringType(RecurringType.MONTHLY_RELATIVE);
                        // The view model converts MonthlyPosition to the event's WeekPosition.
                        this.event.setWeekPosition(viewModel.toWeekPosition(this.monthlyPosition));
                        this.event.setDaysOfWeek(viewModel.dayToDaysOfWeekNames(this.monthlyDay));
                        break;
                }

                break;

            case YEARLY:

                this.clearWeekDays();
                this.clearDateFields();

                switch (this.yearlyMode) {

                    case ABSOLUTE:

                        this.event.setRecurringType(RecurringType.YEARLY_ABSOLUTE);
                        this.yearDay = viewModel.parseIntSafe(this.binding.yearlyDayInput.getText().toString());
                        this.event.setDayOfMonth(this.yearDay);
                        // Stored one-based: JANUARY, ordinal 0, is written as 1, and DECEMBER as
                        // 12.
                        this.event.setMonthOfYear(this.month.ordinal() + 1);

                        break;

                    case RELATIVE:

                        this.event.setRecurringType(RecurringType.YEARLY_RELATIVE);
                        this.event.setWeekPosition(viewModel.toYearlyWeekPosition(this.yearlyPosition));
                        this.event.setDaysOfWeek(viewModel.dayToDaysOfWeekNames(this.yearlyDay));
                        this.event.setMonthOfYear(this.month.ordinal() + 1);

                        break;
                }

                break;
        }

        // The interval is written for every frequency.
        this.event.setInterval(this.interval);
    }

    /**
     * Works in the reverse direction of saveRecurrence, filling the fields from the event before
     * any view is set up. An event with RecurringType.NONE leaves every default in place.
     */
    private void loadRecurrence() {

        if (this.event.getRecurringType() == RecurringType.NONE) {
            return;
        }

        // Interval

        if (this.event.getInterval() > 0) {
            this.interval = this.event.getInterval();
        }

        // Frequency

        if (this.event.getRecurringType() == RecurringType.NONE) {
            return;
        }

        // Each case sets the frequency and its mode-specific fields. A value the event leaves at
        // zero or unset keeps the field's default.
        switch (this.event.getRecurringType()) {

            case DAILY:

                this.frequency = Frequency2.DAILY;
                break;

            case WEEKLY:

                this.frequency = Frequency2.WEEKLY;
                if (this.event.getDaysOfWeek() != null) {
                    this.weekDays = this.event.getDaysOfWeek();
                }

                break;

            case MONTHLY_ABSOLUTE:

                this.frequency = Frequency2.MONTHLY;
                this.monthlyMode = MonthlyMode.ABSOLUTE;

                if (this.event.getDayOfMonth() > 0) {
                    this.monthDay = this.event.getDayOfMonth();
                }
                break;

            case MONTHLY_RELATIVE:

                this.frequency = Frequency2.MONTHLY;
                this.monthlyMode = MonthlyMode.RELATIVE;

                if (this.event.getWeekPosition() != WeekPosition.NONE) {
                    // The WeekPosition ordinal is used directly as a MonthlyPosition index, where
                    // index 0 is DAY.
                    this.monthlyPosition = RecurrenceDialogFragment.MonthlyPosition.values()[this.event.getWeekPosition().ordinal()];
                }

                List<String> days = this.event.getDaysOfWeek();
                if (days != null && days.size() > 0) {
                    String day = days.get(0);
                    // Only the first listed day is used, because the relative rule holds a single
                    // weekday.
                    this.monthlyDay = viewModel.parseRecurrenceDay(day);
                }
                break;

            case YEARLY_ABSOLUTE:

                this.frequency = Frequency2.YEARLY;
                this.yearlyMode = YearlyMode.ABSOLUTE;

                if (this.event.getDayOfMonth() > 0) {
                    this.yearDay = this.event.getDayOfMonth();
                }

                if (this.event.getMonthOfYear() > 0) {
                    // The event's month of year is one-based: 1 gives JANUARY and 12 gives
                    // DECEMBER.
                    this.month = RecurrenceDialogFragment.Month.values()[this.event.getMonthOfYear() - 1];
                }
                break;

            case YEARLY_RELATIVE:

                this.yearlyMode = YearlyMode.RELATIVE;
                this.frequency = Frequency2.YEARLY;

                if (this.event.getWeekPosition() != WeekPosition.NONE) {
                    // Here the WeekPosition ordinal minus one indexes WeekOrdinal, which has no
                    // DAY entry.
                    this.yearlyPosition = RecurrenceDialogFragment.WeekOrdinal.values()[this.event.getWeekPosition().ordinal() - 1];
                }

                List<String> daysRelative = this.event.getDaysOfWeek();
                if (daysRelative != null && daysRelative.size() > 0) {
                    String day = daysRelative.get(0);
                    this.yearlyDay = viewModel.parseRecurrenceDay(day);
                }

                if (this.event.getMonthOfYear() > 0) {
                    this.month = RecurrenceDialogFragment.Month.values()[this.event.getMonthOfYear() - 1];
                }
                break;
        }

        // The end fields restart from zero and the current time, then the range type decides which
        // one is filled.
        this.count = 0;
        this.endDate = Calendar.getInstance();

        switch (this.event.getRecurrenceRangeType()) {

            case NONE:
                this.endMode = EndMode.NEVER;
                break;

            case END_DATE:
                // The stored end date is parsed with the event's time zone.
                this.endDate.setTime(this.viewModel.parseEventDate(this.event.getEndDate(), this.event.getTimeZone()));
                this.endMode = EndMode.BY_DATE;
                break;

            case NUMBERED:
                this.endMode = EndMode.BY_COUNT;
                this.count = this.event.getNumberOfOccurrences();
                break;
        }

        // Sets the end mode from the range type: END_DATE gives BY_DATE, and any other type except
        // NONE gives BY_COUNT.
        if (this.event.getRecurrenceRangeType() != RecurrenceRangeType.NONE) {
            if (this.event.getRecurrenceRangeType() == RecurrenceRangeType.END_DATE) {
                this.endMode = RecurrenceDialogFragment.EndMode.BY_DATE;
            } else {
                this.endMode = RecurrenceDialogFragment.EndMode.BY_COUNT;
            }
        }
    }

    /**
     * Themes the inflater, inflates the layout, gets the view model scoped to this fragment, loads
     * the event when the arguments hold one, then wires all the widgets. Loading must come before
     * setupToolbar, because the setup reads the fields to fill the widgets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create Wrapper
        context = new ContextThemeWrapper(getActivity(), R.style.EvrizoRecurrenceTheme);
        // Cloning the inflater with the themed context makes the inflated views use that theme.
        LayoutInflater localInflater = inflater.cloneInContext(context);

        // Inflate the layout with the themed inflater
        binding = DataBindingUtil.inflate(localInflater, R.layout.meeting_recurrence_layout, container, false);
        binding.toolbar.getNavigationIcon();

        viewModel = new ViewModelProvider(this).get(RecurrenceOptionsViewModel.class);

        if (getArguments() != null && getArguments().containsKey("event_object")) {
            event = getArguments().getParcelable("event_object");
            loadRecurrence();
        }

        this.setupToolbar();

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * String adapter used for every dropdown, all with the same item layout.
     */
    private class DropdownAdapter extends ArrayAdapter<String> {

        DropdownAdapter(Context context, List<String> items) {
            super(context, R.layout.material_dropdown_item);
            addAll(items);
        }
    }

    // Monthly Mode
    private enum MonthlyMode {
        ABSOLUTE,   // Day of Month
        RELATIVE    // Day of week, week of month
    }
    // Yearly Mode
    private enum YearlyMode {
        ABSOLUTE,   // Day of Month | Month of Year
        RELATIVE    // Day of Week | Week Position ( FIRST, SECOND, etc... ) of Month
    }
    // End Mode
    private enum EndMode {
        NEVER,
        BY_DATE,
        BY_COUNT
    }

    /**
     * Week of the month values for the relatives
     * */
    public enum WeekOrdinal {
        /**
         * Order matches the yearly position dropdown, since its positions index these values.
         */
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        LAST
    }

    /**
     * The ordinal plus one is the event's month of year.
     */
    public enum Month {
        JANUARY,
        FEBRUARY,
        MARCH,
        APRIL,
        MAY,
        JUNE,
        JULY,
        AUGUST,
        SEPTEMBER,
        OCTOBER,
        NOVEMBER,
        DECEMBER
    }

    /**
     * Order matches the weekday dropdowns, with DAY first.
     */
    public enum DayOption {
        DAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY
    }

    /**
     * Order matches the monthly position dropdown, where position 0 selects the absolute rule.
     */
    public enum MonthlyPosition {
        DAY,         // Day of month
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        LAST
    }

    /**
     * Enum for Frequency
     */
    public enum Frequency2 {
        /**
         * Order must match the frequency labels, because dropdown positions and these ordinals
         * index each other.
         */
        DAILY,
        WEEKLY,
        MONTHLY,
        YEARLY
    }
}
