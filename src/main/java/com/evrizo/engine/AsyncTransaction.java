/*
 * Holds only a native pointer and an ownership flag; delete, also run by finalize, hands the
 * pointer to enginesdkJNI.delete_AsyncTransaction at most once when owned, then zeroes swigCPtr.
 */
package com.evrizo.engine;

/**
 * Handle of a pending asynchronous native operation.
 */
public class AsyncTransaction {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected AsyncTransaction(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to pointer 0.
   */
  protected static long getCPtr(AsyncTransaction obj) {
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
        enginesdkJNI.delete_AsyncTransaction(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
