package com.evrizo.engine.sdk.deviceactivation;

/**
 * The kind of device being activated, as the server knows it.
 */
public enum DeviceType {
    MobileAndroid,
    MobileIpad
}
