/*
 * A dialog for choosing when a presence setting ends: at a picked date and time, at the next
 * working day, or never. It can also pick an activity, an availability state and a call diversion
 * option, and hands the result back to the target fragment as an Intent. onCreateView reads the
 * arguments, seeds a shared Calendar that the date and time pickers both edit, and wires the
 * listeners that keep the three radio buttons exclusive and the activity and availability spinners
 * consistent. A background fetch fills in any existing diversion number. Toolbar actions call
 * submitSelection (result code 1) or cancel (result code 2).
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;

import de.hdodenhof.circleimageview.CircleImageView;

import diversion.DiversionService;

import logging.Logger2;

import animation.PulseAnimator;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

public class SetPresenceEndTimeFragment extends BaseDialogFragment {


    private RadioButton setEndTimeRadio;
    private RadioButton untilNextWorkdayRadio;
    private RadioButton neverEndsRadio;

    private TextView endDateView;
    private TextView endTimeView;
    private Toolbar toolbar;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * Shared end instant, read and written by both picker listeners, the click handlers and
     * submitSelection; onCreateView sets it before any of them can run.
     */
    private Calendar endCalendar = null;

    /**
     * Raw expiry string from the arguments; "never" or empty means the presence has no end time.
     */
    String expiryTime = null;
    /**
     * Activity id passed in; it is cleared to null once the user picks a different activity or
     * availability, so the spinner listeners can tell the initial state from a user change.
     */
    private String activityId = null;
    /**
     * Initial availability from the arguments; true maps to spinner position 0 and false to
     * position 1.
     */
    private boolean availability = true;
    /**
     * Holds the fetched number, with empty or the literal text "null" turned into "".
     */
    private String fetchedDiversionNumber = null;
    private Spinner activitySpinner;
    private Spinner availabilitySpinner;
    private Spinner diversionSpinner;
    private EditText diversionNumberEdit;
    /**
     * Subscription to the diversion fetch, kept so onDestroyView can dispose it.
     */
    private Disposable diversionDisposable;

    /**
     * Writes the picked date into endCalendar and keeps its hour and minute. Months are zero-based
     * as in Calendar, so monthOfYear 0 is January.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            Logger2.debug("SetPresenceEndTimeFragment", "Selected Date is : Year: " + year
                    + " Month: " + monthOfYear + " Day: " + dayOfMonth);
            if (endCalendar == null) {
                endCalendar = Calendar.getInstance();
            }
            endCalendar.set(year, monthOfYear, dayOfMonth);
            // Shows the short weekday name, a comma and the locale's medium date, then plays a
            // brief pulse on the view to confirm the change.
            endDateView.setText(DateFormat.format("EEE", endCalendar.getTime()) + ", " +
                    DateFormat.getMediumDateFormat(getActivity()).format(endCalendar.getTime()));
            PulseAnimator.scale(endDateView, 0.95f, 1.05f).start();
        }
    };

    /**
     * Writes the picked hour and minute into endCalendar and keeps its date. Seconds are set to 0,
     * so the stored end time falls on a whole minute.
     */
    private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            if (endCalendar == null) {
                endCalendar = Calendar.getInstance();
            }

            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endCalendar.set(Calendar.MINUTE, minute);
            endCalendar.set(Calendar.SECOND, 0);

            endTimeView.setText(DateFormat.getTimeFormat(getActivity()).format(endCalendar.getTime()));
            PulseAnimator.scale(endTimeView, 0.95f, 1.05f).start();
        }
    };

    /**
     * Fetches the current diversion number on the io scheduler and delivers it on the main thread,
     * because onNext touches views. A non-empty number selects diversion option 2 and fills the
     * number field; otherwise option 0 is selected. Errors and completion are ignored, so the
     * spinners keep whatever they already showed.
     */
    private void loadDiversionNumber() {
        DiversionService.INSTANCE.fetchDiversionNumber()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        diversionDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        fetchedDiversionNumber = TextUtils.isEmpty(s) || s.equals("null") ? "" : s;
                        if (!TextUtils.isEmpty(fetchedDiversionNumber)) {
                            diversionSpinner.setSelection(2);
                            diversionNumberEdit.setText(fetchedDiversionNumber);
                        } else {
                            diversionSpinner.setSelection(0);
                        }
                    }

                    // A failed fetch leaves the diversion controls as they are.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Returns null when the spinner is missing or has no items; otherwise returns the selected
     * item cast to UserActivity.
     */
    private UserActivity getSelectedActivity() {
        if (activitySpinner == null || activitySpinner.getCount() <= 0) {
            return null;
        }
        UserActivity selectedActivity = (UserActivity) activitySpinner.getSelectedItem();
        return selectedActivity;
    }

    /**
     * Builds the dialog from its arguments, so they must be set before it is shown. The step order
     * matters: endCalendar must exist before the pickers are built, and the contacts-presence
     * check runs last so it overrides the diversion feature flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.set_presence_end_time_layout, container, false);

        untilNextWorkdayRadio = v.findViewById(R.id.until_next_workday_checkbox);
        neverEndsRadio = v.findViewById(R.id.activity_never_ends_checkbox);
        setEndTimeRadio = v.findViewById(R.id.activity_set_end_time_checkbox);
        toolbar = v.findViewById(R.id.toolbar);
        setupToolbar();
        endDateView = v.findViewById(R.id.end_date_spinner);
        endTimeView = v.findViewById(R.id.end_time_spinner);
        // This EditText is never shown; it only lends its default text color so the date and time
        // views look like editable fields.
        EditText dummyEdit = new EditText(getActivity());
        endDateView.setTextColor(dummyEdit.getTextColors().getDefaultColor());
        endTimeView.setTextColor(dummyEdit.getTextColors().getDefaultColor());

        Bundle bundle = getArguments();
        expiryTime = bundle.getString("expiry_time");
        boolean contactPresence = bundle.getBoolean("contacts_presence", false);
        if (bundle.containsKey("activity_id")) {
            activityId = bundle.getString("activity_id");
        }
        if (bundle.containsKey("availability")) {
            availability = bundle.getBoolean("availability");
        }

        // A concrete expiry is parsed into endCalendar and selects the set-end-time radio.
        // "never", null or empty selects never-ends instead and leaves endCalendar null for the
        // default below.
        if (!("never".equals(expiryTime)) && !TextUtils.isEmpty(expiryTime)) {
            Date endTime = DateFormatter.parse(expiryTime);
            endCalendar = Calendar.getInstance();
            endCalendar.setTime(endTime);
            setEndTimeRadio.setChecked(true);
            untilNextWorkdayRadio.setChecked(false);
            neverEndsRadio.setChecked(false);
        } else {
            setEndTimeRadio.setChecked(false);
            untilNextWorkdayRadio.setChecked(false);
            neverEndsRadio.setChecked(true);
        }

        // Default end time is the next half-hour mark, nudged five minutes later if that mark is
        // under five minutes away.
        if (endCalendar == null) {
            endCalendar = Calendar.getInstance();
            // Example: at 10:27:40 the rounding gives 10:30:40, and zeroing seconds gives
            // 10:30:00. The gap to now is about 140 seconds, below 300, so the end becomes 10:35.
            endCalendar = roundUpToHalfHour(endCalendar);
            endCalendar.set(Calendar.SECOND, 0);
            // The millisecond difference is divided by 1000 with integer truncation, so the gap is
            // compared in whole seconds.
            if (((endCalendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000) < 300) {
                endCalendar.add(Calendar.MINUTE, 5);
            }
        }

        // Both pickers start at endCalendar. The time picker follows the device's 24-hour setting.
        datePickerDialog = new DatePickerDialog(getContext(), dateSetListener, endCalendar.get(Calendar.YEAR),
                endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
        timePickerDialog = new TimePickerDialog(getContext(), timeSetListener, endCalendar.get(Calendar.HOUR_OF_DAY),
                endCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(EvrizoApplication.getInstance()));

        // Tapping the time or date view also switches to set-end-time mode. The picker is reset to
        // endCalendar before it is shown, so it reflects any earlier picks.
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndTimeRadio.setChecked(true);
                untilNextWorkdayRadio.setChecked(false);
                neverEndsRadio.setChecked(false);
                if (endCalendar == null) {
                    endCalendar = Calendar.getInstance();
                }
                timePickerDialog.updateTime(endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE));
                timePickerDialog.show();
            }
        });
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndTimeRadio.setChecked(true);
                untilNextWorkdayRadio.setChecked(false);
                neverEndsRadio.setChecked(false);
                if (endCalendar == null) {
                    endCalendar = Calendar.getInstance();
                }
                datePickerDialog.updateDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
                        endCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        endTimeView.setText(DateFormat.getTimeFormat(getActivity()).format(endCalendar.getTime()));
        endDateView.setText(DateFormat.format("EEE", endCalendar.getTime()) + ", " +
                DateFormat.getMediumDateFormat(getActivity()).format(endCalendar.getTime()));

        // Each row layout forwards its click to its radio button, so the whole row is tappable.
        v.findViewById(R.id.RadioLayout1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndTimeRadio.performClick();
            }
        });

        v.findViewById(R.id.RadioLayout2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                untilNextWorkdayRadio.performClick();
            }
        });

        v.findViewById(R.id.RadioLayout3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                neverEndsRadio.performClick();
            }
        });

        // The three radios are separate buttons, not a RadioGroup. Each checked listener unchecks
        // the other two to keep exactly one selected.
        setEndTimeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    untilNextWorkdayRadio.setChecked(false);
                    neverEndsRadio.setChecked(false);
                }
            }
        });

        untilNextWorkdayRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setEndTimeRadio.setChecked(false);
                    neverEndsRadio.setChecked(false);
                }
            }
        });

        neverEndsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    untilNextWorkdayRadio.setChecked(false);
                    setEndTimeRadio.setChecked(false);

                }
            }
        });

        // Feature flags from AppSettings show or hide the next-working-day row and the
        // availability and diversion sections. Each flag defaults to hidden when unset.
        if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeaturePresenceUntilNextWorkingDay, false)) {
            v.findViewById(R.id.RadioLayout2).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.RadioLayout2).setVisibility(View.VISIBLE);
        }


        if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureAvailabilityOverride, false)) {
            v.findViewById(R.id.availability_header).setVisibility(View.GONE);
            v.findViewById(R.id.availability_layout).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.availability_header).setVisibility(View.VISIBLE);
            v.findViewById(R.id.availability_layout).setVisibility(View.VISIBLE);
        }

        if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDiversion, false)) {
            v.findViewById(R.id.call_diverstion_header).setVisibility(View.GONE);
            v.findViewById(R.id.diversion_number_layout).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.call_diverstion_header).setVisibility(View.VISIBLE);
            v.findViewById(R.id.diversion_number_layout).setVisibility(View.VISIBLE);
        }


        diversionSpinner = v.findViewById(R.id.diversion_options_spinner);
        availabilitySpinner = v.findViewById(R.id.availability_spinner);
        activitySpinner = v.findViewById(R.id.activity_spinner);


        // The adapter is filled with the activities from UserConfigManager. When an activity id
        // was passed in, its position is preselected; an unknown id falls back to position 0.
        ActivitySpinnerAdapter activitySpinnerAdapter =
                new ActivitySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
                        UserConfigManager.getInstance().getActivities());
        activitySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(activitySpinnerAdapter);

        if (!TextUtils.isEmpty(activityId)) {
            activitySpinner.setSelection(activitySpinnerAdapter.findPositionById(activityId));
        }

        // Activity selections are skipped until the selected view exists. Choosing an activity
        // other than the passed-in one clears activityId and moves the availability spinner to
        // match: active goes to 0 and inactive to 1.
        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (activitySpinner.getSelectedView() == null) {
                    return;
                }
                UserActivity userActivity =
                        (UserActivity) activitySpinner.getAdapter().getItem(position);
                if (!TextUtils.equals(activityId, userActivity.getId())) {
                    activityId = null;
                    if (userActivity.isActive()) {
                        availabilitySpinner.setSelection(0);
                    } else {
                        availabilitySpinner.setSelection(1);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Skipped when the activity spinner has no selected view yet. While activityId is still
        // set, a selection equal to the initial availability is ignored, which keeps the
        // programmatic preselection below from counting as a user change.
        availabilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (activitySpinner == null || activitySpinner.getSelectedView() == null) {
                    return;
                }
                // Example: availability false gives index 1, so selecting position 1 while
                // activityId is set returns early.
                int availabilityIndex = availability ? 0 : 1;
                if (activityId != null && position == availabilityIndex) {
                    return;
                }
                // Any other availability choice clears activityId and recolors the selected
                // activity's icon: green for position 0, red for position 1.
                activityId = null;
                TextView activitySelected = activitySpinner.getSelectedView().findViewById(R.id.text1);
                final CircleImageView image = activitySpinner.getSelectedView().findViewById(R.id.image1);
                image.setVisibility(View.VISIBLE);
                if (position == 0) {
                    image.setImageResource(R.drawable.ic_presence_green);
                } else if (position == 1) {
                    image.setImageResource(R.drawable.ic_presence_red);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Positions 0 and 1 hide the number field and always allow Done. Position 2 shows it and
        // enables Done only when the current text passes DateFormatter.isValidNumber.
        diversionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Handle item selection, show/hide the diversion number section
                if (position == 0) {
                    diversionNumberEdit.setEnabled(false);
                    diversionNumberEdit.setVisibility(View.GONE);
                    setDoneEnabled(true);
                } else if (position == 1) {
                    diversionNumberEdit.setEnabled(false);
                    diversionNumberEdit.setVisibility(View.GONE);
                    setDoneEnabled(true);
                } else if (position == 2) {
                    // With a custom number, Done depends on whether the text already in the field
                    // is valid.
                    diversionNumberEdit.setEnabled(true);
                    diversionNumberEdit.setVisibility(View.VISIBLE);

                    if (DateFormatter.isValidNumber(diversionNumberEdit.getText().toString())) {
                        setDoneEnabled(true);
                    } else {
                        setDoneEnabled(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Preselects availability from the arguments. This runs after the listener is attached, so
        // it goes through the early-return check described above.
        if (availability) {
            availabilitySpinner.setSelection(0);
        } else {
            availabilitySpinner.setSelection(1);
        }

        // The number field is looked up only after the diversion listener is registered; that
        // listener dereferences it when a selection is delivered.
        diversionNumberEdit = v.findViewById(R.id.diversion_number_edittext);

        // Starts the fetch now that the spinner and number field are both bound, since onNext
        // writes to both.
        loadDiversionNumber();

        // Re-checks the number on every edit and toggles Done to match.
        diversionNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (DateFormatter.isValidNumber(s.toString())) {
                    setDoneEnabled(true);
                } else {
                    setDoneEnabled(false);
                }
            }
        });

        // Contact presence hides the diversion section even when the feature flag showed it,
        // because this runs after the flag check.
        if (contactPresence){
            v.findViewById(R.id.diversion_number_layout).setVisibility(View.GONE);
            v.findViewById(R.id.call_diverstion_header).setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Spinner adapter for UserActivity items. It shows each activity's name with a green or red
     * presence icon.
     */
    public class ActivitySpinnerAdapter extends ArrayAdapter<UserActivity> {

        private final ArrayList<UserActivity> activities;

        /**
         * Fills two stores: the adapter's own list through addAll, which super.getItem reads, and
         * the activities copy, which the overridden getItem reads.
         */
        public ActivitySpinnerAdapter(@NonNull Context context, int resource, Collection<UserActivity> values) {
            super(context, resource);
            activities = new ArrayList<>(values);
            this.addAll(new LinkedList<>(values));
        }

        /**
         * Returns null only when the adapter is empty; otherwise reads the activities copy by
         * position.
         */
        @Nullable
        @Override
        public UserActivity getItem(int position) {
            return getCount() > 0 ? activities.get(position) : null;
        }

        /**
         * Linear search by id. activityId must be non-null, since equals is called on it.
         */
        public int findPositionById(String activityId) {
            for (int pos = 0; pos < getCount(); pos++) {
                String id = getItem(pos).getId();
                if (activityId.equals(id)) {
                    return pos;
                }
            }
            // When no item matches, the first position is returned, so an unknown id selects item
            // 0.
            return 0;
        }

        /**
         * Reuses convertView unless there is none, or the item is the "NO_ACTIVITY_SET"
         * placeholder, which always gets a fresh view. The placeholder shows only its name; real
         * activities also get a presence icon.
         */
        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            UserActivity activity = super.getItem(position);
            if (activity != null && (convertView == null || "NO_ACTIVITY_SET".equals(activity.getId()))) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_custom_selected_layout, null);
            }
            if (activity != null) {

                TextView activityName = convertView.findViewById(R.id.text1);
                activityName.setText(activity.getName());
            }
            if (activity != null && !"NO_ACTIVITY_SET".equals(activity.getId())) {
                final CircleImageView image = convertView.findViewById(R.id.image1);
                image.setVisibility(View.VISIBLE);
                if (activity.isActive()) {
                    image.setImageResource(R.drawable.ic_presence_green);
                } else {
                    image.setImageResource(R.drawable.ic_presence_red);
                }

            }

            // Ten density-independent pixels converted to pixels, so 20 px at density 2.0. It is
            // applied to the left, top and bottom, while the right padding is kept.
            final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
            convertView.setPadding(padding, padding, convertView.getPaddingRight(), padding);
            return convertView;
        }

        /**
         * Collapsed spinner view: the name and presence icon, with the secondary text line hidden.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_custom_selected_layout, null);
            }
            UserActivity activity = super.getItem(position);
            TextView activityName = convertView.findViewById(R.id.text1);
            activityName.setText(activity.getName());

            final CircleImageView image = convertView.findViewById(R.id.image1);
            image.setVisibility(View.VISIBLE);
            if (activity.isActive()) {
                image.setImageResource(R.drawable.ic_presence_green);
            } else if (!activity.isActive()) {
                image.setImageResource(R.drawable.ic_presence_red);
            }
            View descText = convertView.findViewById(R.id.text2);
            descText.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Moves forward to the next multiple of 30 minutes, and always forward, even from an exact
     * mark. Example: minute 47 leaves remainder 17, so 13 minutes are added and the time lands on
     * the next hour. Minute 0 or 30 adds a full 30. It changes the passed Calendar in place and
     * returns that same object.
     */
    private Calendar roundUpToHalfHour(Calendar calendar) {
        int minutes = calendar.get(Calendar.MINUTE);
        int halfHour = 30;
        int remainder = minutes % halfHour;
        int addMinutes = halfHour - remainder;
        calendar.add(Calendar.MINUTE, addMinutes);
        return calendar;
    }

    /**
     * Collects the dialog state into a Bundle. selected_option is one of until_next, never or
     * set_end_time, checked in that order. Only set_end_time adds expiry_time and the
     * expiry_time_changed flag.
     */
    private void submitSelection() {
        Intent intent = new Intent();
        Bundle data = new Bundle();
        if (untilNextWorkdayRadio.isChecked()) {
            data.putString("selected_option", "until_next");
        } else if (neverEndsRadio.isChecked()) {
            data.putString("selected_option", "never");
        } else if (setEndTimeRadio.isChecked()) {
            data.putString("selected_option", "set_end_time");
            data.putBoolean("expiry_time_changed", true);
            // The end instant is serialized with DateFormatter.format, the same helper whose parse
            // reads expiry_time in onCreateView.
            data.putString("expiry_time", DateFormatter.format(endCalendar.getTime()));
        }
        // Availability is added only when its feature is on. Position 0 maps to true and 1 to
        // false.
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureAvailabilityOverride, false)) {
            if (availabilitySpinner != null) {
                if (availabilitySpinner.getSelectedItemPosition() == 0) {
                    data.putBoolean("availability", true);
                } else if (availabilitySpinner.getSelectedItemPosition() == 1) {
                    data.putBoolean("availability", false);
                }
            }
        }
        // When diversion is enabled, the option index is always sent; the number is added only for
        // option 2.
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDiversion, false)) {
            data.putInt("diversion_option", diversionSpinner.getSelectedItemPosition());
            if (diversionSpinner.getSelectedItemPosition() == 2) {
                data.putString("diversion_number", diversionNumberEdit.getText().toString());
            }
        }
        UserActivity selectedActivity = getSelectedActivity();
        if (selectedActivity != null) {
            data.putString("activity_id", selectedActivity.getId());
        }

        intent.putExtras(data);
        // The dialog is dismissed first and the result is delivered afterwards, with result code 1
        // for a confirmed choice. Nothing is delivered when no target fragment is set.
        dismiss();
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);
        }
    }

    /**
     * Sets the title, then wires two actions: any menu item click submits the selection, and
     * navigation cancels.
     */
    private void setupToolbar() {
        toolbar.setTitle(R.string.custom_activity);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                submitSelection();
                // Returning false reports the click as unhandled, although submitSelection has
                // already run.
                return false;
            }
        });
        // Cancel dismisses and sends an empty Intent with result code 2, so the target can tell it
        // apart from a submit.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                dismiss();
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 2, intent);
                }
            }
        });
    }

    /**
     * Toggles the Done menu item if the toolbar menu contains it, doing nothing otherwise.
     */
    public void setDoneEnabled(boolean enabled) {
        final Menu menu = toolbar.getMenu();
        if (menu != null) {
            final MenuItem item = menu.findItem(R.id.rp_picker_done_item);
            if (item != null) {
                // The icon stays fully opaque (0xff) when enabled and drops to about half opacity
                // (0x80 of 0xff) when disabled.
                item.getIcon().setAlpha(enabled ? 0xff : 0x80);
                item.setEnabled(enabled);
            }
        }
    }

    /**
     * Applies the fade animation to the dialog window. When the fragment is not shown as a dialog,
     * getDialog returns null and the step is skipped.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }

        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Disposes the diversion fetch before the views are torn down, so onNext cannot write to the
     * spinner or field after they are gone.
     */
    @Override
    public void onDestroyView() {
        if (diversionDisposable != null) {
            diversionDisposable.dispose();
            diversionDisposable = null;
        }
        super.onDestroyView();
    }
}
