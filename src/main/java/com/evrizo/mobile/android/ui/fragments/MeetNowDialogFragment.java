/*
 * A dialog that collects a meeting title and participants, then starts a meeting through
 * BelrazoHelper when the toolbar Done item is tapped. onCreateView builds the views, reads the
 * optional arguments "isStream", "participants", "title" and "chatObj", and attaches listeners.
 * Those listeners call setDoneEnabled so that Done is enabled only when the trimmed title is
 * non-empty and, while the collaboration or rooms setting is on, at least one participant is
 * present. setDoneEnabled reads the toolbar field, so it needs onCreateView to have assigned that
 * field. The meeting callback either dismisses the dialog or restores the Done item.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Dialog;
import android.content.Context;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.sdk.chat.model.Chat;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.conference.DelayAutoCompleteTextView;
import com.evrizo.mobile.android.conference.Participant;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.util.List;

import app.chat.settings.BelrazoHelper;
import app.participants.ClickableSpanMovementMethod;
import app.participants.ParticipantSearchAdapter;
import app.participants.SpaceTokenizer;

public class MeetNowDialogFragment extends BaseDialogFragment {

    private Toolbar toolbar;

    /**
     * Holds the participant tokens; getParticipants is read again at every Done tap and in each
     * enablement check, so it is the single source of the participant list.
     */
    DelayAutoCompleteTextView participantsEditText;
    ParticipantSearchAdapter participantAdapter;
    private EditText titleEditText;
    private ProgressBar progressBar;
    /**
     * Set only from the "chatObj" argument; while null, startMeeting receives a null chat id.
     */
    private Chat chat;

    /**
     * Stays false unless the "isStream" argument says otherwise, and the search adapter receives
     * its negation.
     */
    private boolean isStream;

    private void setupToolbar() {
        toolbar.setTitle(R.string.cyritec_menu_meet_now);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Done is disabled and progress shown to block repeat taps. Only onSuccess
                // dismisses the dialog; onFailure hides progress and enables Done again.
                setDoneEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                // Read at tap time, so tokens added or removed after the view was built are
                // included.
                List<Participant> participants = participantsEditText.getParticipants();
                String chatId = null;
                if (chat != null) {
                    chatId = chat.getId();
                }
                BelrazoHelper .getInstance(EvrizoApplication.getInstance())
                        .startMeeting(chatId, titleEditText.getText().toString(), participants,
                                (MainFragmentActivity) getActivity(), new BelrazoHelper.JoinCallback() {
                                    @Override
                                    public void onSuccess() {
                                        dismiss();
                                    }

                                    @Override
                                    public void onFailure() {
                                        progressBar.setVisibility(View.GONE);
                                        setDoneEnabled(true);
                                    }
                                });

                // Returning false reports the click as unhandled; the dialog stays open until the
                // meeting callback reports success.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ADJUST_RESIZE shrinks the dialog content while the keyboard is shown.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View view = inflater.inflate(R.layout.cyritec_meet_now, container, false);

        toolbar = view.findViewById(R.id.toolbar);

        // toolbar must be assigned before this call and before any setDoneEnabled call;
        // progressBar may be assigned afterwards because the listeners read it only when tapped.
        setupToolbar();

        progressBar = view.findViewById(R.id.progress_bar);

        if (getArguments() != null && getArguments().containsKey("isStream")) {
            isStream = getArguments().getBoolean("isStream");
        }

        participantsEditText = view.findViewById(R.id.participants_edit_text);
        // External participants are accepted only when the rooms feature setting is on, defaulting
        // to off.
        participantsEditText.setAcceptExternals(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false));

        if (!PermissionManager.getInstance().hasContactsPermissions(getActivity())) {
            PermissionManager.getInstance().requestContactsPermissions(this);
        }

        participantAdapter = new ParticipantSearchAdapter(getActivity(), !isStream);
        // With a threshold of 2, typing one character shows no suggestions and the second
        // character starts a search.
        participantsEditText.setThreshold(2);
        participantsEditText.setAdapter(participantAdapter);
        participantsEditText.setLoadingIndicator((ProgressBar) view.findViewById(R.id.pb_loading_indicator));

        participantsEditText.setTokenizer(new SpaceTokenizer());
        participantsEditText.setMovementMethod(ClickableSpanMovementMethod.sharedInstance());

        titleEditText = view.findViewById(R.id.editText);
        view.findViewById(R.id.text_input_layout).setVisibility(View.VISIBLE);
        // Computed once and used to decide whether the count listener is registered and how the
        // title argument is treated.
        final boolean isCollabOrRooms = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false) || AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false);

        titleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-read on every edit, so a settings change takes effect at the next keystroke.
                boolean isCollabOrRooms = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false) || AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false);

                // Example: a title of only spaces trims to length 0 and disables Done; a title
                // "Sync" with both features off enables it; "Sync" with a feature on and no
                // participants disables it.
                if (titleEditText.getText().toString().trim().length() > 0 && !isCollabOrRooms) {
                    setDoneEnabled(true);
                } else if (isCollabOrRooms && titleEditText.getText().toString().trim().length() > 0) {
                    if (participantsEditText.getParticipants().size() > 0)
                        setDoneEnabled(true);
                    else
                        setDoneEnabled(false);
                } else {
                    setDoneEnabled(false);
                }
            }
        });

        // Done starts disabled; only a title argument or later edits can enable it.
        setDoneEnabled(false);

        if (isCollabOrRooms) {
            // Registered only when a feature is on; otherwise participant changes never touch
            // Done, because with both features off only the title decides.
            participantsEditText.setParticipantCountListener(new DelayAutoCompleteTextView.ParticipantCountListener() {
                @Override
                public void onParticipantCountChanged(int count) {
                    if (titleEditText.getText().toString().trim().length() > 0 && count > 0) {
                        setDoneEnabled(true);
                    } else {
                        setDoneEnabled(false);
                    }
                }
            });
        }

        // add the participants passed in the arguments, skipping the current user
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("participants")) {
            // The current user's id is built as username@domain only when both settings are
            // non-empty.
            String domain = AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, "");
            String username = AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, "");
            String id = "";

            if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(domain))
                id = username + "@" + domain;

            final List<Participant> participants = arguments.getParcelableArrayList("participants");
            if (participants != null) {

                for (Participant p : participants) {
                    // TextUtils.equals tolerates a null participant id; only an exact match with
                    // the built id is skipped.
                    if (!TextUtils.equals(p.getId(), id)) {
                        // The bundled Participant object itself is changed, so the token shows the
                        // resolved name.
                        p.setDisplayName(Participant.resolveDisplayName(p));
                        participantsEditText.addParticipant(p);
                    }
                }
            }
        }

        // Participants are added before the title is set, so the size check below sees them.
        // setText also fires the watcher, and the branch below then sets the final state.
        if (arguments != null && arguments.containsKey("title")) {
            String title = arguments.getString("title");

            titleEditText.setText(title);

            // Only the participant count is checked here; with both features off, any title
            // argument enables Done.
            if (isCollabOrRooms && participantsEditText.getParticipants().size() < 1) {
                setDoneEnabled(false);
            } else {
                setDoneEnabled(true);
            }
        }

        // Read last, which is harmless because chat is used only when Done is tapped.
        if(arguments != null && arguments.containsKey("chatObj"))
            chat = arguments.getParcelable("chatObj");

        // This is the same view as participantsEditText, looked up again as a plain EditText.
        EditText editText = view.findViewById(R.id.participants_edit_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The keyboard's Done action only hides the keyboard; it does not start the
                // meeting. Returning false leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog may return null, and in that case no animation is set.
        if (dialog == null) {
            return;
        }
        Window window = getDialog().getWindow();
        // The fade animation is set on the window after super.onStart.
        window.setWindowAnimations(R.style.dialog_animation_fade);
    }

    public void setDoneEnabled(boolean enabled) {
        // If the menu or the done item is missing, nothing changes.
        Menu menu = toolbar.getMenu();
        if (menu != null) {
            final MenuItem doneItem = menu.findItem(R.id.rp_picker_done_item);
            if (doneItem != null) {

                // The icon is drawn at alpha 255 when enabled and at 128 when disabled, giving
                // about half opacity as a visual cue next to setEnabled.
                doneItem.getIcon().setAlpha(enabled ? 255 : 128);
                doneItem.setEnabled(enabled);

            }
        }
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
