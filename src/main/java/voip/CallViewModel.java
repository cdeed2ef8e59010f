/*
 * Data-binding view model for the call screen. Most methods are predicates or mappers over a Call
 * that ask the CallManager singleton which calls exist, are live or are pre-connected. Action
 * methods such as answerCall, endCall, mergeCalls, muteCall and sendDtmf issue Call operations,
 * and answers and hang-ups are reported to the VoipUiListener. Local state is limited to mute,
 * hold, encrypted, dial and DTMF values plus a remote name cached by bindCall. Several setters
 * notify binding observers by property id. bindCall makes a call the CallManager's current call
 * and, when a binding exists, pushes it into the binding's sub-views.
 */
package voip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.BaseObservable;

import com.evrizo.engine.sdk.Call;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.voip.VoipContactSearchActivity;

import java.util.List;

import app.databinding.VoipBinding;

import app.rooms.CallPartiesAdapter;

import logging.Logger2;

import resources.DrawableLoader;

public class CallViewModel extends BaseObservable {

    private boolean muted = false;
    private boolean visible = true;
    /**
     * Filled by bindCall and read by getCallerName only when it is given a null call.
     */
    private String remoteName = null;
    private boolean holding = false;
    public boolean encrypted;
    private final VoipBinding binding;
    /**
     * Consulted by canShowKeypad only for calls that are no longer pre-connected.
     */
    public boolean canDial = true;
    /**
     * answerCall and endCall call this listener without a null check, so it must be non-null
     * before they run.
     */
    private VoipUiListener voipUiListener;
    private char dtmfChar;

    /**
     * Ordered from strongest to weakest, as produced by toSignalLevel's descending thresholds.
     */
    public enum SignalLevel {
        Best,
        High,
        Medium,
        Low,
        Poor
    }

    /**
     * Disabled views are drawn at half opacity as well as made unclickable.
     */
    public static void setEnabledWithAlpha(View btn, boolean enabled) {
        btn.setEnabled(enabled);
        if (enabled) {
            btn.setAlpha(1.0f);
        } else btn.setAlpha(0.5f);
    }

