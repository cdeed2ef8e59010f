/*
 * Answers whether the device declares Bluetooth hardware by asking the application's package
 * manager for that system feature.
 */
package com.evrizo.mobile.android;

import android.content.pm.PackageManager;

/**
 * What the device's hardware offers.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    public static boolean isBluetoothSupported() {
        return EvrizoApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }
}
