/*
 * Exposes the engine's settings as getters and setters that each forward straight to the native
 * Configuration, with no caching or checks of their own; only the device activation converts
 * between wrapper and native types.
 */
package com.evrizo.engine.sdk;

import com.evrizo.engine.sdk.deviceactivation.DeviceActivationInfo;

/**
 * The engine's settings, over its native Configuration.
 */
public class Configuration {
    /**
     * The native settings object that all calls read and write; the engine supplies it at
     * construction.
     */
    private final com.evrizo.engine.Configuration configuration;

    Configuration(com.evrizo.engine.Configuration configuration) {
        this.configuration = configuration;
    }

    public boolean getValidateCertificates() {
        return configuration.getValidateCertificates();
    }

    public void setValidateCertificates(boolean validate) {
        configuration.setValidateCertificates(validate);
    }

    public String getCertificateStorePath() {
        return configuration.getCertificateStorePath();
    }

    public void setCertificateStorePath(String path) {
        configuration.setCertificateStorePath(path);
    }

    public String getUserAgentHeader() {
        return configuration.getUserAgentHeader();
    }

    public void setUserAgentHeader(String userAgent) {
        configuration.setUserAgentHeader(userAgent);
    }

    public String getPushNotificationUri() {
        return configuration.getPushNotificationUri();
    }

    /**
     * Takes the package name and push token separately, while getPushNotificationUri returns a
     * single URI; Engine.setPushToken supplies the app's own package name.
     */
    public void setPushNotificationUri(String packageName, String pushToken) {
        configuration.setPushNotificationUri(packageName, pushToken);
    }

    public void setAuthenticationToken(String token) {
        configuration.setAuthenticationToken(token);
    }

    public int getIncomingCallsLimit() {
        return configuration.getIncomingCallsLimit();
    }

    public void setIncomingCallsLimit(int limit) {
        configuration.setIncomingCallsLimit(limit);
    }

    public String getServerUrl() {
        return configuration.getServerUrl();
    }

    public void setServerUrl(String serverUrl) {
        configuration.setServerUrl(serverUrl);
    }

    /**
     * Null until a device activation is stored.
     */
    public DeviceActivationInfo getDeviceActivationInfo() {
        com.evrizo.engine.DeviceActivationInfo info = configuration.getDeviceActivationInfo();
        // Each call wraps the native value in a new DeviceActivationInfo, so two reads give
        // distinct objects.
        return info == null ? null : new DeviceActivationInfo(info);
    }

    public void setDeviceActivationInfo(DeviceActivationInfo info) {
        // A null argument reaches the native side as null rather than throwing here.
        configuration.setDeviceActivationInfo(info == null ? null : info.getNative());
    }

    public String getSipInstanceId() {
        return configuration.getSipInstanceId();
    }
}
