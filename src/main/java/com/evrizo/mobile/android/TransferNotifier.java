/*
 * Posted by TransferRequestCallback once an HTTP transfer has an id. For an attended transfer it
 * shows the cancel alert, with text that on Android 8 and later tells the user to end the call,
 * attaches CancelActionListener and starts polling. A blind transfer counts as finished at once,
 * so the flag is cleared and listeners are notified.
 */
package com.evrizo.mobile.android;

import android.os.Build;

class TransferNotifier implements Runnable {

    final TransferRequestCallback requestCallback;
    final String transferId;


    public void run() {


        AppSettings.TransferType transferType = this.requestCallback.transferType;
        if (transferType == AppSettings.TransferType.ATTENDED_TRANSFER) {

            String cancelLabel = this.requestCallback.activity.getResources().getString(R.string.cancel_transfer);
            String toTransfer = this.requestCallback.activity.getResources().getString(R.string.transfer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                toTransfer = this.requestCallback.activity.getResources().getString(R.string.to_transfer_end_the_call);
            }

            EvrizoAlertsManager.getInstance().showActionAlert("transfer_cancel", toTransfer, false, cancelLabel, R.drawable.ic_stat_notify_transfer, new CancelActionListener(this));
            CallTransferManager.startPolling();

        } else if (transferType == AppSettings.TransferType.BLIND_TRANSFER) {
            CallTransferManager.transferInProgress = false;
            CallTransferManager.onTransferEnded();
        }
    }

    TransferNotifier(TransferRequestCallback requestCallback, String id) {
        this.requestCallback = requestCallback;
        this.transferId = id;
    }
}
