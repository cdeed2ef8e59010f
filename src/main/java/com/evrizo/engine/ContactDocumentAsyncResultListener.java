/*
 * Pairs a Java listener with a native object made in the public constructor;
 * swigDirectorDisconnect, swigReleaseOwnership and swigTakeOwnership decide whether delete, also
 * run by finalize, passes that object to enginesdkJNI.delete_ContactDocumentAsyncResultListener.
 */
package com.evrizo.engine;

/**
 * Listener handle passed with an asynchronous contact document request.
 */
public class ContactDocumentAsyncResultListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ContactDocumentAsyncResultListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ContactDocumentAsyncResultListener obj) {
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
        enginesdkJNI.delete_ContactDocumentAsyncResultListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is dropped first, so the delete that follows only zeroes swigCPtr.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    // After this, delete and finalize make no native delete call; the change is also passed to the
    // native side.
    swigCMemOwn = false;
    enginesdkJNI.ContactDocumentAsyncResultListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    // Makes this wrapper responsible again for deleting the native object in delete or finalize.
    swigCMemOwn = true;
    enginesdkJNI.ContactDocumentAsyncResultListener_change_ownership(this, swigCPtr, true);
  }

  public ContactDocumentAsyncResultListener() {
    this(enginesdkJNI.new_ContactDocumentAsyncResultListener(), true);
    // Connects only after the pointer is stored, since the connect call takes swigCPtr.
    enginesdkJNI.ContactDocumentAsyncResultListener_director_connect(this, swigCPtr, true, true);
  }
}
