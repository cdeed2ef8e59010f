/*
 * Wires the in-call control buttons to the current call and its three view models. Each setter
 * stores its value and reruns executeBindings. That method reads all four values, sets selected,
 * enabled and visible states, and installs fresh click listeners that capture the values of that
 * pass. Nothing is bound until a CallViewModel is set, and the transfer, swap and audio-route
 * controls are bound only once their own models are set. State is refreshed only when a setter or
 * invalidateAll runs, because no observable fields are tracked.
 */
package app.databinding;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrizo.engine.sdk.Call;
import com.evrizo.mobile.android.R;

import voip.AudioRouteViewModel;
import voip.CallTransferModel;
import voip.CallViewModel;

/**
 * The call control panel of voip_incall.xml joined to the call view model: mute, hold, audio
 * route, dialpad, add call, transfer, merge, swap, record and hang-up act on the current call.
 */
public class CallControlsBindingImpl extends CallControlsBinding {

    public CallControlsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 means no observable fields are tracked. The views are passed in the order the base
        // constructor's parameters expect.
        super(bindingComponent, root, 0,
                root.findViewById(R.id.hold_button), root.findViewById(R.id.mute_button),
                root.findViewById(R.id.speaker_button), root.findViewById(R.id.keypad_icon),
                root.findViewById(R.id.transfer_button), root.findViewById(R.id.add_call_button),
                root.findViewById(R.id.end_call_button), root.findViewById(R.id.record_icon),
                root.findViewById(R.id.conference_button), root.findViewById(R.id.bluetooth_icon),
                root.findViewById(R.id.duration_text), root.findViewById(R.id.merge_button),
                root.findViewById(R.id.dialpad_button));
    }

    @Override
    public void setCall(@Nullable Call call) {
        // Each setter rebinds at once, so setting all four values runs executeBindings four times;
        // passes made before the item is set return early.
        mCall = call;
        executeBindings();
    }

    @Override
    public void setCallHandler(@Nullable CallTransferModel callHandler) {
        mCallHandler = callHandler;
        executeBindings();
    }

    @Override
    public void setCallActions(@Nullable AudioRouteViewModel callActions) {
        mCallActions = callActions;
        executeBindings();
    }

    @Override
    public void setCallItem(@Nullable CallViewModel callItem) {
        mCallItem = callItem;
        executeBindings();
    }

    /**
     * No observed fields exist, so a field change never asks for a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        // Bindings run as soon as a value is set, so none are ever pending.
        return false;
    }

    @Override
    public void invalidateAll() {
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        final Call call = mCall;
        final CallViewModel item = mCallItem;
        final CallTransferModel handler = mCallHandler;
        final AudioRouteViewModel actions = mCallActions;
        final Context context = getRoot().getContext();
        // Without an item nothing is touched, and views keep their state and listeners from the
        // last full pass.
        if (item == null) {
            return;
        }
        muteButton.setSelected(call != null && call.isMuted());
        // The listener uses the call captured in this pass: a muted call is unmuted, and anything
        // else, including a null call, goes to muteCall.
        muteButton.setOnClickListener(v -> {
            if (call != null && call.isMuted()) {
                item.unmuteCall(call);
            } else {
                item.muteCall(call);
            }
        });
        CallViewModel.setEnabledWithAlpha(holdButton, item.canToggleHold(call));
        holdButton.setSelected(item.isOnHold(call));
        holdButton.setOnClickListener(v -> {
            // Resume takes precedence when the call can both resume and hold; when it can do
            // neither, the tap does nothing.
            if (call.canResume()) {
                call.resume();
            } else if (call.canHold()) {
                call.hold();
            }
        });
        // The dialpad is shown if any of the three checks holds. A tap flips the holding flag, and
        // a true flag alone keeps the button visible.
        dialpadButton.setVisibility(item.canShowKeypad() || item.isHolding() || item.canSendDigits(call) ? View.VISIBLE : View.GONE);
        dialpadButton.setOnClickListener(v -> item.setHolding(!item.isHolding()));
        CallViewModel.setEnabledWithAlpha(mergeButton, item.canAddParticipant(call));
        mergeButton.setOnClickListener(v -> item.mergeCalls(call));
        // The record control is the icon with its word.
        View recordButton = (View) recordIcon.getParent();
        // The whole record control is hidden unless recording is active for the call; the icon's
        // selected state follows whether it is recording.
        recordButton.setVisibility(item.isRecordingActive(call) ? View.VISIBLE : View.GONE);
        recordIcon.setSelected(item.isRecording(call));
        recordButton.setOnClickListener(v -> item.toggleRecording(call));
        addCallButton.setOnClickListener(v -> item.openContactSearch(context));
        endCallButton.setOnClickListener(v -> item.endCall(context, call));
        // Without a handler, the transfer and swap buttons keep whatever state and listeners they
        // had before.
        if (handler != null) {
            CallViewModel.setEnabledWithAlpha(transferButton, handler.hasTransferableCall());
            transferButton.setOnClickListener(v -> handler.confirmTransfer(context));
            conferenceButton.setVisibility(handler.canSwapCalls() ? View.VISIBLE : View.GONE);
            // The swap button toggles hold through the handler, not on the captured call.
            conferenceButton.setOnClickListener(v -> handler.toggleHold());
        }
        if (actions != null) {
            // The Bluetooth icon is passed along so the audio-route model can act on it.
            speakerButton.setOnClickListener(v -> actions.onAudioButtonClick(context, bluetoothIcon));
        }
    }
}
