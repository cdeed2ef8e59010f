/*
 * Exposes call operations on a handle to a call service. It answers whether calls may be placed or
 * received, places outgoing calls, reports pending incoming ones, lists current calls and
 * registers the listeners for call events. Every method passes swigCPtr and this to enginesdkJNI.
 */
package com.evrizo.engine;

public class CallService {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CallService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CallService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_CallService(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Calls getCalls() {
    // The list is wrapped with ownership true, so its delete or finalizer releases the returned
    // list handle. Each call produces a separate owning wrapper.
    return new Calls(enginesdkJNI.CallService_getCalls(swigCPtr, this), true);
  }

  public boolean isIncomingCallAllowed() {
    return enginesdkJNI.CallService_isIncomingCallAllowed(swigCPtr, this);
  }

  public boolean isPlaceCallAllowed() {
    return enginesdkJNI.CallService_isPlaceCallAllowed(swigCPtr, this);
  }

  public Call placeCall(String remoteNumber, int modemUniqueId) {
    // A 0 handle becomes null, so callers must check the result. A non-null Call is wrapped
    // without ownership, so its delete only zeroes its own pointer and frees nothing.
    long cPtr = enginesdkJNI.CallService_placeCall__SWIG_0(swigCPtr, this, remoteNumber, modemUniqueId);
    return (cPtr == 0) ? null : new Call(cPtr, false);
  }

  public Call reportPendingIncomingCall(String participantId, String remotePartyId, String remotePartyDisplayName, String remotePartyDisplayNumber, String calledNumber, int modemUniqueId) {
    // Follows the same null and ownership rules as placeCall. The party details, called number and
    // modem id are passed through unchanged.
    long cPtr = enginesdkJNI.CallService_reportPendingIncomingCall(swigCPtr, this, participantId, remotePartyId, remotePartyDisplayName, remotePartyDisplayNumber, calledNumber, modemUniqueId);
    return (cPtr == 0) ? null : new Call(cPtr, false);
  }

  public Call placeCall(String remoteNumber) {
    // This overload has no modem id and goes to its own entry point, __SWIG_1. It does not fill in
    // a default value on the Java side.
    long cPtr = enginesdkJNI.CallService_placeCall__SWIG_1(swigCPtr, this, remoteNumber);
    return (cPtr == 0) ? null : new Call(cPtr, false);
  }

  public void setCallConferenceListener(CallConferenceListener listener) {
    // getCPtr turns a null listener into handle 0, and the listener object itself is passed
    // alongside it. The other listener setters below follow the same pattern.
    enginesdkJNI.CallService_setCallConferenceListener(swigCPtr, this, CallConferenceListener.getCPtr(listener), listener);
  }

  public void setCallControlListener(CallControlListener listener) {
    enginesdkJNI.CallService_setCallControlListener(swigCPtr, this, CallControlListener.getCPtr(listener), listener);
  }

  public void setCallDtmfToneListener(CallDtmfToneListener listener) {
    enginesdkJNI.CallService_setCallDtmfToneListener(swigCPtr, this, CallDtmfToneListener.getCPtr(listener), listener);
  }

  public void setCallLifecycleListener(CallLifecycleListener listener) {
    enginesdkJNI.CallService_setCallLifecycleListener(swigCPtr, this, CallLifecycleListener.getCPtr(listener), listener);
  }

  public void setCallStateListener(CallStateListener listener) {
    enginesdkJNI.CallService_setCallStateListener(swigCPtr, this, CallStateListener.getCPtr(listener), listener);
  }

}
