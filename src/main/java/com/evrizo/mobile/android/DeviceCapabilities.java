package com.evrizo.mobile.android;

import android.content.pm.PackageManager;

/**
 * What the device itself offers.
 */
public class DeviceCapabilities {

    /**
     * True when the device has Bluetooth hardware.
     */
    public static boolean isBluetoothSupported() {
        return EvrizoApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }
}
