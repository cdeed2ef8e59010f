/*
 * Holds the outcome of an asynchronous conference request. getResultCode returns an int code, and
 * getValue returns the conference, both read from the handle through enginesdkJNI.
 */
package com.evrizo.engine;

public class ConferenceAsyncResult {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ConferenceAsyncResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ConferenceAsyncResult obj) {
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
        enginesdkJNI.delete_ConferenceAsyncResult(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int getResultCode() {
    return enginesdkJNI.ConferenceAsyncResult_getResultCode(swigCPtr, this);
  }

  public Conference getValue() {
    // Unlike the getters on Conference, this wraps the handle with ownership true, so every call
    // yields a new owning wrapper that frees its handle on delete or finalization.
    return new Conference(enginesdkJNI.ConferenceAsyncResult_getValue(swigCPtr, this), true);
  }

}
