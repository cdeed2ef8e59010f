/*
 * Holds the native pointer of a pending contact document result; delete, also run by finalize,
 * passes it to enginesdkJNI.delete_ContactDocumentAsyncResult at most once when owned.
 */
package com.evrizo.engine;

/**
 * Handle of the pending result of a contact document request.
 */
public class ContactDocumentAsyncResult {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ContactDocumentAsyncResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ContactDocumentAsyncResult obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      // Ownership is cleared before the native call so a second delete cannot repeat it.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_ContactDocumentAsyncResult(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
