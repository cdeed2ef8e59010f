/*
 * Looks up labels for a phone number through a native service and returns a handle to the pending
 * result. The listener goes to the native call as both its address and its object, and delete
 * frees the service only while this wrapper owns it.
 */
package com.evrizo.engine;

public class PhoneLabelService {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected PhoneLabelService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PhoneLabelService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

 protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_PhoneLabelService(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public PhoneLabelsAsyncResult getLabels(String phoneNumber, PhoneLabelsAsyncResultListener phoneLabelsAsyncResultListener) {
      long phoneLabelsAsyncResultPtr = enginesdkJNI.PhoneLabelService_getLabels(swigCPtr, this,
          phoneNumber, PhoneLabelsAsyncResultListener.getCPtr(phoneLabelsAsyncResultListener), phoneLabelsAsyncResultListener);
       // A 0 address becomes null; otherwise the wrapper does not own the result, so deleting it
       // frees nothing.
       return (phoneLabelsAsyncResultPtr == 0) ? null : new PhoneLabelsAsyncResult(phoneLabelsAsyncResultPtr, false);
    }
}
