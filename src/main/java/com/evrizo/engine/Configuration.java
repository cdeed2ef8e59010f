/*
 * Wraps a native settings object: each setter passes its value through enginesdkJNI and each
 * getter reads the value back from there, with nothing held on the Java side. Device activation
 * info crosses as a pointer: the getter wraps the returned one in a new DeviceActivationInfo, and
 * the setter passes the given object's pointer. delete, also run by finalize, hands the native
 * object to enginesdkJNI.delete_Configuration at most once, and only when this wrapper owns it.
 */
package com.evrizo.engine;

/**
 * Settings of the native engine. Values are kept by the engine and read back through the getters.
 */
public class Configuration {
  private transient long swigCPtr;
  /**
   * True when this wrapper must delete the native settings object itself.
   */
  protected transient boolean swigCMemOwn;

  protected Configuration(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Configuration obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Repeated calls are harmless, because ownership is cleared before the native delete and the
    // pointer zeroed after it.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_Configuration(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean getValidateCertificates() {
    return enginesdkJNI.Configuration_getValidateCertificates(swigCPtr, this);
  }

  public void setValidateCertificates(boolean validate) {
    enginesdkJNI.Configuration_setValidateCertificates(swigCPtr, this, validate);
  }

  public String getCertificateStorePath() {
    return enginesdkJNI.Configuration_getCertificateStorePath(swigCPtr, this);
  }

  public void setCertificateStorePath(String path) {
    enginesdkJNI.Configuration_setCertificateStorePath(swigCPtr, this, path);
  }

  public String getUserAgentHeader() {
    return enginesdkJNI.Configuration_getUserAgentHeader(swigCPtr, this);
  }

  public void setUserAgentHeader(String userAgent) {
    enginesdkJNI.Configuration_setUserAgentHeader(swigCPtr, this, userAgent);
  }

  public String getPushNotificationUri() {
    return enginesdkJNI.Configuration_getPushNotificationUri(swigCPtr, this);
  }

  /**
   * Takes a package name and a push token, while the getter returns one URI string.
   */
  public void setPushNotificationUri(String packageName, String pushToken) {
    enginesdkJNI.Configuration_setPushNotificationUri(swigCPtr, this, packageName, pushToken);
  }

  public String getAuthenticationToken() {
    return enginesdkJNI.Configuration_getAuthenticationToken(swigCPtr, this);
  }

  public void setAuthenticationToken(String token) {
    enginesdkJNI.Configuration_setAuthenticationToken(swigCPtr, this, token);
  }

  public int getIncomingCallsLimit() {
    return enginesdkJNI.Configuration_getIncomingCallsLimit(swigCPtr, this);
  }

  public void setIncomingCallsLimit(int limit) {
    enginesdkJNI.Configuration_setIncomingCallsLimit(swigCPtr, this, limit);
  }

  public String getServerUrl() {
    return enginesdkJNI.Configuration_getServerUrl(swigCPtr, this);
  }

  public void setServerUrl(String serverUrl) {
    enginesdkJNI.Configuration_setServerUrl(swigCPtr, this, serverUrl);
  }

  /**
   * Null when no activation is stored. The returned info owns a copy of the native one.
   */
  public DeviceActivationInfo getDeviceActivationInfo() {
    long cPtr = enginesdkJNI.Configuration_getDeviceActivationInfo(swigCPtr, this);
    // A zero pointer means no activation is stored; otherwise the wrapper is created owning, so
    // deleting it or letting it be collected releases its native object.
    return (cPtr == 0) ? null : new DeviceActivationInfo(cPtr, true);
  }

  public void setDeviceActivationInfo(DeviceActivationInfo info) {
    // getCPtr turns a null info into pointer 0, which is passed on as is.
    enginesdkJNI.Configuration_setDeviceActivationInfo(swigCPtr, this, DeviceActivationInfo.getCPtr(info), info);
  }

  public String getSipInstanceId() {
    return enginesdkJNI.Configuration_getSipInstanceId(swigCPtr, this);
  }
}
