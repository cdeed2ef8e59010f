package com.evrizo.mobile.android.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.events.model.Event;

import java.util.TimeZone;

import api.ApiClient;
import app.databinding.EventBinding;
import app.event.viewmodel.CreateEventViewModel;
import calendar.CalendarInfo;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The event editor. Arguments:
 * "event_object" (the event to edit; none creates one), "isOnGoingMeet" (its start may stay in the
 * past) and "binderId" (the room of a new event). Its form is create_event_fragment: the date, time,
 * note and time zone rows are CreateEventViewModel's; the "repeat" row opens the recurrence editor.
 * Saving sends a new event to the events API, or an edited one as its update; the target fragment
 * then gets result 1002 with the saved event in "event_object".
 */
public class EventEditDialogFragment extends DialogFragment implements CreateEventViewModel.EventEditListener {

    /** The request code of the recurrence editor opened from the "repeat" row. */
    private static final int REQUEST_RECURRENCE = 1003;

    /** The form; its event is the one being edited, or the new one, whose recurrence the repeat row edits. */
    private EventBinding binding;
    private CreateEventViewModel viewModel;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final Event edited = args.getParcelable("event_object");
        Event event = edited != null ? edited : newEvent(args.getString("binderId"));
        binding = DataBindingUtil.inflate(LayoutInflater.from(requireContext()), R.layout.create_event_fragment, null, false);
        binding.setEvent(event);
        TimeZone zone = TimeZone.getTimeZone(event.getTimeZone());
        CalendarInfo calendar = new CalendarInfo(zone.getDisplayName(), zone.getID());
        viewModel = new ViewModelProvider(this).get(CreateEventViewModel.class);
        viewModel.init(requireContext(), this);
        viewModel.setBinding(binding);
        viewModel.setCalendarInfo(calendar, zone.getID());
        if (edited != null && args.getBoolean("isOnGoingMeet")) {
            viewModel.setLimitDate(DateFormatter.parseDate(edited.getStartDateTime()));
        }
        viewModel.reloadDates();
        binding.timeZoneText.setText(calendar.name + ", " + calendar.getLabel(requireContext()));
        binding.recurrenceText.setText(viewModel.recurrenceSummary());
        binding.startDateText.setOnClickListener(v -> viewModel.showDatePicker(true));
        binding.startTimeText.setOnClickListener(v -> viewModel.showTimePicker(true));
        binding.endDateText.setOnClickListener(v -> viewModel.showDatePicker(false));
        binding.endTimeText.setOnClickListener(v -> viewModel.showTimePicker(false));
        binding.notesText.setOnClickListener(v -> viewModel.editNote());
        binding.eventNameInput.setText(event.getName());
        binding.recurrenceText.setOnClickListener(v -> {
            RecurrenceDialogFragment recurrence = new RecurrenceDialogFragment();
            Bundle recurrenceArgs = new Bundle();
            recurrenceArgs.putParcelable("event_object", binding.getEvent());
            recurrence.setArguments(recurrenceArgs);
            recurrence.setTargetFragment(this, REQUEST_RECURRENCE);
            recurrence.show(getParentFragmentManager(), "recurrence");
        });
        return new AlertDialog.Builder(requireContext())
                .setTitle(edited != null ? R.string.event_edit_title : R.string.event_new_title)
                .setView(binding.getRoot())
                .setPositiveButton(R.string.button_ok, (dialog, which) -> save(binding.getEvent(), binding.eventNameInput.getText().toString().trim()))
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    /** The recurrence editor answers 1 with the event carrying the chosen rule. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECURRENCE && resultCode == 1 && data != null && data.getParcelableExtra("event_object") != null) {
            binding.setEvent(data.getParcelableExtra("event_object"));
            binding.recurrenceText.setText(viewModel.recurrenceSummary());
        }
    }

    /** The form shows the new dates and note; the event itself is read when saving. */
    @Override
    public void onDatesChanged() {
    }

    @Override
    public void onNoteChanged() {
    }

    /** A new event in the device's time zone, in the room given (if any); the view model gives it its start and end. */
    private static Event newEvent(String binderId) {
        Event event = new Event();
        event.setTimeZone(TimeZone.getDefault().getID());
        if (binderId != null) {
            event.setBelrazoBinderId(binderId);
        }
        return event;
    }

    private void save(Event event, String name) {
        if (TextUtils.isEmpty(name) || !viewModel.isInputValid()) {
            return;
        }
        event.setName(name);
        final Fragment target = getTargetFragment();
        final int requestCode = getTargetRequestCode();
        ApiClient api = ApiClient.getInstance(requireContext().getApplicationContext());
        (event.getId() != null ? api.updateEvent(String.valueOf(event.getId()), event.toJson(true)) : api.createEvent(event.toJson(true)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                    if (target != null) {
                        Intent data = new Intent();
                        data.putExtra("event_object", Event.fromJson(saved.toString()));
                        target.onActivityResult(requestCode, 1002, data);
                    }
                }, error -> EvrizoAlertsManager.getInstance().showToastResource(R.string.could_not_create, Toast.LENGTH_SHORT));
    }
}
