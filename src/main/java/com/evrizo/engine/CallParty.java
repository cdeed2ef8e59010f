/*
 * Wraps a handle to one party of a call, kept in swigCPtr. The public constructor builds one from
 * four strings through enginesdkJNI and owns it. The protected constructor adopts an existing
 * handle with the given ownership, and each getter reads one field through the handle.
 */
package com.evrizo.engine;

public class CallParty {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CallParty(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CallParty obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Frees the handle at most once. swigCMemOwn is cleared before delete_CallParty runs, and
   * swigCPtr is zeroed even when it is not owned, so later calls and the finalizer do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_CallParty(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CallParty(String participantId, String remotePartyId, String remotePartyDisplayName, String remotePartyDisplayNumber) {
    this(enginesdkJNI.new_CallParty(participantId, remotePartyId, remotePartyDisplayName, remotePartyDisplayNumber), true);
  }

  public String getParticipantId() {
    return enginesdkJNI.CallParty_getParticipantId(swigCPtr, this);
  }

  public String getRemotePartyDisplayName() {
    return enginesdkJNI.CallParty_getRemotePartyDisplayName(swigCPtr, this);
  }

  public String getRemotePartyDisplayNumber() {
    return enginesdkJNI.CallParty_getRemotePartyDisplayNumber(swigCPtr, this);
  }

  public String getRemotePartyId() {
    return enginesdkJNI.CallParty_getRemotePartyId(swigCPtr, this);
  }

}
