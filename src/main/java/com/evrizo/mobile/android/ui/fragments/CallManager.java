package com.evrizo.mobile.android.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.events.model.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The event editor (not the call singleton com.evrizo.mobile.android.CallManager). Arguments:
 * "event_object" (the event to edit; none creates one starting now), "isOnGoingMeet" and
 * "binderId" (the room of a new event). Saving sends the event to the events API; the target
 * fragment then gets result 1002 with the saved event in "event_object".
 */
public class CallManager extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final Event edited = args.getParcelable("event_object");
        final EditText nameInput = new EditText(requireContext());
        nameInput.setId(R.id.event_name_input);
        nameInput.setHint(R.string.event_name_hint);
        if (edited != null) {
            nameInput.setText(edited.getName());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(edited != null ? R.string.event_edit_title : R.string.event_new_title)
                .setView(nameInput)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> save(edited, nameInput.getText().toString().trim(), args.getString("binderId")))
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    private void save(Event edited, String name, String binderId) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Event event = edited != null ? edited : new Event();
        if (edited == null) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            long start = System.currentTimeMillis();
            event.setStartDateTime(iso.format(new Date(start)));
            event.setEndDateTime(iso.format(new Date(start + TimeUnit.HOURS.toMillis(1))));
            event.setTimeZone(TimeZone.getDefault().getID());
            if (binderId != null) {
                event.setBelrazoBinderId(binderId);
            }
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
