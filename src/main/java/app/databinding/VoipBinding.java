/*
 * Wires the in-call layout's sub-bindings to three view models and a call, and redraws them
 * synchronously. Each model setter stores its model, hands it to the control panel and runs
 * executeBindings at once, while setCall only stores the call until the next such run.
 * executeBindings refreshes both cards and both text lines, which read the view model back through
 * their parent. Only when a call view model is set does it go on to rewire the dialpad keys, the
 * dialpad's visibility and the audio button. The data-binding hooks are reduced so that nothing is
 * ever pending and invalidateAll redraws on the spot.
 */
package app.databinding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrizo.engine.sdk.Call;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.R;

import databinding.TransferBinding;
import voip.AudioRouteViewModel;
import voip.CallTransferModel;
import voip.CallViewModel;

/**
 * Binding of voip_incall.xml, the call screen: two call cards, the current caller and status, the
 * dialpad, the audio route control, the transfer status and the call control panel. Views are
 * filled from the call view model whenever the screen refreshes.
 */
public class VoipBinding extends TransferBinding {
    @NonNull public final CallCardBinding callOne;
    @NonNull public final CallCardBinding callTwo;
    @NonNull public final CardLayoutBinding cardLayout;
    @NonNull public final AudioControlsBinding audioControls;
    @NonNull public final DialpadBinding dialpad;
    @NonNull public final TextView transferStatus;
    @NonNull public final CallTextBinding callerInfo;
    @NonNull public final CallTextBinding callStatus;
    @NonNull public final CallControlsBinding callControls;

    @Nullable private Call call;
    @Nullable private CallViewModel callViewModel;
    @Nullable private CallTransferModel transferModel;
    @Nullable private AudioRouteViewModel audioRouteModel;

