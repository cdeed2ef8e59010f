/*
 * Implements Call with no behaviour at all. Every action method is empty, and every query returns
 * null, zero or false. As a result it reports no identity, no state and no capability, so code
 * that checks a canX method before acting never triggers any of the empty actions.
 */
package com.evrizo.engine.sdk.telecom.impl;

import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.CallParty;

import java.util.List;

public class DummyCall implements Call {
    /**
     * All void actions, from mute to answer, return at once with no effect and no error.
     */
    @Override
    public void unMute() {

    }

    @Override
    public void transferTo(String number) {

    }

    @Override
    public void transferTo(Call call) {

    }

    @Override
    public void transferTo(String number, boolean force) {

    }

    @Override
    public void stopRecording() {

    }

    @Override
    public void startRecording() {

    }

    @Override
    public void sendDTMF(DtmfTones tone) {

    }

    @Override
    public void sendDTMF(char tone) {

    }

    @Override
    public void resume() {

    }

    @Override
    public void removeParticipant(String callId) {

    }

    @Override
    public void mute() {

    }

    @Override
    public void leaveConference() {

    }

    @Override
    public void hold() {

    }

    @Override
    public void hangup() {

    }

    @Override
    public void decline() {

    }

    @Override
    public void addParticipant(Call call) {

    }

    @Override
    public void answer() {

    }

    /**
     * Returns null rather than an empty id. Callers that compare ids, such as the duplicate check
     * in VoipConnectionService, must handle a null id before calling equals on it.
     */
    @Override
    public String getUniqueId() {
        return null;
    }

    @Override
    public String getRemotePartyId() {
        return null;
    }

    @Override
    public String getRemotePartyDisplayNumber() {
        return null;
    }

    @Override
    public String getRemotePartyDisplayName() {
        return null;
    }

    /**
     * Returns null, not an empty list, so callers must null-check before iterating.
     */
    @Override
    public List<CallParty> getParticipants() {
        return null;
    }

    @Override
    public String getLastCallFailureReason() {
        return null;
    }

    @Override
    public CallFailure getLastCallFailure() {
        return null;
    }

    /**
     * Start time and duration are both 0, so any elapsed time computed from them is also 0.
     */
    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public String getCtiCallId() {
        return null;
    }

    /**
     * Returns null rather than a CallStates value, so a switch on the result would throw a
     * NullPointerException.
     */
    @Override
    public CallStates getCallState() {
        return null;
    }

    @Override
    public String getCallId() {
        return null;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    /**
     * All capability checks answer false, so a UI driven by them offers no controls for this call.
     */
    @Override
    public boolean canSendDtmf() {
        return false;
    }

    @Override
    public boolean canRemove() {
        return false;
    }

    @Override
    public boolean canTransfer() {
        return false;
    }

    @Override
    public boolean canRecord() {
        return false;
    }

    @Override
    public boolean canLeave() {
        return false;
    }

    @Override
    public boolean canAnswer() {
        return false;
    }

    @Override
    public boolean canAdd() {
        return false;
    }

    @Override
    public boolean canResume() {
        return false;
    }

    @Override
    public boolean canHold() {
        return false;
    }

    @Override
    public boolean canHangup() {
        return false;
    }

    /**
     * All status flags are false. Because isIncoming is false,
     * SelfManagedTelecomConnectionServiceImpl.onCallCreated ignores this call, and
     * TelecomConnectionServiceImpl marks it with callType "outgoing".
     */
    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public boolean isConference() {
        return false;
    }

    @Override
    public boolean isTransferring() {
        return false;
    }

    @Override
    public boolean isReferred() {
        return false;
    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public boolean isIncoming() {
        return false;
    }
}
