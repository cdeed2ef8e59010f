/*
 * Starts an immediate meeting from a dialog where the user types a title and picks participants,
 * shown as chips; the toolbar action calls MeetNowHelper.startMeet. Participants live in a map
 * keyed by display name, filled from the "participants" argument without the current user and
 * replaced by picker results under request code 1001. Every change redraws the chips and updates
 * the done item. The done item is enabled only while the collaboration or rooms feature flag is
 * on, the title is not empty and at least one participant is picked. Optional "title" and
 * "chatObj" arguments fill in the title and the chat whose id is passed on start.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import app.chat.settings.MeetNowHelper;
import app.chat.settings.BelrazoHelper;
import app.databinding.EventEditBinding;
import app.participants.ParticipantPickerFragment;

import com.google.android.material.chip.Chip;
import com.belrazo.sdk.chat.model.Chat;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.events.model.EventParticipant;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import logging.Logger2;

public class MeetNowDialogFragment2 extends BaseDialogFragment {

    /**
     * Caps how many chips are drawn; the last drawn chip becomes a "+N" count.
     */
    private final int maxParticipants = 10;
    private boolean isStream;
    private EventEditBinding binding;
    private Chat chat;
    /**
     * Keyed by display name, so two participants with the same display name keep only one entry.
     */
    private HashMap<String,EventParticipant> participants = new HashMap<>();
    /**
     * Read once when the fragment is constructed; a flag change while the dialog is open has no
     * effect on canSubmit.
     */
    private boolean chatEnabled = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false) || AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false);

    private void pickParticipants() {
        ParticipantPickerFragment participantPickerFragment = new ParticipantPickerFragment();
        participantPickerFragment.show(getFragmentManager().beginTransaction(), "part");
        // The current selection is passed as "listParam" only when there is one.
        if (this.participants!=null && this.participants.size() >0){
            Bundle args = new Bundle();
            args.putParcelableArrayList("listParam", new ArrayList<>(participants.values()));
            participantPickerFragment.setArguments(args);
        }
        // Request code 1001 is the one onActivityResult handles.
        participantPickerFragment.setTargetFragment(this, 1001);
    }

    private void populateParticipantsChips(ArrayList<EventParticipant> selectedParticipants) {
        Logger2.log("dbg", "participant !!!!populateParticipantsChips");
        int size;
        if (selectedParticipants != null && selectedParticipants.size() > 0) {
            binding.participantHint.setVisibility(View.GONE);
            // Example: 15 participants give size 10, and 4 give size 4.
            if (selectedParticipants.size() > maxParticipants) {
                size = maxParticipants;
            } else {
                size = selectedParticipants.size();
            }
        } else {
            binding.participantHint.setVisibility(View.VISIBLE);
            size = 0;
        }
        // Old chips are removed first so repeated calls replace the chips instead of adding to
        // them.
        if (binding.chipGroup.getChildCount() > 0) {
            binding.chipGroup.removeAllViews();
        }
        for (int i = 0; i < size; i++) {
            // Needs the fragment to be attached, since getContext() supplies the inflater.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Chip chip = (Chip) inflater.inflate(R.layout.chips, null);
            chip.setCloseIconVisible(false);
            chip.setClickable(false);
            chip.setCheckable(false);
            // the last chip shows how many participants are not listed
            if (i + 1 < maxParticipants) {
                chip.setTag(selectedParticipants.get(i));
                chip.setText(selectedParticipants.get(i).getDisplayName());
            } else {
                chip.setText("+" + (selectedParticipants.size() - i));
            }
            Logger2.log("dbg", chip.getText() + "adding chip on to view");
            binding.chipGroup.addView(chip);
        }
        // The participant count is part of canSubmit, so the done item is rechecked after every
        // redraw.
        updateDoneMenuItem();
    }

    private void updateDoneMenuItem() {
        Menu menu = binding.toolbar.getMenu();
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.rp_picker_done_item);
            if (item != null) {
                boolean canSubmit = canSubmit();
                // Full alpha 255 when submittable, 128 otherwise, so the icon looks dimmed while
                // disabled.
                item.getIcon().setAlpha(canSubmit ? 255 : 128);
                item.setEnabled(canSubmit);
            }
        }
    }

    private boolean isUnregisteredParticipant (EventParticipant eventParticipant) {
        // True for a participant with no id but a first or last name.
        return TextUtils.isEmpty(eventParticipant.getId()) && ( !TextUtils.isEmpty(eventParticipant.getFirstName()) ||  !TextUtils.isEmpty(eventParticipant.getLastName()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // A null intent or missing list leaves the current participants untouched.
            ArrayList<EventParticipant> selectedParticipants = data != null ? data.getParcelableArrayListExtra("listParam") : null;
            if (selectedParticipants != null) {
                this.participants.clear();
                for (EventParticipant eventParticipant : selectedParticipants) {
                    // The first participant with a given display name is kept and later ones are
                    // skipped.
                    if (!this.participants.containsKey(eventParticipant.getDisplayName())) {
                        eventParticipant.setShowDetailsWithName(EventParticipant.isNamedWithoutId(eventParticipant));
                        this.participants.put(eventParticipant.getDisplayName(), eventParticipant);
                    }
                }
                if (selectedParticipants.isEmpty()) {
                    this.participants.clear();
                }
                populateParticipantsChips(new ArrayList<>(participants.values()));
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The window resizes when the keyboard opens, so the dialog's content stays reachable.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        binding = DataBindingUtil.inflate(inflater, R.layout.meet_now_event_fragment, container, false);
        if (getArguments() != null && getArguments().containsKey("isStream")) {
            isStream = getArguments().getBoolean("isStream");
        }

        binding.participantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickParticipants();
            }
        });

        // Contacts permission is requested when missing; the dialog still builds without it.
        if (!PermissionManager.getInstance().hasContactsPermissions(getActivity())) {
            PermissionManager.getInstance().requestContactsPermissions(this);
        }

        binding.eventTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each title edit rechecks whether the done item may be enabled.
                updateDoneMenuItem();
            }
        });

        binding.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
                // The participant list and chat id are read at click time, so later argument reads
                // and picker results are included.
                ArrayList<EventParticipant> eventParticipants = new ArrayList<>(participants.values());
                String chatId = chat != null ? chat.getId() : null;
                // The current activity is cast to MainFragmentActivity for startMeet.
                MeetNowHelper.getInstance().startMeet(chatId, binding.eventTitleEditText.getText().toString(), eventParticipants, (MainFragmentActivity)getActivity(), new BelrazoHelper.JoinCallback() {
                    @Override
                    public void onSuccess() {
                        progressDialog.dismiss();
                        // Success closes both the progress dialog and this dialog.
                        dismiss();
                    }

                    @Override
                    public void onFailure() {
                        // On failure only the progress dialog closes, so the title and
                        // participants stay for another try.
                        progressDialog.dismiss();
                    }
                });
                return false;
            }
        });

        binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // participant details
        Bundle bundle = getArguments();
        if ( bundle!= null && bundle.containsKey("participants")) {
            AppSettings appSettings = AppSettings.getInstance();
            String domain = appSettings.getString(AppSettings.SettingKey.UserDomain, "");
            String name = appSettings.getString(AppSettings.SettingKey.UserName,"");
            String username = "";
            // The user's id is formed as name@domain only when both settings are set.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(domain)) {
                username = name + "@" + domain;
            }
            ArrayList<EventParticipant> eventParticipants = bundle.getParcelableArrayList("participants");
            if (eventParticipants != null) {
                for (EventParticipant eventParticipant : eventParticipants) {
                    // the current user is not listed
                    if (!TextUtils.equals(eventParticipant.getId(), username)) {
                        // Marks participants with no id but a name as unregistered.
                        eventParticipant.setShowDetailsWithName(isUnregisteredParticipant(eventParticipant));
                        this.participants.put(eventParticipant.getDisplayName(), eventParticipant);
                    }
                }
            }
            // Draws the chips once for the prefilled participants and sets the done item state.
            populateParticipantsChips(new ArrayList<>(participants.values()));
        }

        if ( bundle!= null && bundle.containsKey("title")) {
            binding.eventTitleEditText.setText(bundle.getString("title"));
        }
        if ( bundle!= null && bundle.containsKey("chatObj")) {
            // Only read when the start action runs, so setting it after the chips are drawn is
            // enough.
            this.chat = bundle.getParcelable("chatObj");
        }

        binding.eventTitleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard hides it; returning false lets the default handling run as
                // well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        // Sets the done item's first state, which is disabled unless a title and participants were
        // prefilled and a feature flag is on.
        updateDoneMenuItem();
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing to animate when the fragment has no dialog.
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    private boolean canSubmit() {
        // Example: with rooms enabled, title "Sync" and two participants it returns true; an empty
        // title or no participants makes it false.
        return (chatEnabled && (binding.eventTitleEditText.getText().length() > 0) && (participants.size() > 0));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
