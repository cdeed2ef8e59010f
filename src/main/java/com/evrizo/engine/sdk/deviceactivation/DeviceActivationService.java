/*
 * Wraps the native activation calls so that each one runs on a background thread through
 * AsyncTransaction.start. Every call checks the native result code. A code of 200 completes the
 * transaction, and any other code throws the matching exception. When a completion is given, that
 * exception reaches onFailure on the main thread. The device type goes to the engine as its enum
 * constant name.
 */
package com.evrizo.engine.sdk.deviceactivation;

import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.async.AsyncTransaction;

import java.util.concurrent.Callable;

/**
 * Activates this device with the server, by an activation code sent to a phone number or by user
 * name and password. Failures arrive as the async exceptions of the result code.
 */
public class DeviceActivationService {
    private final com.evrizo.engine.DeviceActivationService service;

    public DeviceActivationService(com.evrizo.engine.DeviceActivationService service) {
        this.service = service;
    }

    /**
     * Completes with a null result on success. The returned transaction lets the caller cancel the
     * request or wait on it.
     */
    public AsyncTransaction<Void> requestActivationCode(final String serverUrl, final String phoneNumber, final String deviceId, final DeviceType deviceType, AsyncCompletion<Void> completion) {
        return AsyncTransaction.start(new Callable<AsyncResult<Void>>() {
            @Override
            public AsyncResult<Void> call() throws Exception {
                AsyncTransaction.checkResultCode(service.requestActivationCode(serverUrl, phoneNumber, deviceId, deviceType.name()));
                return new AsyncResult<>(null);
            }
        }, completion);
    }

    public AsyncTransaction<DeviceActivationInfo> activateDeviceWithActivationCode(final String serverUrl, final String phoneNumber, final String deviceId, final DeviceType deviceType, final String activationCode, AsyncCompletion<DeviceActivationInfo> completion) {
        return AsyncTransaction.start(new Callable<AsyncResult<DeviceActivationInfo>>() {
            @Override
            public AsyncResult<DeviceActivationInfo> call() throws Exception {
                // An empty native record is handed to the call and wrapped only when the code is
                // 200. On any other code the exception skips the wrap.
                com.evrizo.engine.DeviceActivationInfo info = new com.evrizo.engine.DeviceActivationInfo();
                AsyncTransaction.checkResultCode(service.activateDeviceWithActivationCode(serverUrl, phoneNumber, deviceId, deviceType.name(), activationCode, info));
                return new AsyncResult<>(new DeviceActivationInfo(info));
            }
        }, completion);
    }

    /**
     * Follows the same flow as the activation-code variant, but identifies the user by name,
     * password and time zone instead of phone number and device id.
     */
    public AsyncTransaction<DeviceActivationInfo> activateDeviceWithPassword(final String serverUrl, final String userName, final String timeZone, final DeviceType deviceType, final String password, AsyncCompletion<DeviceActivationInfo> completion) {
        return AsyncTransaction.start(new Callable<AsyncResult<DeviceActivationInfo>>() {
            @Override
            public AsyncResult<DeviceActivationInfo> call() throws Exception {
                com.evrizo.engine.DeviceActivationInfo info = new com.evrizo.engine.DeviceActivationInfo();
                AsyncTransaction.checkResultCode(service.activateDeviceWithPassword(serverUrl, userName, timeZone, deviceType.name(), password, info));
                return new AsyncResult<>(new DeviceActivationInfo(info));
            }
        }, completion);
    }
}
