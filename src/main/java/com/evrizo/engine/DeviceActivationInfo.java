/*
 * Wraps a native record of four strings; both public constructors create it owning, and each
 * getter reads one field back through enginesdkJNI.
 */
package com.evrizo.engine;

/**
 * Credentials of an activated device: user, domain, ticket and the server's base URL.
 */
public class DeviceActivationInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DeviceActivationInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DeviceActivationInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Repeated calls are harmless: ownership is cleared before the native delete and the pointer
    // zeroed after it.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_DeviceActivationInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DeviceActivationInfo() {
    // Makes an owning native record without any values; what the getters then return is decided on
    // the native side.
    this(enginesdkJNI.new_DeviceActivationInfo__SWIG_0(), true);
  }

  public DeviceActivationInfo(String userId, String domain, String ticket, String baseUrl) {
    // Each argument is stored in the native record and nothing is kept in Java, so every getter
    // goes back through enginesdkJNI.
    this(enginesdkJNI.new_DeviceActivationInfo__SWIG_1(userId, domain, ticket, baseUrl), true);
  }

  public String getUserId() {
    return enginesdkJNI.DeviceActivationInfo_getUserId(swigCPtr, this);
  }

  public String getDomain() {
    return enginesdkJNI.DeviceActivationInfo_getDomain(swigCPtr, this);
  }

  public String getTicket() {
    return enginesdkJNI.DeviceActivationInfo_getTicket(swigCPtr, this);
  }

  public String getBaseUrl() {
    return enginesdkJNI.DeviceActivationInfo_getBaseUrl(swigCPtr, this);
  }
}
