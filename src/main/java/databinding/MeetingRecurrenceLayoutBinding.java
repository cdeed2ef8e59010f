/*
 * Holds direct references to the views of the meeting recurrence editor, so other code can read
 * and set them without looking them up again. The constructor passes the binding component and
 * root to the superclass, then resolves each field once by searching the root's view tree for its
 * id. Nothing is bound to data or listeners here. The views fall into groups: interval and
 * frequency, seven week-day check boxes, the monthly options, the yearly options and three end
 * choices.
 */
package databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;

import com.evrizo.mobile.android.R;
import com.google.android.material.textfield.TextInputEditText;

import app.databinding.LayoutOnlyBinding;

/**
 * Binding of meeting_recurrence_layout.xml, the recurrence editor: interval and frequency, the
 * week days, the monthly and yearly rules and how the series ends.
 */
public class MeetingRecurrenceLayoutBinding extends LayoutOnlyBinding {
    /**
     * Every field is final, so the constructor must assign each one exactly once; adding a view
     * means adding both a field and its lookup below.
     */
    @NonNull public final Toolbar toolbar;
    @NonNull public final TextInputEditText intervalInput;
    @NonNull public final AutoCompleteTextView frequencyDropdown;
    /**
     * Containers such as this are held as plain View, so only View methods, such as visibility,
     * are reachable without a cast.
     */
    @NonNull public final View weekDaysLayout;
    /**
     * No collection groups the seven day check boxes, so code reading the chosen days has to visit
     * each field.
     */
    @NonNull public final CheckBox mondayCheck;
    @NonNull public final CheckBox tuesdayCheck;
    @NonNull public final CheckBox wednesdayCheck;
    @NonNull public final CheckBox thursdayCheck;
    @NonNull public final CheckBox fridayCheck;
    @NonNull public final CheckBox saturdayCheck;
    @NonNull public final CheckBox sundayCheck;
    @NonNull public final TextView monthlyLabel;
    @NonNull public final View monthlyPositionLayout;
    @NonNull public final AutoCompleteTextView monthlyPositionDropdown;
    @NonNull public final View monthlyWeekDayLayout;
    @NonNull public final AutoCompleteTextView monthlyWeekDayDropdown;
    @NonNull public final View monthlyDayInputLayout;
    @NonNull public final TextInputEditText monthlyDayInput;
    @NonNull public final View monthlyDivider;
    @NonNull public final View yearlyModeLayout;
    @NonNull public final AutoCompleteTextView yearlyModeDropdown;
    @NonNull public final View yearlyMonthLayout;
    @NonNull public final AutoCompleteTextView yearlyMonthDropdown;
    @NonNull public final View yearlyDayInputLayout;
    @NonNull public final TextInputEditText yearlyDayInput;
    @NonNull public final View yearlyPositionLayout;
    @NonNull public final AutoCompleteTextView yearlyPositionDropdown;
    @NonNull public final View yearlyWeekDayLayout;
    @NonNull public final AutoCompleteTextView yearlyWeekDayDropdown;
    @NonNull public final View yearlyRelativeMonthLayout;
    @NonNull public final AutoCompleteTextView yearlyRelativeMonthDropdown;
    @NonNull public final View yearlyFooter;
    /**
     * Each end choice has a radio button and an overlay view; the date and count choices also own
     * an input.
     */
    @NonNull public final RadioButton endNeverRadio;
    @NonNull public final View endNeverOverlay;
    @NonNull public final RadioButton endByDateRadio;
    @NonNull public final View endByDateOverlay;
    @NonNull public final TextInputEditText endDateInput;
    @NonNull public final RadioButton endByCountRadio;
    @NonNull public final View endByCountOverlay;
    @NonNull public final TextInputEditText endCountInput;
    @NonNull public final TextView endCountLabel;

    /**
     * bindingComponent may be null; root must be the inflated recurrence layout, because each
     * lookup below searches only root and its descendants.
     */
    public MeetingRecurrenceLayoutBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Java requires the superclass constructor to run before any field is assigned.
        super(bindingComponent, root);
        // findViewById returns null when no view under root has the id, so the @NonNull marks hold
        // only if the layout contains every id listed here; with duplicate ids the first match
        // found is used.
        toolbar = root.findViewById(R.id.toolbar);
        // The generic findViewById result is cast to the field's type on assignment, so a view of
        // another class under this id throws ClassCastException while the binding is built.
        intervalInput = root.findViewById(R.id.interval_input);
        frequencyDropdown = root.findViewById(R.id.frequency_dropdown);
        weekDaysLayout = root.findViewById(R.id.week_days_layout);
        mondayCheck = root.findViewById(R.id.monday_check);
        tuesdayCheck = root.findViewById(R.id.tuesday_check);
        wednesdayCheck = root.findViewById(R.id.wednesday_check);
        thursdayCheck = root.findViewById(R.id.thursday_check);
        fridayCheck = root.findViewById(R.id.friday_check);
        saturdayCheck = root.findViewById(R.id.saturday_check);
        sundayCheck = root.findViewById(R.id.sunday_check);
        monthlyLabel = root.findViewById(R.id.monthly_label);
        monthlyPositionLayout = root.findViewById(R.id.monthly_position_layout);
        monthlyPositionDropdown = root.findViewById(R.id.monthly_position_dropdown);
        monthlyWeekDayLayout = root.findViewById(R.id.monthly_week_day_layout);
        monthlyWeekDayDropdown = root.findViewById(R.id.monthly_week_day_dropdown);
        monthlyDayInputLayout = root.findViewById(R.id.monthly_day_input_layout);
        monthlyDayInput = root.findViewById(R.id.monthly_day_input);
        monthlyDivider = root.findViewById(R.id.monthly_divider);
        yearlyModeLayout = root.findViewById(R.id.yearly_mode_layout);
        yearlyModeDropdown = root.findViewById(R.id.yearly_mode_dropdown);
        yearlyMonthLayout = root.findViewById(R.id.yearly_month_layout);
        yearlyMonthDropdown = root.findViewById(R.id.yearly_month_dropdown);
        yearlyDayInputLayout = root.findViewById(R.id.yearly_day_input_layout);
        yearlyDayInput = root.findViewById(R.id.yearly_day_input);
        yearlyPositionLayout = root.findViewById(R.id.yearly_position_layout);
        yearlyPositionDropdown = root.findViewById(R.id.yearly_position_dropdown);
        yearlyWeekDayLayout = root.findViewById(R.id.yearly_week_day_layout);
        yearlyWeekDayDropdown = root.findViewById(R.id.yearly_week_day_dropdown);
        yearlyRelativeMonthLayout = root.findViewById(R.id.yearly_relative_month_layout);
        yearlyRelativeMonthDropdown = root.findViewById(R.id.yearly_relative_month_dropdown);
        yearlyFooter = root.findViewById(R.id.yearly_footer);
        endNeverRadio = root.findViewById(R.id.end_never_radio);
        endNeverOverlay = root.findViewById(R.id.end_never_overlay);
        endByDateRadio = root.findViewById(R.id.end_by_date_radio);
        endByDateOverlay = root.findViewById(R.id.end_by_date_overlay);
        endDateInput = root.findViewById(R.id.end_date_input);
        endByCountRadio = root.findViewById(R.id.end_by_count_radio);
        endByCountOverlay = root.findViewById(R.id.end_by_count_overlay);
        endCountInput = root.findViewById(R.id.end_count_input);
        // The lookups do not depend on one another, so their order does not matter.
        endCountLabel = root.findViewById(R.id.end_count_label);
    }
}
