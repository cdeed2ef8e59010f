/*
 * Callback base that receives DTMF tones for a Call through onDtmfTone, once the public
 * constructor has created the native listener and connected it to this object. Ownership and
 * deletion follow swigCMemOwn, as in the other listeners.
 */
package com.evrizo.engine;

public class CallDtmfToneListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CallDtmfToneListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_CallDtmfToneListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is cleared first so delete() does not free the native listener.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    enginesdkJNI.CallDtmfToneListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    enginesdkJNI.CallDtmfToneListener_change_ownership(this, swigCPtr, true);
  }

  public CallDtmfToneListener() {
    this(enginesdkJNI.new_CallDtmfToneListener(), true);
    enginesdkJNI.CallDtmfToneListener_director_connect(this, swigCPtr, true, true);
  }

  protected static long getCPtr(CallDtmfToneListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public void onDtmfTone(Call call, ICall.DtmfTone tone) {
    // A null tone throws NullPointerException before dispatch; subclasses reach the SwigExplicit
    // entry, so calling super does not re-enter the override.
    if (getClass() == CallDtmfToneListener.class) enginesdkJNI.CallDtmfToneListener_onDtmfTone(swigCPtr, this, Call.getCPtr(call), call, tone.swigValue()); else enginesdkJNI.CallDtmfToneListener_onDtmfToneSwigExplicitCallDtmfToneListener(swigCPtr, this, Call.getCPtr(call), call, tone.swigValue());
  }

}
