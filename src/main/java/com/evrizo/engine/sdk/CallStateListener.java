/*
 * Callbacks for one call's changes (its state, duration, quality, remote party, capabilities and
 * the outcome of a transfer), each given the Call it concerns.
 */
package com.evrizo.engine.sdk;

public interface CallStateListener {

    enum TransferStatus {
        TransferSucceeded,
        TransferFailed
    }

    /**
     * callState is the state the call has just entered.
     */
    void onCallStateChanged(Call call, Call.CallStates callState);

    void onCallDurationChanged(Call call, long duration);

    void onCallQualityChanged(Call call, double quality);

    void onCallRemotePartyChanged(Call call);

    void onCallCapabilitiesChanged(Call call);

    void onCallTransferStatusChanged(Call call, TransferStatus status);
}
