/*
 * Builds the diversion form in code and reports the outcome by calling the target fragment's
 * onActivityResult directly. The choices list from onCreateDialog is shared by the spinner adapter
 * and the OK handler, so a spinner position indexes it directly. The OK handler is attached in
 * onShow, after the dialog's buttons exist, so that an invalid entry leaves the dialog open. Save
 * and delete both go through deliver, which dismisses the dialog even when there is no target.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;

import java.util.ArrayList;

/**
 * Adds or edits one activity diversion: the activity (any activity without a number yet when
 * adding, the given "activity" argument when editing) and the number its calls go to. The target
 * fragment gets the activity, its status text set to the number, under "activity": RESULT_OK to
 * save, 1002 to delete the edited one.
 */
public class AddEditDiversionFragment extends DialogFragment {

    /**
     * Set only from the arguments; null means adding. It picks the title, locks the spinner,
     * prefills the number and adds the delete button.
     */
    private UserActivity editedActivity;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            editedActivity = getArguments().getParcelable("activity");
        }
        // Editing offers only the edited activity; adding offers activities without status text.
        // The list can be empty, and then OK only shows the error.
        final ArrayList<UserActivity> choices = new ArrayList<>();
        if (editedActivity != null) {
            choices.add(editedActivity);
        } else {
            for (UserActivity activity : UserConfigManager.getInstance().getActivityList()) {
                if (!activity.hasStatusText()) {
                    choices.add(activity);
                }
            }
        }

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner activitySpinner = new Spinner(requireContext());
        activitySpinner.setId(R.id.activity_spinner);
        // Names are added in the same order as choices, so spinner item i is choices.get(i).
        ArrayList<String> names = new ArrayList<>();
        for (UserActivity activity : choices) {
            names.add(activity.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(adapter);
        // When editing, the spinner is disabled so the single edited activity cannot be changed.
        activitySpinner.setEnabled(editedActivity == null);
        final EditText numberInput = new EditText(requireContext());
        numberInput.setId(R.id.diversion_number_input);
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        numberInput.setHint(R.string.divert_to);
        if (editedActivity != null) {
            numberInput.setText(editedActivity.getStatusText());
        }
        layout.addView(activitySpinner);
        layout.addView(numberInput);

        // OK gets a null listener here because a builder button always closes the dialog; its real
        // handler is set in onShow.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(editedActivity != null ? R.string.edit_diversion : R.string.create_diversion)
                .setView(layout)
                .setPositiveButton(R.string.button_ok, null)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        if (editedActivity != null) {
            builder.setNeutralButton(R.string.delete_diversion, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Delete sends the edited activity as it was loaded, with its old status text,
                    // under result 1002.
                    deliver(editedActivity, 1002);
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // OK keeps the dialog open until an activity is chosen and the number is valid.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = activitySpinner.getSelectedItemPosition();
                        // A position below zero, as with an empty list, means nothing is selected.
                        UserActivity activity = position < 0 ? null : choices.get(position);
                        String number = numberInput.getText().toString().trim();
                        if (activity == null || !DateFormatter.isValidPhoneNumber(number)) {
                            // A missing activity also shows its error on the number field, the
                            // only input that can display one.
                            numberInput.setError(getString(R.string.invalid_phone_number));
                            return;
                        }
                        // The trimmed number becomes the status text of the chosen object before
                        // it is put into the result intent.
                        activity.setStatusText(number);
                        deliver(activity, Activity.RESULT_OK);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * With no target fragment nothing is reported, but the dialog still closes; the request code
     * is the one set with the target.
     */
    private void deliver(UserActivity activity, int resultCode) {
        if (getTargetFragment() != null) {
            Intent data = new Intent();
            data.putExtra("activity", activity);
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        }
        dismiss();
    }
}
