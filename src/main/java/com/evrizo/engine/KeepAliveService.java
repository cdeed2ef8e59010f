/*
 * Wraps a native keep-alive service by pointer and frees it on delete only when this side owns it.
 * forceKeepAlive forwards straight to the native object using the stored pointer, which delete
 * sets to 0.
 */
package com.evrizo.engine;

/**
 * Keeps the engine's registration with the server alive.
 */
public class KeepAliveService {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected KeepAliveService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(KeepAliveService obj) {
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
        enginesdkJNI.delete_KeepAliveService(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void forceKeepAlive() {
    enginesdkJNI.KeepAliveService_forceKeepAlive(swigCPtr, this);
  }
}
