/*
 * A dialog that builds a new PresenceEvent or edits a given one, then hands it back to its target
 * fragment. onCreate settles the start and end calendars and loads the activity and role lists.
 * onCreateView fills the spinners and the note from the event and wires the buttons. The pickers
 * write into start and end in place, and both save and delete end in finish, which reports to the
 * target and closes the dialog. The two Calendar fields are the state that the pickers, showTimes
 * and save share.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Role;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.presence.PresenceEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Adds or edits one scheduled presence: activity, role, note, start and end. Opened by
 * SchedulePresenceFragment, which gets the result through onActivityResult: 1 with the new event,
 * 3 with the edited one (both under PRESENCE_EVENT_KEY), 2 with PresenceId and StartDate of the
 * event to delete. Without an event argument it adds one, on the selected month and year when
 * given. A right given as false leaves that field as it is.
 */
public class ScheduledPresenceFragment extends BaseDialogFragment {

    /**
     * Result codes that finish passes to the target's onActivityResult.
     */
    private static final int RESULT_ADD = 1;
    private static final int RESULT_DELETE = 2;
    private static final int RESULT_UPDATE = 3;

    /**
     * Null when adding; otherwise the event being edited, which save changes in place and returns.
     */
    private PresenceEvent event;
    /**
     * Rights default to true, so a missing argument or key leaves a field editable. For an
     * existing event a false activity or role right also stops save from changing that field, but
     * for a new event save sets both regardless.
     */
    private boolean activityWrite = true;
    private boolean roleWrite = true;
    private boolean noteWrite = true;
    /**
     * pickDateTime changes these in place and showTimes and save read them, so the listeners never
     * need a new reference.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private ArrayList<UserActivity> activities;
    private ArrayList<Role> roles;

    private Spinner activitySpinner;
    private Spinner roleSpinner;
    private EditText noteEdit;
    private Button startButton;
    private Button endButton;
    private TextView errorText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            event = arguments.getParcelable(SchedulePresenceFragment.PRESENCE_EVENT_KEY);
            activityWrite = arguments.getBoolean(SchedulePresenceFragment.ACTIVITY_RIGHTS_KEY, true);
            roleWrite = arguments.getBoolean(SchedulePresenceFragment.ROLE_RIGHTS_KEY, true);
            noteWrite = arguments.getBoolean(SchedulePresenceFragment.NOTE_RIGHTS_KEY, true);
        }

        // A new event starts at the next full hour, on the first day of the selected month when
        // that month is not the current one, and lasts an hour.
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // At 14:37 this gives 15:00; at 23:20 the add rolls over to 00:00 of the next day.
        start.add(Calendar.HOUR_OF_DAY, 1);
        // An event being edited ignores the selected month, because its own times replace these
        // defaults below.
        if (event == null && arguments != null && arguments.containsKey(SchedulePresenceFragment.SELECTED_MONTH_KEY)) {
            int month = arguments.getInt(SchedulePresenceFragment.SELECTED_MONTH_KEY);
            int year = arguments.getInt(SchedulePresenceFragment.SELECTED_YEAR_KEY);
            // Months are zero-based as in Calendar.MONTH. The current month keeps the next-hour
            // start; any other month starts at 9:00 on its first day, with seconds already zero.
            if (month != start.get(Calendar.MONTH) || year != start.get(Calendar.YEAR)) {
                start.set(year, month, 1, 9, 0);
            }
        }
        // Copying only after the month adjustment keeps end one hour after whichever start was
        // chosen.
        end.setTime(start.getTime());
        end.add(Calendar.HOUR_OF_DAY, 1);
        // Stored strings override the defaults one by one: a bound that DateFormatter cannot parse
        // (null) keeps its default, so one bound may come from the event and the other from the
        // defaults.
        if (event != null) {
            Date eventStart = DateFormatter.parseDate(event.getDtStart());
            Date eventEnd = DateFormatter.parseDate(event.getDtEnd());
            if (eventStart != null) start.setTime(eventStart);
            if (eventEnd != null) end.setTime(eventEnd);
        }

        // Loaded once. Spinner positions in onCreateView and the lookups in save index into these
        // same lists.
        activities = UserConfigManager.getInstance().getActivityList();
        roles = UserConfigManager.getInstance().getRoleList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scheduled_presence_editor, container, false);
        activitySpinner = view.findViewById(R.id.scheduled_activity_spinner);
        roleSpinner = view.findViewById(R.id.scheduled_role_spinner);
        noteEdit = view.findViewById(R.id.scheduled_note_edit);
        startButton = view.findViewById(R.id.scheduled_start_button);
        endButton = view.findViewById(R.id.scheduled_end_button);
        errorText = view.findViewById(R.id.scheduled_error_text);

        ArrayList<String> activityNames = new ArrayList<>();
        int selectedActivity = 0;
        // Spinner position i matches activities index i; an event whose activity is not in the
        // list shows the first one.
        for (int i = 0; i < activities.size(); i++) {
            activityNames.add(activities.get(i).getName());
            if (event != null && activities.get(i).getId().equals(event.getActivity())) selectedActivity = i;
        }
        activitySpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, activityNames));
        activitySpinner.setSelection(selectedActivity);
        activitySpinner.setEnabled(activityWrite);

        // Position 0 is "no role".
        ArrayList<String> roleNames = new ArrayList<>();
        // Because of this entry, role position p maps to roles index p - 1, which save relies on.
        roleNames.add(getString(R.string.scheduled_presence_no_role));
        int selectedRole = 0;
        for (int i = 0; i < roles.size(); i++) {
            roleNames.add(roles.get(i).getName());
            // For example, the role at index 1 is shown at position 2.
            if (event != null && roles.get(i).getId().equals(event.getRole())) selectedRole = i + 1;
        }
        roleSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, roleNames));
        roleSpinner.setSelection(selectedRole);
        roleSpinner.setEnabled(roleWrite);

        // A null note leaves the field empty, and save then stores empty text.
        if (event != null && event.getNote() != null) noteEdit.setText(event.getNote());
        noteEdit.setEnabled(noteWrite);

        // Both buttons use the same picker but pass their own calendar.
        startButton.setOnClickListener(v -> pickDateTime(start));
        endButton.setOnClickListener(v -> pickDateTime(end));
        showTimes();

        View deleteButton = view.findViewById(R.id.scheduled_delete_button);
        // Delete is offered only for an event with a presence id, so its listener always has a
        // non-null event.
        deleteButton.setVisibility(event != null && event.getPresenceId() != null ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(SchedulePresenceFragment.PRESENCE_ID_KEY, event.getPresenceId());
            data.putExtra(SchedulePresenceFragment.START_DATE_KEY, event.getDtStart());
            finish(RESULT_DELETE, data);
        });
        // Cancel bypasses finish, so the target gets no result.
        view.findViewById(R.id.scheduled_cancel_button).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.scheduled_save_button).setOnClickListener(v -> save());
        return view;
    }

    /** Date first, then time; each step changes the calendar it was given. */
    private void pickDateTime(final Calendar calendar) {
        // The time dialog opens from the date callback. Cancelling it keeps the new date with the
        // old hour and minute, and the showTimes call after show() displays that date at once.
        new DatePickerDialog(requireContext(), (picker, year, month, day) -> {
            // This keeps the previous hour and minute, which the time picker then starts from.
            calendar.set(year, month, day);
            new TimePickerDialog(requireContext(), (timePicker, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                showTimes();
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(requireContext())).show();
            showTimes();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimes() {
        startButton.setText(getString(R.string.scheduled_presence_start, DateFormatter.formatDate(start.getTime(), requireContext())));
        endButton.setText(getString(R.string.scheduled_presence_end, DateFormatter.formatDate(end.getTime(), requireContext())));
    }

    private void save() {
        // Equal start and end are rejected too; the dialog stays open with the error shown.
        if (!end.after(start)) {
            errorText.setText(R.string.scheduled_presence_end_before_start);
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        // When editing, the passed event object itself is changed.
        PresenceEvent result = event != null ? event : new PresenceEvent();
        // An empty activity list leaves the activity unset and avoids indexing an empty list.
        if ((event == null || activityWrite) && !activities.isEmpty()) {
            result.setActivity(activities.get(activitySpinner.getSelectedItemPosition()).getId());
        }
        int role = roleSpinner.getSelectedItemPosition();
        // Position 0 stores null and so clears any role.
        if (event == null || roleWrite) result.setRole(role > 0 ? roles.get(role - 1).getId() : null);
        result.setNote(noteEdit.getText().toString());
        // Both times are written as ISO strings, tagged with the device's current time zone id
        // rather than the zone the event had before.
        result.setDtStart(DateFormatter.formatIsoDate(start.getTime()));
        result.setDtEnd(DateFormatter.formatIsoDate(end.getTime()));
        result.setTzid(TimeZone.getDefault().getID());

        Intent data = new Intent();
        data.putExtra(SchedulePresenceFragment.PRESENCE_EVENT_KEY, result);
        finish(event != null ? RESULT_UPDATE : RESULT_ADD, data);
    }

    private void finish(int resultCode, Intent data) {
        // Without a target fragment the result is dropped and the dialog just closes.
        Fragment target = getTargetFragment();
        if (target != null) {
            // Called directly, so the target receives the result before dismiss runs.
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
        dismiss();
    }
}
