/*
 * Wraps a native version object held as a raw pointer; the getters pass that pointer to
 * enginesdkJNI to read the API and core version strings.
 */
package com.evrizo.engine;

public class Version {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Version(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Version obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before freeing and zeroes the pointer, so a second call, including the one
   * from finalize, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_Version(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String GetApiVersion() {
    return enginesdkJNI.Version_GetApiVersion(swigCPtr, this);
  }

  public String GetCoreVersion() {
    return enginesdkJNI.Version_GetCoreVersion(swigCPtr, this);
  }

}
