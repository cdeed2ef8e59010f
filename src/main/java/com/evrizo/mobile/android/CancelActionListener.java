/*
 * Handles the buttons of the attended-transfer alert that TransferNotifier shows. Action 1 does
 * nothing on Android 8 and later; below that it clears the flag, hangs up through CallManager2,
 * removes the alert if the hang-up succeeds, and stops polling. Action 2 clears the flag, sends
 * requestTransfer for the notifier's transfer id, and stops polling.
 */
package com.evrizo.mobile.android;

import android.os.Build;
import android.os.Bundle;

class CancelActionListener implements EvrizoAlertsManager.AlertCallback {
    final TransferNotifier notifier;

    public void onAction(Bundle bundle) {
        int action = bundle.getInt("actionButton", -1);
        if (action == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return;
            } else {
                CallTransferManager.transferInProgress = false;
                CallTransferManager.onTransferEnded();
                if (CallManager2.getInstance().hangUp(this.notifier.requestCallback.activity)) {
                    EvrizoAlertsManager.getInstance().removeAlert("transfer_cancel");
                }
                CallTransferManager.stopPolling();
            }
        } else if (action == 2) {
            CallTransferManager.transferInProgress = false;
            CallTransferManager.onTransferEnded();
            TransferManager.getInstance().requestTransfer(this.notifier.transferId, new TransferCancelCallback(this));
            CallTransferManager.stopPolling();
        }
    }

    CancelActionListener(TransferNotifier transferNotifier) {
        this.notifier = transferNotifier;
    }
}
