/*
 * Pairs a Java listener with a native object made in the public constructor; the ownership methods
 * decide whether delete, also run by finalize, passes that object to
 * enginesdkJNI.delete_AsyncTransactionListener.
 */
package com.evrizo.engine;

/**
 * Listener handle passed with an asynchronous contact operation.
 */
public class AsyncTransactionListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected AsyncTransactionListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AsyncTransactionListener obj) {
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
        enginesdkJNI.delete_AsyncTransactionListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is dropped first, so the delete that follows only zeroes swigCPtr and makes no
    // native delete call.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    // Afterwards delete and finalize leave the native object alone; the change is also passed to
    // the native side.
    swigCMemOwn = false;
    enginesdkJNI.AsyncTransactionListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    enginesdkJNI.AsyncTransactionListener_change_ownership(this, swigCPtr, true);
  }

  public AsyncTransactionListener() {
    this(enginesdkJNI.new_AsyncTransactionListener(), true);
    // Connects only after the pointer is stored, since the connect call takes swigCPtr.
    enginesdkJNI.AsyncTransactionListener_director_connect(this, swigCPtr, true, true);
  }
}
