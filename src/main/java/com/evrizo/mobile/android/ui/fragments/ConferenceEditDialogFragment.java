/*
 * Shows a single name field and, on OK, fills in a conference and hands it to the target fragment
 * without storing it here. The OK lambda captures the edited conference and the binderId argument
 * when the dialog is built. A builder button always closes the dialog, so an empty name simply
 * closes it with no result sent.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.engine.sdk.conference.ConferenceFactory;
import com.evrizo.mobile.android.R;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Creates or edits a conference. Arguments: "Conference" (the conference to edit; none creates a
 * new one) and "binderId" (the room a new conference belongs to). The target fragment gets the
 * conference in the "Conference" extra with result 2 (create) or 3 (update); the target saves it.
 */
public class ConferenceEditDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments an empty bundle is used, so the dialog opens as a new conference with
        // no room.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final Conference edited = (Conference) args.getParcelable("Conference");
        final EditText nameInput = new EditText(requireContext());
        nameInput.setId(R.id.conference_name_input);
        nameInput.setHint(R.string.conference_name_hint);
        if (edited != null) {
            nameInput.setText(edited.getName());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(edited != null ? R.string.conference_edit_title : R.string.conference_new_title)
                .setView(nameInput)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> save(edited, nameInput.getText().toString().trim(), args.getString("binderId")))
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    /**
     * Returns early on an empty name. Otherwise it updates the edited conference, or builds a new
     * one whose end is its start plus 3,600,000 ms, and reports it to the target.
     */
    private void save(Conference edited, String name, String binderId) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Conference conference = edited;
        if (conference == null) {
            // A new conference starts now and lasts an hour.
            conference = ConferenceFactory.getNewConference();
            long start = System.currentTimeMillis();
            conference.setStartTime(new Date(start));
            conference.setEndTime(new Date(start + TimeUnit.HOURS.toMillis(1)));
            conference.setTimezone(TimeZone.getDefault().getID());
            // Without a binderId the new conference is left without a room.
            if (binderId != null) {
                conference.setBinderId(binderId);
            }
        }
        // The name is set after the branch, so it applies to both new and edited conferences.
        conference.setName(name);
        Fragment target = getTargetFragment();
        if (target != null) {
            Intent data = new Intent();
            // The cast picks the Parcelable overload of putExtra.
            data.putExtra("Conference", (android.os.Parcelable) conference);
            target.onActivityResult(getTargetRequestCode(), edited == null ? 2 : 3, data);
        }
    }
}
