/*
 * Dialog that lets the user add participants to an existing chat and sends them through
 * MeetingRequestService. onCreateView wires up the toolbar, the autocomplete participant input and
 * the progress bar. A participant count listener keeps the done item disabled until at least one
 * participant is entered. Tapping a toolbar menu item shows the progress bar and sends the
 * request. The shared success and error listeners then hide the progress bar, report or show the
 * outcome, and dismiss the dialog.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import app.chat.settings.ChatSettingsFragment;
import app.chat.settings.MeetingRequestService;
import app.chat.settings.BelrazoHelper;
import app.participants.ClickableSpanMovementMethod;
import app.participants.ParticipantSearchAdapter;
import app.participants.SpaceTokenizer;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belrazo.sdk.chat.model.Chat;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.conference.DelayAutoCompleteTextView;

import org.json.JSONObject;

public class AddParticipantDialog extends BaseDialogFragment {

    DelayAutoCompleteTextView participantsInput;
    ParticipantSearchAdapter suggestionAdapter;

    private Toolbar toolbar;
    private Chat chat;
    private ProgressBar progressBar;


    /**
     * Runs when the add request succeeds and reports RESULT_OK with no data to the target
     * fragment, so the dialog must have been shown with a target fragment set or this call throws.
     */
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject object) {
            progressBar.setVisibility(View.GONE);

            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            dismiss();

        }
    };

    /**
     * Runs when the add request fails; the dialog is dismissed whether or not a message could be
     * extracted from the error.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.setVisibility(View.GONE);
            String errorMsg = MeetingRequestService.getInstance(EvrizoApplication.getInstance()).getErrorMessage(error);
            // A blank message is not shown, so some failures close the dialog silently.
            if(!TextUtils.isEmpty(errorMsg)) {
                ChatSettingsFragment.showMessage(errorMsg, getActivity());
            }
            dismiss();
        }
    };



    private void setupToolbar() {
        toolbar.setTitle(R.string.collaboration_add_participant);

        // Any menu item click submits, not only the done item.
        toolbar.setOnMenuItemClickListener(item -> submitInvite(item));
        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));
    }

    /**
     * Greys out and disables the done item. It does nothing if the toolbar has no menu or the menu
     * lacks that item.
     */
    private void setDoneEnabled(boolean enable) {
        Menu menu = toolbar.getMenu();
        if(menu == null)
            return;

        MenuItem doneItem = menu.findItem(R.id.rp_picker_done_item);
        if(doneItem == null) {
            return;
        }
        // An alpha of 255 is fully opaque and 128 is about half, which gives the disabled look.
        doneItem.getIcon().setAlpha(enable ? 255 : 128);
        doneItem.setEnabled(enable);
    }

    /**
     * The progress bar is shown before the request and is hidden only by successListener or
     * errorListener. This needs chat to have been set from the chatObj argument, because
     * chat.getId() is called on it directly.
     */
    private boolean submitInvite(MenuItem item) {
        progressBar.setVisibility(View.VISIBLE);

        // The linked-organisation endpoint is used only when that feature flag is set, and the
        // flag defaults to false.
        if(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureLinkedOrgCollaboration,false)){
            MeetingRequestService.getInstance(EvrizoApplication.getInstance()).addParticipantsLinked(chat.getId(), participantsInput.getParticipants(), successListener, errorListener);
        } else {
            MeetingRequestService.getInstance(EvrizoApplication.getInstance()).addParticipants(chat.getId(), participantsInput.getParticipants(), successListener, errorListener);
        }
        // Returning false reports the click as not consumed.
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Resize mode lets the dialog shrink when the keyboard opens, so the input and suggestions
        // stay visible.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        View view = inflater.inflate(R.layout.activity_invite_to_collaboration, container, false);

        progressBar = view.findViewById(R.id.progress_bar);

        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();

        BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getGroupChats();

        // chat stays null when the argument is absent.
        if(getArguments()!= null && getArguments().containsKey("chatObj")) {
            chat = getArguments().getParcelable("chatObj");
        }

        participantsInput = view.findViewById(R.id.participants_edit_text);
        // Whether external participants are accepted follows the rooms feature flag, which
        // defaults to off.
        participantsInput.setAcceptExternals(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureRooms, false));

        if(!PermissionManager.getInstance().hasContactsPermissions(getActivity())) {
            PermissionManager.getInstance().requestContactsPermissions(this);
        }

        suggestionAdapter = new ParticipantSearchAdapter(getActivity(), false);
        // Suggestions start after two characters are typed, for example after "jo" but not after
        // "j".
        participantsInput.setThreshold(2);
        participantsInput.setAdapter(suggestionAdapter);
        participantsInput.setLoadingIndicator(
                (ProgressBar) view.findViewById(R.id.pb_loading_indicator));
        // Participants are split on spaces.
        participantsInput.setTokenizer(new SpaceTokenizer());
        participantsInput.setMovementMethod(ClickableSpanMovementMethod.sharedInstance());

        // The done item starts disabled because the input begins empty. The listener below
        // re-enables it once the count is above zero, for example a count of 1 enables it and 0
        // disables it again.
        setDoneEnabled(false);
        participantsInput.setParticipantCountListener(new DelayAutoCompleteTextView.ParticipantCountListener() {
            @Override
            public void onParticipantCountChanged(int count) {
                setDoneEnabled(count > 0);
            }
        });


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no dialog there is no window to animate.
        if (getDialog() == null)
        {return;}

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }

    }

    private void onNavigationClicked(View view) {
        dismiss();
    }

}
