package com.evrizo.engine.sdk.telecom;

import android.content.Intent;

/**
 * The app's Telecom phone account and the calls placed through it.
 */
public interface TelecomConnectionService {
    /**
     * Registers the phone account.
     */
    void enableTelecomConnectionService();

    void disableTelecomConnectionService();

    /**
     * Opens the settings where the user enables the phone account.
     */
    Intent getPhoneAccountIntent();

    /**
     * Hands an outgoing call to Telecom; false when Telecom could not take it.
     */
    boolean placeCall(String phoneOrSipNumber, String displayName, String callOpUuid);
}
