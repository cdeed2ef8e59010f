/*
 * Holds a native contact document pointer and an ownership flag; delete, also run by finalize,
 * passes it to enginesdkJNI.delete_ContactDocument at most once when owned.
 */
package com.evrizo.engine;

/**
 * Handle of a native contact document.
 */
public class ContactDocument {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ContactDocument(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ContactDocument obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // A zero pointer means already deleted or never set, so this does nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_ContactDocument(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
