/*
 * Wraps a native device-activation record and exposes its user id, domain, ticket and base URL.
 * Each getter reads through to the native object on every call.
 */
package com.evrizo.engine.sdk.deviceactivation;

/**
 * Credentials of an activated device, over the engine's native DeviceActivationInfo.
 */
public class DeviceActivationInfo {
    private final com.evrizo.engine.DeviceActivationInfo info;

    public DeviceActivationInfo(String userId, String domain, String ticket, String baseUrl) {
        this(new com.evrizo.engine.DeviceActivationInfo(userId, domain, ticket, baseUrl));
    }

    public DeviceActivationInfo(com.evrizo.engine.DeviceActivationInfo info) {
        this.info = info;
    }

    /**
     * Returns the wrapped native object itself, not a copy.
     */
    public com.evrizo.engine.DeviceActivationInfo getNative() {
        return info;
    }

    public String getUserId() {
        return info.getUserId();
    }

    public String getDomain() {
        return info.getDomain();
    }

    public String getTicket() {
        return info.getTicket();
    }

    public String getBaseUrl() {
        return info.getBaseUrl();
    }

    @Override
    public String toString() {
        // Shows the user id, domain and base URL; the ticket is left out.
        return "DeviceActivationInfo{" + getUserId() + "@" + getDomain() + ", " + getBaseUrl() + "}";
    }
}
