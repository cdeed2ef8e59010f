/*
 * Holds a native contact list service pointer and an ownership flag; delete, also run by finalize,
 * passes it to enginesdkJNI.delete_ContactListService at most once, and only when owned.
 */
package com.evrizo.engine;

/**
 * Handle of the native contact list service.
 */
public class ContactListService {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ContactListService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ContactListService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // A zero pointer means there is nothing left to release.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_ContactListService(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
