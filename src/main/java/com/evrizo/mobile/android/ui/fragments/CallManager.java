package com.evrizo.mobile.android.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.rx.services.events.model.RecurringType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import app.events.EventUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The event editor (not the call singleton com.evrizo.mobile.android.CallManager). Arguments:
 * "event_object" (the event to edit; none creates one starting now), "isOnGoingMeet" and
 * "binderId" (the room of a new event). Its "repeat" row opens the recurrence editor. Saving sends the event to the events API; the target
 * fragment then gets result 1002 with the saved event in "event_object".
 */
public class CallManager extends DialogFragment {

    /** The request code of the recurrence editor opened from the "repeat" row. */
    private static final int REQUEST_RECURRENCE = 1003;

    /** The event being edited, or the new one with its start and end, whose recurrence the repeat row edits. */
    private Event event;
    private TextView repeatText;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final Event edited = args.getParcelable("event_object");
        event = edited != null ? edited : newEvent(args.getString("binderId"));
        final EditText nameInput = new EditText(requireContext());
        nameInput.setId(R.id.event_name_input);
        nameInput.setHint(R.string.event_name_hint);
        if (edited != null) {
            nameInput.setText(edited.getName());
        }
        repeatText = new TextView(requireContext());
        repeatText.setId(R.id.event_repeat);
        showRecurrence();
        repeatText.setOnClickListener(v -> {
            RecurrenceDialogFragment recurrence = new RecurrenceDialogFragment();
            Bundle recurrenceArgs = new Bundle();
            recurrenceArgs.putParcelable("event_object", event);
            recurrence.setArguments(recurrenceArgs);
            recurrence.setTargetFragment(this, REQUEST_RECURRENCE);
            recurrence.show(getParentFragmentManager(), "recurrence");
        });
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(nameInput);
        form.addView(repeatText);
        return new AlertDialog.Builder(requireContext())
                .setTitle(edited != null ? R.string.event_edit_title : R.string.event_new_title)
                .setView(form)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> save(event, nameInput.getText().toString().trim()))
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    /** The recurrence editor answers 1 with the event carrying the chosen rule. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECURRENCE && resultCode == 1 && data != null && data.getParcelableExtra("event_object") != null) {
            event = data.getParcelableExtra("event_object");
            showRecurrence();
        }
    }

    private void showRecurrence() {
        repeatText.setText(event.getRecurringType() == RecurringType.NONE
                ? getString(R.string.event_repeat_none) : EventUtils.getRecurrenceDescription(event, true));
    }

    /** A new event starts now and lasts an hour, in the room given (if any). */
    private static Event newEvent(String binderId) {
        Event event = new Event();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        long start = System.currentTimeMillis();
        event.setStartDateTime(iso.format(new Date(start)));
        event.setEndDateTime(iso.format(new Date(start + TimeUnit.HOURS.toMillis(1))));
        event.setTimeZone(TimeZone.getDefault().getID());
        if (binderId != null) {
            event.setBelrazoBinderId(binderId);
        }
        return event;
    }

    private void save(Event event, String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        event.setName(name);
        final Fragment target = getTargetFragment();
        final int requestCode = getTargetRequestCode();
        ApiClient.getInstance(requireContext().getApplicationContext()).createEvent(event.toJson(true))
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