    public VoipBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Each card gets this binding so that every refresh reads the view model set here now, not
        // one fixed when the card was built.
        callOne = new CallCardBinding(this, root.findViewById(R.id.call_one));
        callTwo = new CallCardBinding(this, root.findViewById(R.id.call_two));
        // Built from the screen root; its dialpadContainer looks up R.id.dialpad from the same
        // root as the dialpad binding below, so both name one view.
        cardLayout = new CardLayoutBinding(root);
        audioControls = new AudioControlsBinding(root.findViewById(R.id.audio_controls));
        dialpad = new DialpadBinding(root.findViewById(R.id.dialpad));
        transferStatus = root.findViewById(R.id.transfer_status);
        // The false and true flags pick the caller-name line and the status line; only the status
        // line has its visibility driven by the call's state.
        callerInfo = new CallTextBinding(this, root.findViewById(R.id.caller_info), false);
        callStatus = new CallTextBinding(this, root.findViewById(R.id.call_status), true);
        callControls = new CallControlsBindingImpl(bindingComponent, root.findViewById(R.id.controller));
        // The call chosen for a transfer shows as the current caller and status.
        firstCallLayout = callerInfo;
        secondCallLayout = callStatus;
        setRootTag(root);
    }

    /**
     * Wraps an already inflated view with no binding component; every sub-view is looked up once,
     * in the constructor.
     */
    @NonNull
    public static VoipBinding bind(@NonNull View view) {
        return new VoipBinding(null, view);
    }

    /**
     * Only stores the call; it reaches the control panel on the next executeBindings, for instance
     * through refresh or a model setter.
     */
    public void setCall(@Nullable Call call) {
        this.call = call;
    }

    @Nullable
    public Call getCall() {
        return call;
    }

    /**
     * The panel gets the model before the redraw; a null model leaves cards and texts as they were
     * and skips the dialpad and audio wiring.
     */
    public void setCallViewModel(@Nullable CallViewModel callViewModel) {
        this.callViewModel = callViewModel;
        callControls.setCallItem(callViewModel);
        executeBindings();
    }

    public void setTransferModel(@Nullable CallTransferModel transferModel) {
        this.transferModel = transferModel;
        callControls.setCallHandler(transferModel);
        executeBindings();
    }

    public void setAudioRouteModel(@Nullable AudioRouteViewModel audioRouteModel) {
        this.audioRouteModel = audioRouteModel;
        callControls.setCallActions(audioRouteModel);
        executeBindings();
    }

    /**
     * Shows the view models' current state now.
     */
    public void refresh() {
        executeBindings();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    /**
     * Always false, because each change is drawn at once by executeBindings and no rebind is ever
     * left queued.
     */
    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    /**
     * Redraws synchronously instead of requesting a rebind, so the views are updated before this
     * returns.
     */
    @Override
    public void invalidateAll() {
        executeBindings();
    }

    /**
     * Each card and text shows its call; the dialpad keys send DTMF on the current call and the
     * audio button goes to the audio route model. The dialpad is shown while the model holds it
     * open.
     */
    @Override
    protected void executeBindings() {
        // Copied to a local so the key listeners capture this exact model; the next run installs
        // fresh listeners.
        final CallViewModel vm = callViewModel;
        // Cards and text lines run before the null check; each one returns early by itself when no
        // model is set.
        callOne.refresh();
        callTwo.refresh();
        callerInfo.refresh();
        callStatus.refresh();
        callControls.setCall(call);
        if (vm == null) {
            return;
        }
        final Context context = getRoot().getContext();
        for (int i = 0; i < dialpad.keys.length; i++) {
            // The keys array follows the id order 0 to 9, star, hash, so index i matches character
            // i here: i = 10 gives '*' and i = 11 gives '#'.
            final char key = "0123456789*#".charAt(i);
            // The current call is looked up on click, so a tone goes to whichever call the model
            // holds as current when the key is pressed.
            dialpad.keys[i].setOnClickListener(v -> vm.sendDtmf(vm.getCurrentCall(), key));
        }
        dialpad.getRoot().setVisibility(vm.isHolding() ? View.VISIBLE : View.GONE);
        final AudioRouteViewModel audio = audioRouteModel;
        // With no audio route model the button keeps whatever listener it had; the context
        // captured above is passed on at click time.
        if (audio != null) {
            audioControls.audioButton.setOnClickListener(v -> audio.onAudioButtonClick(context, audioControls.audioButton));
        }
    }

    /**
     * Package-private accessor that the nested card and text bindings call on each refresh.
     */
    CallViewModel getCallViewModel() {
        return callViewModel;
    }

    /**
     * One call card of voip_call_card.xml: avatar, name, state, timer, signal level, answer and
     * hang-up buttons, and the conference participant list.
     */
    public static class CallCardBinding {
        private final VoipBinding parent;
        @NonNull public final ViewGroup cardRoot;
        @NonNull public final ImageView avatar;
        @NonNull public final RelativeLayout callDetails;
        @NonNull public final TextView remoteName;
        @NonNull public final TextView callStateText;
        @NonNull public final Chronometer chronometer;
        @NonNull public final ImageView qualityIndicator;
        @NonNull public final LinearLayout callControls;
        @NonNull public final Button answerButton;
        @NonNull public final Button hangupButton;
        @NonNull public final ConferenceLayoutBinding conferenceLayout;
        @Nullable private Call call;
        @Nullable private CallViewModel.SignalLevel signalLevel;

        /**
         * The root must be a ViewGroup for the cast below; children are looked up under this
         * card's root, so the two cards' shared ids stay apart.
         */
        CallCardBinding(VoipBinding parent, View root) {
            this.parent = parent;
            cardRoot = (ViewGroup) root;
            avatar = root.findViewById(R.id.photo);
            callDetails = root.findViewById(R.id.call_details);
            remoteName = root.findViewById(R.id.voip_remote_name);
            callStateText = root.findViewById(R.id.voip_call_state);
            chronometer = root.findViewById(R.id.call_chronometer);
            qualityIndicator = root.findViewById(R.id.call_quality_indicator_view);
            callControls = root.findViewById(R.id.call_controls);
            answerButton = root.findViewById(R.id.answer_button);
            hangupButton = root.findViewById(R.id.hangup_button);
            conferenceLayout = new ConferenceLayoutBinding(root);
        }

        @Nullable
        public Call getCall() {
            return call;
        }

        /**
         * Redraws the card at once, unlike VoipBinding.setCall, which waits for the next
         * executeBindings.
         */
        public void setCall(@Nullable Call call) {
            this.call = call;
            refresh();
        }

        @Nullable
        public CallViewModel.SignalLevel getSignalLevel() {
            return signalLevel;
        }

        public void setSignalLevel(@Nullable CallViewModel.SignalLevel signalLevel) {
            this.signalLevel = signalLevel;
            refresh();
        }

        /**
         * Name and state of the card's call; the timer replaces the state once connected. Answer
         * shows only for a ringing incoming call; both buttons act on this card's call.
         */
        public void refresh() {
            final CallViewModel vm = parent.getCallViewModel();
            final Call c = call;
            // With no model or no call the card keeps exactly what it showed before; nothing is
            // hidden or cleared.
            if (vm == null || c == null) {
                return;
            }
            final Context context = cardRoot.getContext();
            remoteName.setText(vm.getCallerName(c));
            callStateText.setText(vm.getStatusText(c, context));
            // One check drives both views, so exactly one of state text and timer is visible.
            boolean connected = CallManager.getInstance().isCallInStates(c, Call.CallStates.Connected);
            callStateText.setVisibility(connected ? View.GONE : View.VISIBLE);
            chronometer.setVisibility(connected ? View.VISIBLE : View.GONE);
            if (vm.canShowSignalLevel(c, signalLevel)) {
                qualityIndicator.setImageDrawable(vm.getSignalDrawable(context, signalLevel));
                qualityIndicator.setVisibility(View.VISIBLE);
            } else {
                qualityIndicator.setVisibility(View.GONE);
            }
            // Both conditions must hold: an incoming call that is already connected hides the
            // button, as does any outgoing call.
            answerButton.setVisibility(c.isIncoming() && CallManager.getInstance().isPreConnected(c) ? View.VISIBLE : View.GONE);
            // The listeners capture this refresh's call and context, so a later setCall rebinds
            // them to the new call.
            answerButton.setOnClickListener(v -> vm.answerCall(c));
            hangupButton.setOnClickListener(v -> vm.endCall(context, c));
        }
    }

    /**
     * The participant list of a conference card.
     */
    public static class ConferenceLayoutBinding {
        @NonNull public final LinearLayout conferenceContainer;
        @NonNull public final Spinner participantList;

        ConferenceLayoutBinding(View root) {
            conferenceContainer = root.findViewById(R.id.conference_container);
            participantList = root.findViewById(R.id.participant_list);
        }
    }

    /**
     * The frames the two cards sit in and the dialpad over them.
     */
    public static class CardLayoutBinding {
        @NonNull public final FrameLayout cardContainer;
        @NonNull public final RelativeLayout callOneFrame;
        @NonNull public final RelativeLayout callTwoFrame;
        @NonNull public final LinearLayout dialpadContainer;

        CardLayoutBinding(View root) {
            cardContainer = root.findViewById(R.id.card_container);
            callOneFrame = root.findViewById(R.id.call_one_frame);
            callTwoFrame = root.findViewById(R.id.call_two_frame);
            dialpadContainer = root.findViewById(R.id.dialpad);
        }
    }

    /**
     * The audio route button and its label.
     */
    public static class AudioControlsBinding {
        private final View root;
        @NonNull public final ImageView audioButton;
        @NonNull public final TextView audioLabel;

        AudioControlsBinding(View root) {
            this.root = root;
            audioButton = root.findViewById(R.id.audio_button);
            audioLabel = root.findViewById(R.id.audio_label);
        }

        @NonNull
        public View getRoot() {
            return root;
        }
    }

    /**
     * The in-call dialpad: the digits sent so far and the twelve keys, 0 to 9, * and #.
     */
    public static class DialpadBinding {
        private final View root;
        @NonNull public final TextView display;
        final Button[] keys;

        DialpadBinding(View root) {
            this.root = root;
            display = root.findViewById(R.id.dialpad_display);
            // This order fixes which character each key sends, through the index match with the
            // string in executeBindings.
            int[] ids = {R.id.dtmf_0, R.id.dtmf_1, R.id.dtmf_2, R.id.dtmf_3, R.id.dtmf_4, R.id.dtmf_5,
                    R.id.dtmf_6, R.id.dtmf_7, R.id.dtmf_8, R.id.dtmf_9, R.id.dtmf_star, R.id.dtmf_hash};
            keys = new Button[ids.length];
            for (int i = 0; i < ids.length; i++) {
                keys[i] = root.findViewById(ids[i]);
            }
        }

        @NonNull
        public View getRoot() {
            return root;
        }
    }

    /**
     * A line of text about the current call: its caller's name, or its state.
     */
    public static class CallTextBinding implements TransferBinding.CallLayout {
        private final VoipBinding parent;
        private final TextView text;
        /**
         * true makes this the status line, false the caller-name line.
         */
        private final boolean status;
        @Nullable private Call call;

        CallTextBinding(VoipBinding parent, TextView text, boolean status) {
            this.parent = parent;
            this.text = text;
            this.status = status;
        }

        @Override
        public void setCall(@Nullable Call call) {
            this.call = call;
            refresh();
        }

        void refresh() {
            CallViewModel vm = parent.getCallViewModel();
            if (vm != null) {
                // The call may be null and is passed to the model as it is; nothing changes while
                // no model is set.
                text.setText(status ? vm.getStatusText(call, text.getContext()) : vm.getCallerName(call));
                // As on the card: once connected the timer tells the state, no status line.
                if (status) {
                    // A null call hides the status line just as a connected one does; the name
                    // line's visibility is never touched.
                    text.setVisibility(call == null || CallManager.getInstance().isCallInStates(call, Call.CallStates.Connected)
                            ? View.GONE : View.VISIBLE);
                }
            }
        }
    }
}
