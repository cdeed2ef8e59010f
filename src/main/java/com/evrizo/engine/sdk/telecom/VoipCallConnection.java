/*
 * Joins one engine call to Telecom in both directions. After attach, the connection listens to the
 * call service for every call and keeps only events whose unique id matches its own call. It maps
 * those states to Telecom states and maps Telecom's requests back to the call. release unregisters
 * both listeners, detaches from the CallImplCS, and disconnects and destroys the connection.
 * release runs at most once.
 */
package com.evrizo.engine.sdk.telecom;

import android.annotation.TargetApi;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.evrizo.engine.logger.LogUtils;
import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.CallLifecycleListener;
import com.evrizo.engine.sdk.CallStateListener;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.impl.CallImplCS;

/**
 * The Telecom connection of one engine call: Telecom's requests (answer, reject, hold, DTMF,
 * disconnect) go to the call, and the call's states and audio state go back to Telecom.
 */
@TargetApi(Build.VERSION_CODES.M)
public class VoipCallConnection extends Connection implements CallStateListener, CallLifecycleListener {
    private static final String TAG = "VoipCallConnection";

    private final Engine engine;
    /**
     * Set in attach. It stays null when the outgoing constructor could not place the call.
     */
    private Call call;

    /**
     * A connection for a call the engine already has.
     */
    public VoipCallConnection(Engine engine, Call call) {
        this.engine = engine;
        attach(call);
    }

    /**
     * A connection for an outgoing call to number: the engine places it now.
     */
    public VoipCallConnection(Engine engine, String number, String displayName) {
        this.engine = engine;
        setCallerDisplayName(displayName, android.telecom.TelecomManager.PRESENTATION_ALLOWED);
        // A null result means the engine could not place the call to this number.
        Call placed = engine.getCallService().placeTelecomCall(number);
        if (placed == null) {
            LogUtils.e(TAG, "the engine could not place the call to " + number);
            setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
            // The connection ends here, before any listener is registered, so no engine event can
            // reach it.
            destroy();
        } else {
            attach(placed);
        }
    }

    private void attach(Call call) {
        this.call = call;
        // Hands itself to the call so that CallImplCS switches the speakerphone through Telecom.
        if (call instanceof CallImplCS) {
            ((CallImplCS) call).setCallConnection(this);
        }
        setAudioModeIsVoip(true);
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
        // These listeners hear about every call, so the callbacks filter with isMine.
        engine.getCallService().registerCallStateListener(this);
        engine.getCallService().registerCallServiceListener(this);
        // Pushes the current state at once, so Telecom shows ringing, dialing or active without
        // waiting for the next state change.
        update(call.getCallState());
    }

    public Call getCall() {
        return call;
    }

    private void update(Call.CallStates state) {
        switch (state) {
            case Idle:
            case Connecting:
            case Ringing:
            case Calling:
                // Every state before the call connects shows as ringing for an incoming call and
                // as dialing for an outgoing one.
                if (call.isIncoming()) {
                    setRinging();
                } else {
                    setDialing();
                }
                break;
            case Connected:
                setActive();
                break;
            case OnHold:
                setOnHold();
                break;
            case Declined:
            case Failed:
            case Disconnected:
            case Terminated:
                // Declined gives REJECTED, Failed gives ERROR, and Disconnected or Terminated give
                // LOCAL.
                release(state == Call.CallStates.Declined ? DisconnectCause.REJECTED
                        : state == Call.CallStates.Failed ? DisconnectCause.ERROR : DisconnectCause.LOCAL);
                break;
            default:
                break;
        }
    }

    private void release(int cause) {
        // A terminal state and onCallTerminated can both arrive for the same call. The second
        // release returns here, because setDisconnected has already set STATE_DISCONNECTED.
        if (getState() == STATE_DISCONNECTED) {
            return;
        }
        // Unregistering first stops further engine callbacks from reaching a destroyed connection.
        engine.getCallService().unRegisterCallStateListener(this);
        engine.getCallService().unregisterCallServiceListener(this);
        if (call instanceof CallImplCS) {
            ((CallImplCS) call).setCallConnection(null);
        }
        setDisconnected(new DisconnectCause(cause));
        destroy();
    }

    private boolean isMine(Call other) {
        // Matches by unique id rather than by object identity.
        return call != null && call.getUniqueId().equals(other.getUniqueId());
    }

    @Override
    public void onCallStateChanged(Call call, Call.CallStates callState) {
        if (isMine(call)) {
            update(callState);
        }
    }

    @Override
    public void onCallTerminated(Call call) {
        if (isMine(call)) {
            release(DisconnectCause.LOCAL);
        }
    }

    @Override
    public void onCallCreated(Call call) {
    }

    @Override
    public void onCallDurationChanged(Call call, long duration) {
    }

    @Override
    public void onCallQualityChanged(Call call, double quality) {
    }

    @Override
    public void onCallRemotePartyChanged(Call call) {
    }

    @Override
    public void onCallCapabilitiesChanged(Call call) {
    }

    @Override
    public void onCallTransferStatusChanged(Call call, TransferStatus status) {
    }

    @Override
    public void onAnswer() {
        call.answer();
    }

    @Override
    public void onReject() {
        call.decline();
    }

    @Override
    public void onDisconnect() {
        call.hangup();
    }

    @Override
    public void onAbort() {
        // An aborted connection hangs up the engine call, the same as a disconnect.
        call.hangup();
    }

    @Override
    public void onHold() {
        call.hold();
    }

    @Override
    public void onUnhold() {
        call.resume();
    }

    @Override
    public void onPlayDtmfTone(char c) {
        call.sendDTMF(c);
    }

    @Override
    public void onShowIncomingCallUi() {
        // Telecom calls this on a self-managed connection when the app should show its own
        // incoming-call screen.
        engine.getCallService().showIncomingCallUi(call);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        // The audio state is forwarded only when the call is a CallImplCS; any other Call ignores
        // it.
        if (call instanceof CallImplCS) {
            ((CallImplCS) call).onCallAudioStateChanged(state);
        }
    }
}
