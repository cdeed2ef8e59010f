/*
 * Base class for call-state callbacks that Java code can subclass. The no-argument constructor
 * creates an owned handle and then registers this object with director_connect. Each callback
 * compares the exact runtime class to choose an entry point: a plain CallStateListener uses the
 * ordinary one, and any subclass uses the SwigExplicit one. Ownership of the handle moves with
 * swigReleaseOwnership and swigTakeOwnership, and delete frees it only while it is owned.
 */
package com.evrizo.engine;

public class CallStateListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CallStateListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CallStateListener obj) {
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
        enginesdkJNI.delete_CallStateListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Clears ownership before calling delete, so delete only zeroes swigCPtr and never reaches
    // delete_CallStateListener.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    // Updates the Java flag first, then reports the change through change_ownership. After this,
    // neither delete nor the finalizer frees the handle.
    swigCMemOwn = false;
    enginesdkJNI.CallStateListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    // Reverses swigReleaseOwnership, so delete and the finalizer will again call
    // delete_CallStateListener for this handle.
    swigCMemOwn = true;
    enginesdkJNI.CallStateListener_change_ownership(this, swigCPtr, true);
  }

  public void onCallStateChanged(Call call, ICall.CallState oldState) {
    // The check uses ==, not instanceof, so a subclass takes the SwigExplicit path even if it does
    // not override this method. oldState crosses as its swigValue int, so a null oldState throws
    // NullPointerException before any call is made. The same holds for transferStatus below.
    if (getClass() == CallStateListener.class) enginesdkJNI.CallStateListener_onCallStateChanged(swigCPtr, this, Call.getCPtr(call), call, oldState.swigValue());
    else enginesdkJNI.CallStateListener_onCallStateChangedSwigExplicitCallStateListener(swigCPtr, this, Call.getCPtr(call), call, oldState.swigValue());
  }

  public void onCallDurationChanged(Call call, long duration) {
    if (getClass() == CallStateListener.class) enginesdkJNI.CallStateListener_onCallDurationChanged(swigCPtr, this, Call.getCPtr(call), call, duration);
    else enginesdkJNI.CallStateListener_onCallDurationChangedSwigExplicitCallStateListener(swigCPtr, this, Call.getCPtr(call), call, duration);
  }

  public void onCallQualityChanged(Call call, double quality) {
    if (getClass() == CallStateListener.class) enginesdkJNI.CallStateListener_onCallQualityChanged(swigCPtr, this, Call.getCPtr(call), call, quality);
    else enginesdkJNI.CallStateListener_onCallQualityChangedSwigExplicitCallStateListener(swigCPtr, this, Call.getCPtr(call), call, quality);
  }

  public void onCallRemotePartyChanged(Call call) {
    if (getClass() == CallStateListener.class) enginesdkJNI.CallStateListener_onCallRemotePartyChanged(swigCPtr, this, Call.getCPtr(call), call);
    else enginesdkJNI.CallStateListener_onCallRemotePartyChangedSwigExplicitCallStateListener(swigCPtr, this, Call.getCPtr(call), call);
  }

  public void onCallCapabilitiesChanged(Call call) {
    if (getClass() == CallStateListener.class) enginesdkJNI.CallStateListener_onCallCapabilitiesChanged(swigCPtr, this, Call.getCPtr(call), call);
    else enginesdkJNI.CallStateListener_onCallCapabilitiesChangedSwigExplicitCallStateListener(swigCPtr, this, Call.getCPtr(call), call);
  }

  public void onCallTransferStatusChanged(Call call, TransferStatus transferStatus) {
    if (getClass() == CallStateListener.class) enginesdkJNI.CallStateListener_onCallTransferStatusChanged(swigCPtr, this, Call.getCPtr(call), call, transferStatus.swigValue());
    else enginesdkJNI.CallStateListener_onCallTransferStatusChangedSwigExplicitCallStateListener(swigCPtr, this, Call.getCPtr(call), call, transferStatus.swigValue());
  }

  public CallStateListener() {
    // this(...) has already set swigCPtr and ownership by the time director_connect receives this
    // object and that handle.
    this(enginesdkJNI.new_CallStateListener(), true);
    enginesdkJNI.CallStateListener_director_connect(this, swigCPtr, true, true);
  }

}
