/*
 * Reads a phone-label lookup result from native memory: a result code and a list of string pairs.
 * The wrapper frees its native object in delete only when it was built with ownership.
 */
package com.evrizo.engine;

public class PhoneLabelsAsyncResult{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected PhoneLabelsAsyncResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PhoneLabelsAsyncResult obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

 protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_PhoneLabelsAsyncResult(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int getResultCode() {
    return enginesdkJNI.PhoneLabelsAsyncResult_getResultCode(swigCPtr, this);
  }

  public StringPairVector getValue() {
    // Each call builds a new StringPairVector that owns its native storage, so the caller should
    // delete it or leave it to finalize.
    return new StringPairVector(enginesdkJNI.PhoneLabelsAsyncResult_getValue(swigCPtr, this), true);
  }
}
