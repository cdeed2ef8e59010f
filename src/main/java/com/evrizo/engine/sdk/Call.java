/*
 * Defines the call operations and queries the SDK exposes, plus the enums in which it reports
 * state, DTMF tones and failures.
 */
package com.evrizo.engine.sdk;

import java.util.List;

/**
 * A VoIP call of the engine.
 */
public interface Call {

    /**
     * States in the order of the native call states.
     */
    enum CallStates {
        /**
         * CallService maps native states to these by constant name, so each native state name
         * needs an equal name here; CallingWithEarlyMedia has no counterpart in ICall.CallState.
         */
        Idle,
        Connecting,
        Calling,
        /** Calling while the remote side already sends audio (ringback or an announcement). */
        CallingWithEarlyMedia,
        Ringing,
        Answering,
        Declining,
        Declined,
        Connected,
        OnHold,
        Holding,
        Resuming,
        BlindTransferring,
        AttendedTransferring,
        Conferencing,
        Disconnecting,
        RemoteHold,
        Disconnected,
        Terminated,
        Failed
    }

    enum DtmfTones {
        /**
         * Looked up by name from ICall.DtmfTone, which has the same twelve names.
         */
        Tone0, Tone1, Tone2, Tone3, Tone4, Tone5, Tone6, Tone7, Tone8, Tone9, ToneStar, ToneHash
    }

    enum CallFailure {
        /**
         * AudioController reads this when a call terminates: Busy selects the busy tone, and
         * values other than None mark an unanswered outbound call as failed.
         */
        None, Busy, NotFound, Declined, Timeout, Unavailable, NetworkError, Unknown
    }

    void unMute();

    void transferTo(String number);

    void transferTo(Call call);

    void transferTo(String number, boolean force);

    void stopRecording();

    void startRecording();

    void sendDTMF(DtmfTones tone);

    void sendDTMF(char tone);

    void resume();

    void removeParticipant(String callId);

    void mute();

    void leaveConference();

    void hold();

    void hangup();

    void decline();

    void addParticipant(Call call);

    void answer();

    /**
     * Key of CallService's call map and of AudioController's connected set, so it must stay the
     * same for the whole life of a call.
     */
    String getUniqueId();

    String getRemotePartyId();

    String getRemotePartyDisplayNumber();

    String getRemotePartyDisplayName();

    List<CallParty> getParticipants();

    String getLastCallFailureReason();

    CallFailure getLastCallFailure();

    long getStartTime();

    String getCtiCallId();

    CallStates getCallState();

    String getCallId();

    long getDuration();

    boolean canSendDtmf();

    boolean canRemove();

    boolean canTransfer();

    boolean canRecord();

    boolean canLeave();

    boolean canAnswer();

    boolean canAdd();

    boolean canResume();

    boolean canHold();

    boolean canHangup();

    boolean isRecording();

    boolean isMuted();

    boolean isConference();

    boolean isTransferring();

    boolean isReferred();

    boolean isPending();

    boolean isIncoming();
}
