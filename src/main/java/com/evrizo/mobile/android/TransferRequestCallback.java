/*
 * Receives TransferManager's answer to an HTTP transfer start made by performTransfer. An error
 * clears the transfer flag, notifies listeners and reports a localized failure. Success posts a
 * TransferNotifier with the returned id and reports success with that id. Both paths hide
 * MainFragmentActivity's progress indicator only when a result listener exists.
 */
package com.evrizo.mobile.android;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.evrizo.mobile.android.ui.MainFragmentActivity;

class TransferRequestCallback implements TransferManager.TransferStartCallback {

    final AppSettings.TransferType transferType;
    final AppCompatActivity activity;
    final CallTransferManager.TransferResultListener listener;


    public void onError(int errorCode, String errorMessage) {
        CallTransferManager.transferInProgress = false;
        CallTransferManager.onTransferEnded();

        // Only the exact message "calls.transfer.already_in_progress" gets the extra text; any
        // other server message is replaced by the generic failure string.
        if (TextUtils.equals("calls.transfer.already_in_progress", errorMessage)) {
            errorMessage = activity.getString(R.string.transfer_failed) + " - " + activity.getString(R.string.transfer_already_in_progress);
        } else {
            errorMessage = activity.getString(R.string.transfer_failed);
        }
        if (listener != null) {
            listener.onTransferFailure(CallTransferManager.TransferMethod.HTTP, errorCode, errorMessage);
            if (activity instanceof MainFragmentActivity) {
                ((MainFragmentActivity) activity).setProgressVisible(false);
            }
        }


    }

    public void onIdReceived(String mCallId) {
        EvrizoApplication.runOnMainThread(new TransferNotifier(this, mCallId));
        if (listener != null) {
            listener.onTransferSuccess(CallTransferManager.TransferMethod.HTTP, transferType, mCallId);
            if (activity instanceof MainFragmentActivity) {
                ((MainFragmentActivity) activity).setProgressVisible(false);
            }
        }

    }

    TransferRequestCallback(AppSettings.TransferType type, AppCompatActivity activity, CallTransferManager.TransferResultListener listener) {
        this.transferType = type;
        this.activity = activity;
        this.listener = listener;
    }
}
