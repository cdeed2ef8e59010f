/*
 * Callback base for answer, hold and resume requests on a Call. The public constructor creates a
 * native listener and connects it to this object, so the bridge can invoke the three on* methods
 * that subclasses override. Ownership of the native listener follows swigCMemOwn, which delete()
 * honours and the two ownership methods change on both sides.
 */
package com.evrizo.engine;

public class CallControlListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CallControlListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_CallControlListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Dropping ownership first means delete() forgets the handle without freeing the native
    // listener.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    enginesdkJNI.CallControlListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    enginesdkJNI.CallControlListener_change_ownership(this, swigCPtr, true);
  }

  public CallControlListener() {
    this(enginesdkJNI.new_CallControlListener(), true);
    enginesdkJNI.CallControlListener_director_connect(this, swigCPtr, true, true);
  }

  protected static long getCPtr(CallControlListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public void onCallAnswerRequested(Call call) {
    // The base class goes to the ordinary entry and subclasses to the SwigExplicit one, so super
    // calls from an override do not loop back into it; a null call passes handle 0.
    if (getClass() == CallControlListener.class) enginesdkJNI.CallControlListener_onCallAnswerRequested(swigCPtr, this, Call.getCPtr(call), call); else enginesdkJNI.CallControlListener_onCallAnswerRequestedSwigExplicitCallControlListener(swigCPtr, this, Call.getCPtr(call), call);
  }

  public void onCallHoldRequested(Call call) {
    if (getClass() == CallControlListener.class) enginesdkJNI.CallControlListener_onCallHoldRequested(swigCPtr, this, Call.getCPtr(call), call); else enginesdkJNI.CallControlListener_onCallHoldRequestedSwigExplicitCallControlListener(swigCPtr, this, Call.getCPtr(call), call);
  }

  public void onCallResumeRequested(Call call) {
    if (getClass() == CallControlListener.class) enginesdkJNI.CallControlListener_onCallResumeRequested(swigCPtr, this, Call.getCPtr(call), call); else enginesdkJNI.CallControlListener_onCallResumeRequestedSwigExplicitCallControlListener(swigCPtr, this, Call.getCPtr(call), call);
  }

}
