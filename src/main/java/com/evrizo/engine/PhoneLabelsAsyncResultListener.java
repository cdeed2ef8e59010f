/*
 * Receives the failure, success and timeout callbacks of a phone-label lookup; a Java subclass
 * overrides them. The public constructor creates the native listener, owns it and links it to this
 * instance, so native code can reach the overrides. Each callback passes the result as both
 * address and object. The exact class uses the normal native entry, and a subclass uses the
 * explicit base entry, so super calls run the base behaviour. The ownership methods move
 * responsibility for freeing between the Java and native sides.
 */
package com.evrizo.engine;

public class PhoneLabelsAsyncResultListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected PhoneLabelsAsyncResultListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PhoneLabelsAsyncResultListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

 protected void finalize() {
    delete();
  }

  /**
   * Frees the native listener only while owned, then clears the address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_PhoneLabelsAsyncResultListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void onFailure(PhoneLabelsAsyncResult plar) {
    // The runtime class, not the declared type, chooses the native entry.
    if (getClass() == PhoneLabelsAsyncResultListener.class) enginesdkJNI.PhoneLabelsAsyncResultListener_onFailure(swigCPtr, this, PhoneLabelsAsyncResult.getCPtr(plar), plar);
    else enginesdkJNI.PhoneLabelsAsyncResultListener_onFailureSwigExplicitPhoneLabelsAsyncResultListener(swigCPtr, this, PhoneLabelsAsyncResult.getCPtr(plar), plar);
  }

  /**
   * A null result is passed as address 0.
   */
  public void onSuccess(PhoneLabelsAsyncResult plar) {
    if (getClass() == PhoneLabelsAsyncResultListener.class) enginesdkJNI.PhoneLabelsAsyncResultListener_onSuccess(swigCPtr, this, PhoneLabelsAsyncResult.getCPtr(plar), plar);
    else enginesdkJNI.PhoneLabelsAsyncResultListener_onSuccessSwigExplicitPhoneLabelsAsyncResultListener(swigCPtr, this, PhoneLabelsAsyncResult.getCPtr(plar), plar);
  }

  public void onTimeout(PhoneLabelsAsyncResult plar) {
    if (getClass() == PhoneLabelsAsyncResultListener.class) enginesdkJNI.PhoneLabelsAsyncResultListener_onTimeout(swigCPtr, this, PhoneLabelsAsyncResult.getCPtr(plar), plar);
    else enginesdkJNI.PhoneLabelsAsyncResultListener_onTimeoutSwigExplicitPhoneLabelsAsyncResultListener(swigCPtr, this, PhoneLabelsAsyncResult.getCPtr(plar), plar);
  }

  protected void swigDirectorDisconnect() {
    // Drops ownership first, so the delete below only clears the address.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    // After this call the native side frees the listener, and delete here releases nothing.
    swigCMemOwn = false;
    enginesdkJNI.PhoneLabelsAsyncResultListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    enginesdkJNI.PhoneLabelsAsyncResultListener_change_ownership(this, swigCPtr, true);
  }

  public PhoneLabelsAsyncResultListener() {
    this(enginesdkJNI.new_PhoneLabelsAsyncResultListener(), true);
    // The link must follow the this(...) call because it uses the new swigCPtr.
    enginesdkJNI.PhoneLabelsAsyncResultListener_director_connect(this, swigCPtr, true, true);
  }

}
