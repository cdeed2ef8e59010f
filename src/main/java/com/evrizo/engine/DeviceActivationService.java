/*
 * Passes each request with its arguments to enginesdkJNI and returns the native result code as it
 * comes back. The two activate methods hand over the info wrapper's pointer, so the native side
 * writes the results into that same object.
 */
package com.evrizo.engine;

/**
 * Activates this device with the server. Each call returns an HTTP-style result code (200 on success,
 * 0 when the server cannot be reached); the activation calls fill the given info.
 */
public class DeviceActivationService {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DeviceActivationService(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DeviceActivationService obj) {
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
        enginesdkJNI.delete_DeviceActivationService(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int requestActivationCode(String serverUrl, String phoneNumber, String deviceId, String deviceType) {
    // Fills no info; only the result code reports what happened.
    return enginesdkJNI.DeviceActivationService_requestActivationCode(swigCPtr, this, serverUrl, phoneNumber, deviceId, deviceType);
  }

  public int activateDeviceWithActivationCode(String serverUrl, String phoneNumber, String deviceId, String deviceType, String activationCode, DeviceActivationInfo info) {
    // A null info becomes pointer 0 through getCPtr; the call does not change the info wrapper's
    // ownership.
    return enginesdkJNI.DeviceActivationService_activateDeviceWithActivationCode(swigCPtr, this, serverUrl, phoneNumber, deviceId, deviceType, activationCode, DeviceActivationInfo.getCPtr(info), info);
  }

  public int activateDeviceWithPassword(String serverUrl, String userName, String timeZone, String deviceType, String password, DeviceActivationInfo info) {
    // Works like the activation-code call, but identifies the user by name, time zone and password
    // instead of phone number, device id and code.
    return enginesdkJNI.DeviceActivationService_activateDeviceWithPassword(swigCPtr, this, serverUrl, userName, timeZone, deviceType, password, DeviceActivationInfo.getCPtr(info), info);
  }
}
