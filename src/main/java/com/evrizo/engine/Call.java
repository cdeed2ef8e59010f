/*
 * Wraps one native call object behind a long handle and forwards every operation to a static
 * enginesdkJNI entry, passing the handle together with this wrapper. Enum arguments cross as their
 * swigValue() integers and enum results come back through the matching swigToEnum. The participant
 * list comes back as a new CallParties that owns its native object. The handle stays valid until
 * delete() runs, either explicitly or from finalize(); after that it is 0, and later calls pass 0
 * to the bridge.
 */
package com.evrizo.engine;

public class Call extends ICall {
  /**
   * Handle to the native call as this class sees it. The base ICall keeps the upcast form of the
   * same pointer, and delete() resets this one to 0.
   */
  private transient long swigCPtr;

  protected Call(long cPtr, boolean cMemoryOwn) {
    // The base class receives the pointer converted by Call_SWIGUpcast, while this class keeps the
    // raw one; cMemoryOwn decides whether delete() frees the native object.
    super(enginesdkJNI.Call_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public void cancel(ICall.TerminatedReasonCause cause) {
    // A null cause throws NullPointerException on swigValue() before anything reaches the bridge.
    enginesdkJNI.Call_cancel__SWIG_0(swigCPtr, this, cause.swigValue());
  }

  /**
   * Safe to call more than once: a second call finds the handle at 0 and only repeats
   * super.delete(). The ownership flag, inherited from ICall, is cleared before delete_Call, so
   * the native object is freed at most once. super.delete() runs last so the base wrapper releases
   * its own state too.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_Call(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public void transferTo(String phoneNumber) {
    enginesdkJNI.Call_transferTo__SWIG_0(swigCPtr, this, phoneNumber);
  }

  public void cancel() {
    enginesdkJNI.Call_cancel__SWIG_1(swigCPtr, this);
  }

  public void transferTo(String phoneNumber, boolean isAttended) {
    enginesdkJNI.Call_transferTo__SWIG_1(swigCPtr, this, phoneNumber, isAttended);
  }

  public void transferTo(ICall call) {
    enginesdkJNI.Call_transferTo__SWIG_2(swigCPtr, this, ICall.getCPtr(call), call);
  }

  /**
   * Returns 0 for null; the listener classes use it to hand a Call, or no call, to the bridge.
   */
  protected static long getCPtr(Call obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void addParticipant(ICall participant) {
    enginesdkJNI.Call_addParticipant(swigCPtr, this, ICall.getCPtr(participant), participant);
  }

  public void answer() {
    enginesdkJNI.Call_answer(swigCPtr, this);
  }

  public boolean canAdd() {
    return enginesdkJNI.Call_canAdd(swigCPtr, this);
  }

  public boolean canAnswer() {
    return enginesdkJNI.Call_canAnswer(swigCPtr, this);
  }

  public boolean canHangup() {
    return enginesdkJNI.Call_canHangup(swigCPtr, this);
  }

  public boolean canHold() {
    return enginesdkJNI.Call_canHold(swigCPtr, this);
  }

  public boolean canLeave() {
    return enginesdkJNI.Call_canLeave(swigCPtr, this);
  }

  public boolean canRecord() {
    return enginesdkJNI.Call_canRecord(swigCPtr, this);
  }

  public boolean canRemove() {
    return enginesdkJNI.Call_canRemove(swigCPtr, this);
  }

  public boolean canResume() {
    return enginesdkJNI.Call_canResume(swigCPtr, this);
  }

  public boolean canSendDtmf() {
    return enginesdkJNI.Call_canSendDtmf(swigCPtr, this);
  }

  public boolean canTransfer() {
    return enginesdkJNI.Call_canTransfer(swigCPtr, this);
  }

  public void decline() {
    enginesdkJNI.Call_decline(swigCPtr, this);
  }

  protected void finalize() {
    // An owned native call that was never deleted explicitly is freed when the wrapper is
    // collected; after an explicit delete() this only reaches super.delete().
    delete();
  }

  public String getCallId() {
    return enginesdkJNI.Call_getCallId(swigCPtr, this);
  }

  public ICall.CallState getCallState() {
    return ICall.CallState.swigToEnum(enginesdkJNI.Call_getCallState(swigCPtr, this));
  }

  public String getCtiCallId() {
    return enginesdkJNI.Call_getCtiCallId(swigCPtr, this);
  }

  public long getDuration() {
    return enginesdkJNI.Call_getDuration(swigCPtr, this);
  }

  public ICall.CallFailure getLastCallFailure() {
    return ICall.CallFailure.swigToEnum(enginesdkJNI.Call_getLastCallFailure(swigCPtr, this));
  }

  public String getLastCallFailureReason() {
    return enginesdkJNI.Call_getLastCallFailureReason(swigCPtr, this);
  }

  public CallParties getParticipants() {
    // Each call builds a fresh CallParties with ownership true, so the returned list frees its
    // native object on its own delete() or finalize(), independently of this call.
    return new CallParties(enginesdkJNI.Call_getParticipants(swigCPtr, this), true);
  }

  public String getRemotePartyDisplayName() {
    return enginesdkJNI.Call_getRemotePartyDisplayName(swigCPtr, this);
  }

  public String getRemotePartyDisplayNumber() {
    return enginesdkJNI.Call_getRemotePartyDisplayNumber(swigCPtr, this);
  }

  public String getRemotePartyId() {
    return enginesdkJNI.Call_getRemotePartyId(swigCPtr, this);
  }

  public long getStartTime() {
    return enginesdkJNI.Call_getStartTime(swigCPtr, this);
  }

  public ICall.TerminatedReason getTerminatedReason() {
    return ICall.TerminatedReason.swigToEnum(enginesdkJNI.Call_getTerminatedReason(swigCPtr, this));
  }

  public ICall.TerminatedReasonCause getTerminatedReasonCause() {
    return ICall.TerminatedReasonCause.swigToEnum(enginesdkJNI.Call_getTerminatedReasonCause(swigCPtr, this));
  }

  public String getUniqueId() {
    return enginesdkJNI.Call_getUniqueId(swigCPtr, this);
  }

  public void hangup() {
    enginesdkJNI.Call_hangup(swigCPtr, this);
  }

  public void hold() {
    enginesdkJNI.Call_hold(swigCPtr, this);
  }

  public boolean isConference() {
    return enginesdkJNI.Call_isConference(swigCPtr, this);
  }

  public boolean isIncoming() {
    return enginesdkJNI.Call_isIncoming(swigCPtr, this);
  }

  public boolean isMuted() {
    return enginesdkJNI.Call_isMuted(swigCPtr, this);
  }

  public boolean isPending() {
    return enginesdkJNI.Call_isPending(swigCPtr, this);
  }

  public boolean isRecording() {
    return enginesdkJNI.Call_isRecording(swigCPtr, this);
  }

  public boolean isReferred() {
    return enginesdkJNI.Call_isReferred(swigCPtr, this);
  }

  public boolean isTransferring() {
    return enginesdkJNI.Call_isTransferring(swigCPtr, this);
  }

  public void leaveConference() {
    enginesdkJNI.Call_leaveConference(swigCPtr, this);
  }

  public void mute() {
    enginesdkJNI.Call_mute(swigCPtr, this);
  }

  public void reject() {
    enginesdkJNI.Call_reject(swigCPtr, this);
  }

  public void removeParticipant(String remoteId) {
    enginesdkJNI.Call_removeParticipant(swigCPtr, this, remoteId);
  }

  public void resume() {
    enginesdkJNI.Call_resume(swigCPtr, this);
  }

  public void sendDtmf(ICall.DtmfTone tone) {
    // The tone travels as its integer swigValue(); a null tone throws NullPointerException here.
    enginesdkJNI.Call_sendDtmf(swigCPtr, this, tone.swigValue());
  }

  public void startRecording() {
    enginesdkJNI.Call_startRecording(swigCPtr, this);
  }

  public void stopRecording() {
    enginesdkJNI.Call_stopRecording(swigCPtr, this);
  }

  public void unmute() {
    enginesdkJNI.Call_unmute(swigCPtr, this);
  }

}