    /**
     * The view's layout params must be MarginLayoutParams or the cast fails. The float is
     * truncated, so 12.7 becomes a 12-pixel margin.
     */
    public static void setBottomMargin(View view, float bottomMargin) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = ((int) bottomMargin);
        view.setLayoutParams(layoutParams);
    }

    /**
     * All four conditions must hold, so a call that isActiveConference accepts is never reported
     * as connected here.
     */
    public boolean isConnectedCall(Call c) {
        return c != null
                && c.getCallState() != null
                && !isActiveConference(c)
                && CallManager.getInstance().isCallLimitReached()
                && c.getCallState().equals(Call.CallStates.Connected);
    }

    /**
     * When the held call is a conference and the selected call is not, the conference's own canAdd
     * decides and the limit and transfer checks are skipped. Otherwise the selected call must
     * allow adding, the call-limit check must pass, and no blind transfer may be running.
     */
    public boolean canAddParticipant(final Call selectedCall) {
        Call conferenceCall = CallManager.getInstance().getHeldCall();
        if (selectedCall != null
                && !selectedCall.isConference()
                && (conferenceCall != null && conferenceCall.isConference())) {
            return conferenceCall.canAdd();
        }
        return (selectedCall != null
                && selectedCall.canAdd()
                && CallManager.getInstance().isCallLimitReached()
                && !CallManager.getInstance().hasBlindTransferInProgress());
    }

    /**
     * Calls that CallManager no longer tracks are excluded even when their state is Calling,
     * Connecting or Connected.
     */
    public boolean isActiveOrCalling(Call call) {
        return (call != null && CallManager.getInstance().hasCallWithId(call.getUniqueId())
                && (call.getCallState() == Call.CallStates.Calling
                || call.getCallState() == Call.CallStates.Connected
                || call.getCallState() == Call.CallStates.Connecting));

    }

    public void leaveConference(final Call activeCall) {
        if (activeCall != null) {
            if (activeCall.canLeave()) {
                activeCall.leaveConference();
            }
        }
    }

    /**
     * Whichever call is a conference absorbs the other; two plain calls merge into the held call.
     * The toast is shown before the request, whatever its result.
     */
    public void mergeCalls(Call activeCall) {
        Call callOnHold = CallManager.getInstance().getHeldCall();
        if (activeCall != null && callOnHold != null) {
            Toast.makeText(EvrizoApplication.getInstance(),
                    EvrizoApplication.getInstance()
                            .getString(R.string.call_merging),
                    Toast.LENGTH_SHORT).show();
            if (activeCall.isConference()) {
                activeCall.addParticipant(callOnHold);
            } else if (callOnHold.isConference()) {
                callOnHold.addParticipant(activeCall);
            } else {
                callOnHold.addParticipant(activeCall);
            }
        }
    }

    public void muteCall(Call call) {
        if (call != null) {
            call.mute();
            notifyPropertyChanged(21);
        }
    }

    /**
     * The character is stored before sending and property 22 is notified afterwards, so observers
     * reading getDtmfChar see the new character.
     */
    public void sendDtmf(Call call, char ch) {
        if (call != null) {
            setDtmfChar(ch);
            call.sendDTMF(ch);
            notifyPropertyChanged(22);
        }
    }

    public void removeParticipant(Call selectedCall,
                                  String participant,
                                  CallPartiesAdapter callPartiesAdapter) {
        if (selectedCall != null) {
            if (selectedCall.canRemove()) {
                selectedCall.removeParticipant(participant);

            }
        }
    }

    /**
     * The current call is set even for null. A null call leaves remoteName at its previous value,
     * and anonymous calls get the localized anonymous string instead of a display name.
     */
    public void bindCall(Call call) {
        CallManager.getInstance().setCurrentCall(call);
        if (call != null) {
            if (CallManager.getInstance().isAnonymousCall(call)) {
                remoteName = EvrizoApplication.getInstance().getString(R.string.anonymous);
            } else {
                remoteName = CallManager.getInstance().getDisplayName(call);
            }
        }
        // Without a binding, only the CallManager's current call and the cached name change.
        if (binding != null) {
            binding.callerInfo.setCall(call);
            binding.callControls.setCall(call);
            binding.setCall(call);
            binding.callStatus.setCall(call);
        }
    }


    public void setMuted(boolean muted) {
        this.muted = muted;
        notifyPropertyChanged(3);
    }

    public void setHolding(boolean holding) {
        this.holding = holding;
        notifyPropertyChanged(16);
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        notifyPropertyChanged(23);
    }

    public boolean canShowKeypad() {
        Call call = CallManager.getInstance().getCurrentCall();
        // Before connection, the keypad shows only for outgoing calls that are not on hold.
        // Afterwards it needs canDial to be false, so a connected call with canDial true gives
        // false.
        return CallManager.getInstance().isPreConnected(call) ? !call.isIncoming() && !isHolding() :
                !canDial && !isHolding();
    }

    public boolean isInactiveState(Call call) {
        boolean isInactiveState = false;
        if (call != null) {
            boolean inactiveCallState;
            // The listed states count as inactive, and any state not listed does not.
            switch (call.getCallState()) {
                case OnHold:
                case Holding:
                case Resuming:
                case Disconnecting:
                case Disconnected:
                case Terminated:
                case Calling:
                case Ringing:
                case BlindTransferring:
                    inactiveCallState = true;
                    break;
                default:
                    inactiveCallState = false;
                    break;
            }
            // A tracked call that is calling or connected never counts as inactive
            if (!CallManager.getInstance().hasCallWithId(call.getUniqueId())
                    || call.getCallState() != Call.CallStates.Calling
                    && call.getCallState() != Call.CallStates.Connected) {
                // Example: a tracked call in Calling skips this assignment and stays false, while
                // the same call after CallManager drops it takes the switch result, true.
                isInactiveState = inactiveCallState;
            }
        }
        return isInactiveState;
    }

    public void toggleRecording(Call call) {
        if (call != null) {
            if (call.isRecording()) {
                call.stopRecording();
            } else {
                call.startRecording();
            }
        }
    }

    public void unmuteCall(Call call) {
        if (call != null) {
            call.unMute();
            notifyPropertyChanged(21);
        }
    }

    public boolean isSingleCall(Call call) {
        // True when at most one sorted call exists and the given call is not live.
        return CallManager.getInstance().getSortedCalls().size() <= 1
                && !CallManager.getInstance().isCallLive(call);
    }

    public void answerCall(Call call) {
        if (call != null) {
            List<Call> calls = CallManager.getInstance().getSortedCalls();
            // Only when several calls exist, every other pre-connected call is cleared first:
            // incoming ones are declined and outgoing ones are hung up. Calls past pre-connect are
            // left alone.
            if (calls.size() > 1) {
                for (Call item : calls) {
                    if (!TextUtils.equals(item.getUniqueId(), call.getUniqueId())) {
                        if (CallManager.getInstance().isPreConnected(item)) {
                            if (item.isIncoming()) {
                                Logger2.log("VoipDialogFragment",
                                        "declinging call : " + item.getUniqueId());
                                item.decline();
                            } else {
                                Logger2.log("VoipDialogFragment",
                                        "hanging up call : " + item.getUniqueId());
                                item.hangup();
                            }
                        }
                    }
                }

            }
            // The listener hears of the answer only after the answer request has been issued.
            call.answer();
            voipUiListener.onCallAnswerRequested(call);
        }
    }

    public void openContactSearch(Context context) {
        Intent searchIntent = new Intent(context, VoipContactSearchActivity.class);
        // NO_HISTORY keeps the search screen out of the back stack once the user leaves it.
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(searchIntent);
    }

    public Drawable getSignalDrawable(Context context, SignalLevel signalLevel) {
        // A null level falls through to the weakest icon, the same as Poor.
        int signalImage = R.drawable.ic_voip_signal1;
        if (signalLevel != null) {
            switch (signalLevel) {
                case Best: {
                    signalImage = R.drawable.ic_voip_signal5;
                    break;
                }
                case High: {
                    signalImage = R.drawable.ic_voip_signal4;
                    break;
                }
                case Medium: {
                    signalImage = R.drawable.ic_voip_signal3;
                    break;
                }
                case Low: {
                    signalImage = R.drawable.ic_voip_signal2;
                    break;
                }
                case Poor:
                default:
                    signalImage = R.drawable.ic_voip_signal1;
                    break;
            }
        }

        return DrawableLoader.getDrawable(context, signalImage);
    }

    public String getStatusText(Call call, Context context) {
        // Defaults to the on-hold text, which is also returned for a null call and for any state
        // not listed, such as Connected.
        String statusText = context.getString(R.string.on_hold);
        if (call != null) {
            switch (call.getCallState()) {
                case Calling: {
                    statusText = context.getString(R.string.calling);
                    break;
                }
                case OnHold: {
                    statusText = context.getString(R.string.on_hold);
                    break;
                }
                case Holding: {
                    statusText = context.getString(R.string.holding);
                    break;
                }
                case Ringing: {
                    statusText = context.getString(R.string.ringing);
                    break;
                }
                case Resuming: {
                    statusText = context.getString(R.string.resuming);
                    break;
                }
                case Disconnecting:
                case Disconnected:
                case Terminated: {
                    statusText = context.getString(R.string.disconnected);
                    break;
                }
                case BlindTransferring: {
                    statusText = context.getString(R.string.transferring);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return statusText;
    }

    public SignalLevel toSignalLevel(double signalStrength) {
        // Non-positive strengths, and NaN, fail this test and give null, which makes
        // canShowSignalLevel false. Example: 4.1 gives High, 3.6 gives Medium and 3.0 gives Poor.
        if (signalStrength > 0.0) {
            if (signalStrength >= 4.34) {
                return SignalLevel.Best;
            } else if (signalStrength >= 4.03) {
                return SignalLevel.High;
            } else if (signalStrength >= 3.6) {
                return SignalLevel.Medium;
            } else if (signalStrength >= 3.1) {
                return SignalLevel.Low;
            } else {
                return SignalLevel.Poor;
            }
        }

        return null;
    }

    public String getCallerName(Call call) {
        // A non-null call uses its live display name; otherwise the name cached by bindCall, or an
        // empty string.
        return call != null ? CallManager.getInstance().getDisplayName(call) :
                !TextUtils.isEmpty(remoteName) ? remoteName : "";
    }

    public void endCall(Context context, final Call call) {
        if (call != null) {
            // Incoming calls that are still pre-connected are declined rather than hung up.
            if (call.isIncoming()
                    && (CallManager.getInstance().isPreConnected(call))) {
                call.decline();
                voipUiListener.onCallHangupRequested(call);

            } else if (call.isConference() && call.getParticipants().size() > 1) {
                // Conferences with more than one participant ask whether to end the conference for
                // everyone or just leave. In this path the listener is notified only when a button
                // is pressed.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage(context.getString(R.string.adhoc_conf_leving_message));
                alertDialogBuilder.setPositiveButton(context.getString(R.string.end_conference),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                call.hangup();
                                voipUiListener.onCallHangupRequested(call);
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.setNegativeButton(context.getString(R.string.Leave), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        leaveConference(call);
                        voipUiListener.onCallHangupRequested(call);
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.show();

            } else {
                // Every other non-null call is hung up and reported at once.
                call.hangup();
                voipUiListener.onCallHangupRequested(call);
            }
        }

    }

    public boolean isActiveConference(Call call) {
        // Beyond being live, CallManager must also be able to accept another call.
        return call != null
                && CallManager.getInstance().isCallLive(call)
                && CallManager.getInstance().canAcceptCall();
    }

    public boolean isInConference(Call call) {
        return call != null && CallManager.getInstance().isCallLive(call);
    }

    public boolean isOnHold(Call call) {
        return call != null &&
                (call.getCallState() == Call.CallStates.OnHold ||
                        call.getCallState() == Call.CallStates.Holding);
    }

    public boolean isRecordable(Call call) {
        return call != null ? call.canRecord() : false;
    }

    public boolean isRecording(Call call) {
        if (call != null) {
            return call.isRecording();
        }
        return false;
    }

    /**
     * True for any non-null call CallManager has not ended.
     */
    public boolean isNotEnded(Call call) {
        return call != null && !CallManager.getInstance().isCallEnded(call);
    }

    /**
     * isInactiveState returns false for any Connected call, so this needs the call to be in
     * Connected plus a non-null level.
     */
    public boolean canShowSignalLevel(Call call, SignalLevel signalLevel) {
        return CallManager.getInstance().isCallInStates(call,
                Call.CallStates.Connected) && !isInactiveState(call) && signalLevel != null;
    }

    public CallViewModel(VoipBinding binding, VoipUiListener listener) {
        this.binding = binding;
        this.voipUiListener = listener;
    }

    /**
     * Unlike setMuted, setHolding and setEncrypted, this sends no change notification.
     */
    public void setCanDial(boolean canDial) {
        this.canDial = canDial;
    }

    public void setDtmfChar(char dtmfChar) {
        this.dtmfChar = dtmfChar;
    }

    public Call getCurrentCall() {
        return CallManager.getInstance().getCurrentCall();
    }

    public char getDtmfChar() {
        return dtmfChar;
    }

    public boolean isActiveSession(Call call) {
        return CallManager.getInstance().isCallLive(call);
    }

    public boolean isRecordingActive(Call call) {
        return isRecordable(call) && CallManager.getInstance().isCallLive(call);
    }

    public boolean canSendDigits(Call call) {
        if (call != null) {
            return call.canSendDtmf();
        }
        return false;
    }


    public boolean isHolding() {
        return holding;
    }

    /**
     * True when the call can be either held or resumed, so one control can serve both directions.
     */
    public boolean canToggleHold(Call selectedCall) {
        return selectedCall != null && (selectedCall.canHold()
                || selectedCall.canResume());
    }

    public boolean hasBlindTransferInProgress() {
        return CallManager.getInstance().hasBlindTransferInProgress();
    }

}
