/*
 * Collects a name and a set of participants, then starts either a meeting through
 * MeetingRequestService or a group chat through BelrazoHelper, depending on the "isStream"
 * argument. onCreateView reads the "isStream", "participants" and "title" arguments, sets up the
 * autocomplete participant field and the name field, and wires the toolbar. The done item stays
 * disabled until the name field has text or a title is supplied. submitInvite disables done and
 * shows the progress bar. The meeting path then waits for an asynchronous callback and hands the
 * returned binder id to the target fragment before dismissing, while the chat path dismisses as
 * soon as the request is started.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.chat.settings.MeetingRequestService;
import app.chat.settings.BelrazoHelper;
import app.participants.ClickableSpanMovementMethod;
import app.participants.ParticipantSearchAdapter;
import app.participants.SpaceTokenizer;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.conference.DelayAutoCompleteTextView;
import com.evrizo.mobile.android.conference.Participant;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class InviteDialogFragment extends BaseDialogFragment {

    ParticipantSearchAdapter suggestionAdapter;
    DelayAutoCompleteTextView participantsEditText;
    private final int mode;
    private EditText nameEditText;
    private String title;
    private ProgressBar progressBar;
    /**
     * Stays false when the argument is missing, which selects the group-chat path.
     */
    private boolean isStream;
    private Toolbar toolbar;

    public InviteDialogFragment() {
        mode = 2;
    }

    /**
     * Done is disabled first, so further taps are ignored while a meeting request is pending. Each
     * participant's id is gathered for the chat path; the meeting path passes the Participant
     * objects themselves.
     */
    private void submitInvite() {
        setDoneEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        final List<Participant> selectedParticipants = this.participantsEditText.getParticipants();

        List<String> emailAddresses = new ArrayList<String>();
        for (Participant participant : selectedParticipants) {
            emailAddresses.add(participant.getId());
        }

        if (isStream) {
            MeetingRequestService meetingRequestService = MeetingRequestService.getInstance(EvrizoApplication.getInstance());

            meetingRequestService.createMeeting(true, nameEditText.getText().toString(), selectedParticipants, new MeetingRequestService.InviteCallback() {
                @Override
                public void onSuccess(String binderId) {
                    // Hides the spinner and, only if a target fragment exists, sends it the binder
                    // id under the "binderId" extra with result code 2, then dismisses.
                    progressBar.setVisibility(View.INVISIBLE);
                    if (getTargetFragment() != null) {
                        Intent intent = new Intent();
                        intent.putExtra("binderId", binderId);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 2, intent);
                    }
                    dismiss();

                }

                @Override
                public void onFailure(int statusCode, String message) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // A status code of 0 dismisses and then shows an error dialog on the activity.
                    // Any other code shows a toast only when the message is non-empty. Both
                    // branches dismiss.
                    if (statusCode == 0) {
                        dismiss();
                        DialogUtils.showErrorDialog(message, getActivity());
                    } else {
                        if (!TextUtils.isEmpty(message)) {
                            EvrizoAlertsManager.getInstance().showToastMessage(message, Toast.LENGTH_SHORT);
                        }
                        dismiss();
                    }
                }
            });
        } else {
            // Casts the host activity to MainFragmentActivity, so this dialog must be shown from
            // that activity or the cast throws.
            BelrazoHelper.getInstance(getActivity().getApplication()).createGroupChat(
                    nameEditText.getText().toString(), emailAddresses, (MainFragmentActivity) getActivity());
            dismiss();
        }
    }

    private void setupToolbar() {
        toolbar.setTitle(title);

        // A click on any menu item submits, because the listener does not check the item id.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                submitInvite();
                return false;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Dims the done icon to half opacity (alpha 128 of 255) while it is disabled, and does nothing
     * if the menu or the item is missing.
     */
    public void setDoneEnabled(boolean enabled) {
        final Menu menu = toolbar.getMenu();
        if (menu != null) {
            final MenuItem item = menu.findItem(R.id.rp_picker_done_item);
            if (item != null) {
                Drawable icon = item.getIcon();
                icon.setAlpha(enabled ? 255 : 128);
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Resizes the window when the soft keyboard opens so that the fields stay visible. Unlike
        // onStart, this assumes a dialog exists.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View view = inflater.inflate(R.layout.activity_invite_to_collaboration, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        toolbar = view.findViewById(R.id.toolbar);

        if ((getArguments() != null) && getArguments().containsKey("isStream")) {
            isStream = getArguments().getBoolean("isStream");
        }

        participantsEditText = view.findViewById(R.id.participants_edit_text);
        // External entries are accepted only when the FeatureRooms setting is on; it defaults to
        // false.
        participantsEditText.setAcceptExternals(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false));
        // Asks for contacts permission each time the view is created without it.
        if (!PermissionManager.getInstance().hasContactsPermissions(getActivity())) {
            PermissionManager.getInstance().requestContactsPermissions(this);
        }

        // The adapter receives the inverse of isStream, so suggestions are configured differently
        // for chats and meetings.
        suggestionAdapter = new ParticipantSearchAdapter(getActivity(), !isStream);
        // Suggestions start after two typed characters, and the SpaceTokenizer separates entries
        // at spaces.
        participantsEditText.setThreshold(2);
        participantsEditText.setAdapter(suggestionAdapter);
        participantsEditText.setLoadingIndicator((ProgressBar) view.findViewById(R.id.pb_loading_indicator));
        participantsEditText.setTokenizer(new SpaceTokenizer());
        participantsEditText.setMovementMethod(ClickableSpanMovementMethod.sharedInstance());

        nameEditText = view.findViewById(R.id.editText);
        view.findViewById(R.id.text_input_layout).setVisibility(View.VISIBLE);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {/*Empty body*/}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {/*Empty body*/}

            @Override
            public void afterTextChanged(Editable editable) {
                // Each name edit sets done from whether the name is non-empty, which overrides the
                // title-based enabling once the user types.
                if (editable.length() > 0) {
                    setDoneEnabled(true);
                } else {
                    setDoneEnabled(false);
                }
            }
        });

        // Done starts disabled; a supplied title re-enables it below, so a titled dialog can be
        // submitted with an empty name.
        setDoneEnabled(false);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("participants")) {
            ArrayList<Participant> participants = bundle.getParcelableArrayList("participants");
            if (participants != null) {
                for (Participant participant : participants) {
                    // Replaces each passed participant's display name with the resolved one before
                    // adding it to the field.
                    participant.setDisplayName(Participant.resolveDisplayName(participant));
                    participantsEditText.addParticipant(participant);
                }
            }
        }

        if (bundle != null && bundle.containsKey("title")) {
            title = bundle.getString("title");
            setDoneEnabled(true);
        }
        setupToolbar();

        // Looks up the same participant field again through the EditText type.
        final EditText edittext = view.findViewById(R.id.participants_edit_text);

        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int action_id, KeyEvent event) {
                // On the IME done action the keyboard is hidden, and returning false leaves the
                // default editor handling in place.
                if (action_id == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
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
