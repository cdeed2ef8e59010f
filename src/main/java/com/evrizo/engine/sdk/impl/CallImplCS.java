/*
 * Wraps one native engine call and delegates every action and query to it, converting SDK enums to
 * and from the native enums by name. answer, decline and hangup are each bracketed by
 * CallsInterceptor callbacks, one before and one after the native action. Audio depends on
 * callConnection, which VoipCallConnection sets when it attaches and clears when it releases.
 * While it is set, speakerphone requests become Telecom route changes, and Telecom's audio-state
 * reports reach the listeners through onCallAudioStateChanged. While it is null, the AudioManager
 * is switched directly and the listeners are told straight away.
 */
package com.evrizo.engine.sdk.impl;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.CallAudioState;

import com.evrizo.engine.CallParties;
import com.evrizo.engine.ICall;
import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.CallParty;
import com.evrizo.engine.sdk.CallsInterceptor;
import com.evrizo.engine.sdk.audiohandling.AppRTCAudioManager;
import com.evrizo.engine.sdk.telecom.VoipCallConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A call over the engine's native Call. When Telecom runs the call it has a VoipCallConnection,
 * which routes its audio and reports the audio state; otherwise the speakerphone is switched
 * directly.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CallImplCS implements Call {

    /**
     * Receives the device now in use and the devices that can be chosen. It is called after a
     * Telecom audio-state report or after a direct speakerphone switch.
     */
    public interface AudioStateChangeListener {
        void onAudioStateChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices);
    }

    /**
     * A key's position here is its index in DtmfTones.values(), so sendDTMF(char) depends on the
     * enum declaring its tones in this same order. For example, '*' is at index 10 and selects
     * values()[10].
     */
    private static final String DTMF_KEYS = "0123456789*#";

    /**
     * The native call that every operation and query below delegates to.
     */
    private final com.evrizo.engine.Call call;
    /**
     * Each interceptor is notified in list order, once before and once after answer, decline and
     * hangup.
     */
    private final List<CallsInterceptor> interceptors;
    private final AudioManager audioManager;
    /**
     * Iteration walks a snapshot of the list, so a listener can unregister itself during
     * audioStateChanged without breaking the loop.
     */
    private final List<AudioStateChangeListener> audioStateChangeListeners = new CopyOnWriteArrayList<>();
    /**
     * A null value means Telecom is not running this call, so the speakerphone is switched through
     * audioManager instead.
     */
    private VoipCallConnection callConnection;

    public CallImplCS(com.evrizo.engine.Call call, List<CallsInterceptor> interceptors, AudioManager audioManager) {
        this.call = call;
        this.interceptors = interceptors;
        this.audioManager = audioManager;
    }

    /**
     * Transfer and conference need the other call's native object. The cast throws
     * ClassCastException if the other call is not a CallImplCS.
     */
    private static com.evrizo.engine.Call nativeCall(Call call) {
        return ((CallImplCS) call).call;
    }

    public VoipCallConnection getCallConnection() {
        return callConnection;
    }

    public void setCallConnection(VoipCallConnection callConnection) {
        this.callConnection = callConnection;
    }

    /**
     * The contains check stops a listener from being added twice, so it gets exactly one callback
     * per change.
     */
    public void registerAudioStateChangeListener(AudioStateChangeListener listener) {
        if (!audioStateChangeListeners.contains(listener)) {
            audioStateChangeListeners.add(listener);
        }
    }

    public void unregisterAudioStateChangeListener(AudioStateChangeListener listener) {
        audioStateChangeListeners.remove(listener);
    }

    private void audioStateChanged(AppRTCAudioManager.AudioDevice selected, Set<AppRTCAudioManager.AudioDevice> available) {
        for (AudioStateChangeListener listener : audioStateChangeListeners) {
            listener.onAudioStateChanged(selected, available);
        }
    }

    /**
     * Maps a single Telecom route bit to a device. Any other value, including ROUTE_EARPIECE and
     * combined masks such as ROUTE_WIRED_OR_EARPIECE, maps to EARPIECE.
     */
    private static AppRTCAudioManager.AudioDevice device(int route) {
        switch (route) {
            case CallAudioState.ROUTE_BLUETOOTH:
                return AppRTCAudioManager.AudioDevice.BLUETOOTH;
            case CallAudioState.ROUTE_WIRED_HEADSET:
                return AppRTCAudioManager.AudioDevice.WIRED_HEADSET;
            case CallAudioState.ROUTE_SPEAKER:
                return AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
            default:
                return AppRTCAudioManager.AudioDevice.EARPIECE;
        }
    }

    /**
     * The connection's audio state, from Telecom.
     */
    public void onCallAudioStateChanged(CallAudioState state) {
        Set<AppRTCAudioManager.AudioDevice> available = new HashSet<>();
        // Each route is a single bit, so testing them one by one builds the available set. For
        // example, a mask of EARPIECE|SPEAKER gives {EARPIECE, SPEAKER_PHONE}.
        for (int route : new int[] {CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_BLUETOOTH, CallAudioState.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_SPEAKER}) {
            if ((state.getSupportedRouteMask() & route) != 0) {
                available.add(device(route));
            }
        }
        audioStateChanged(device(state.getRoute()), available);
    }

    public void setSpeakerPhoneOn(boolean isSpeakerPhone) {
        // With a connection, Telecom performs the switch and the listeners learn the result later
        // through onCallAudioStateChanged, not here.
        if (callConnection != null) {
            // ROUTE_WIRED_OR_EARPIECE lets Telecom choose the wired headset when one is plugged
            // in, and the earpiece otherwise.
            callConnection.setAudioRoute(isSpeakerPhone ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_WIRED_OR_EARPIECE);
        } else {
            audioManager.setSpeakerphoneOn(isSpeakerPhone);
            // Without Telecom there is no route information, so the listeners are told immediately
            // and offered a fixed pair of choices: earpiece and speaker.
            audioStateChanged(isSpeakerPhone ? AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : AppRTCAudioManager.AudioDevice.EARPIECE,
                    new HashSet<>(Arrays.asList(AppRTCAudioManager.AudioDevice.EARPIECE, AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)));
        }
    }

    @Override
    public void answer() {
        // onAnswering runs before the native answer and onAnswered after it. If call.answer()
        // throws, onAnswered is never sent. decline and hangup follow the same pattern.
        for (CallsInterceptor interceptor : interceptors) {
            interceptor.onAnswering(getUniqueId());
        }
        call.answer();
        for (CallsInterceptor interceptor : interceptors) {
            interceptor.onAnswered(getUniqueId());
        }
    }

    @Override
    public void decline() {
        for (CallsInterceptor interceptor : interceptors) {
            interceptor.onDeclining(getUniqueId());
        }
        call.decline();
        for (CallsInterceptor interceptor : interceptors) {
            interceptor.onDeclined(getUniqueId());
        }
    }

    @Override
    public void hangup() {
        for (CallsInterceptor interceptor : interceptors) {
            interceptor.onHangingUp(getUniqueId());
        }
        call.hangup();
        for (CallsInterceptor interceptor : interceptors) {
            interceptor.onHungUp(getUniqueId());
        }
    }

    @Override
    public void hold() {
        call.hold();
    }

    @Override
    public void resume() {
        call.resume();
    }

    @Override
    public void mute() {
        call.mute();
    }

    @Override
    public void unMute() {
        call.unmute();
    }

    @Override
    public void startRecording() {
        call.startRecording();
    }

    @Override
    public void stopRecording() {
        call.stopRecording();
    }

    @Override
    public void sendDTMF(DtmfTones tone) {
        // The conversion goes by name, so each DtmfTones constant needs a matching ICall.DtmfTone
        // constant. Otherwise valueOf throws IllegalArgumentException.
        call.sendDtmf(ICall.DtmfTone.valueOf(tone.name()));
    }

    /**
     * Keys other than 0-9, * and # are ignored.
     */
    @Override
    public void sendDTMF(char tone) {
        // indexOf returns -1 for any character not in DTMF_KEYS, for example 'A', and that
        // character then sends nothing.
        int index = DTMF_KEYS.indexOf(tone);
        if (index >= 0) {
            sendDTMF(DtmfTones.values()[index]);
        }
    }

    @Override
    public void transferTo(String number) {
        call.transferTo(number);
    }

    @Override
    public void transferTo(String number, boolean force) {
        call.transferTo(number, force);
    }

    @Override
    public void transferTo(Call call) {
        // The parameter shadows the field, so this.call is needed to reach the native call.
        this.call.transferTo(nativeCall(call));
    }

    @Override
    public void addParticipant(Call call) {
        this.call.addParticipant(nativeCall(call));
    }

    @Override
    public void removeParticipant(String callId) {
        call.removeParticipant(callId);
    }

    @Override
    public void leaveConference() {
        call.leaveConference();
    }

    @Override
    public String getUniqueId() {
        return call.getUniqueId();
    }

    @Override
    public String getCallId() {
        return call.getCallId();
    }

    @Override
    public String getCtiCallId() {
        return call.getCtiCallId();
    }

    @Override
    public String getRemotePartyId() {
        return call.getRemotePartyId();
    }

    @Override
    public String getRemotePartyDisplayNumber() {
        return call.getRemotePartyDisplayNumber();
    }

    @Override
    public String getRemotePartyDisplayName() {
        return call.getRemotePartyDisplayName();
    }

    /**
     * A new list each time.
     */
    @Override
    public List<CallParty> getParticipants() {
        CallParties parties = call.getParticipants();
        List<CallParty> result = new ArrayList<>();
        // Each native party is wrapped in a new CallParty while the native collection is still
        // alive.
        for (com.evrizo.engine.CallParty party : parties) {
            result.add(new CallParty(party));
        }
        // Releases the native collection once it has been walked; nothing reads parties after this
        // point.
        parties.delete();
        return result;
    }

    @Override
    public String getLastCallFailureReason() {
        return call.getLastCallFailureReason();
    }

    @Override
    public CallFailure getLastCallFailure() {
        // The conversion is by enum name, so both enums must declare the same constant names.
        return CallFailure.valueOf(call.getLastCallFailure().name());
    }

    @Override
    public long getStartTime() {
        return call.getStartTime();
    }

    @Override
    public CallStates getCallState() {
        // The conversion is by name, as in getLastCallFailure.
        return CallStates.valueOf(call.getCallState().name());
    }

    @Override
    public long getDuration() {
        return call.getDuration();
    }

    @Override
    public boolean canSendDtmf() {
        return call.canSendDtmf();
    }

    @Override
    public boolean canRemove() {
        return call.canRemove();
    }

    @Override
    public boolean canTransfer() {
        return call.canTransfer();
    }

    @Override
    public boolean canRecord() {
        return call.canRecord();
    }

    @Override
    public boolean canLeave() {
        return call.canLeave();
    }

    @Override
    public boolean canAnswer() {
        return call.canAnswer();
    }

    @Override
    public boolean canAdd() {
        return call.canAdd();
    }

    @Override
    public boolean canResume() {
        return call.canResume();
    }

    @Override
    public boolean canHold() {
        return call.canHold();
    }

    @Override
    public boolean canHangup() {
        return call.canHangup();
    }

    @Override
    public boolean isRecording() {
        return call.isRecording();
    }

    @Override
    public boolean isMuted() {
        return call.isMuted();
    }

    @Override
    public boolean isConference() {
        return call.isConference();
    }

    @Override
    public boolean isTransferring() {
        return call.isTransferring();
    }

    @Override
    public boolean isReferred() {
        return call.isReferred();
    }

    @Override
    public boolean isPending() {
        return call.isPending();
    }

    @Override
    public boolean isIncoming() {
        return call.isIncoming();
    }
}
