/*
 * Completes CancelActionListener's request. Success removes both the cancel and the info alerts,
 * while an error removes only the cancel alert.
 */
package com.evrizo.mobile.android;

class TransferCancelCallback implements TransferManager.TransferRequestCallback {
  final CancelActionListener actionListener;


  public void onSuccess() {
    EvrizoAlertsManager.getInstance().removeAlert("transfer_cancel");
    EvrizoAlertsManager.getInstance().removeAlert("transfer_info");
  }

  TransferCancelCallback(CancelActionListener canceListener) {
    this.actionListener = canceListener;
  }

  public void onError(int errorCode, String errorMessage) {
    EvrizoAlertsManager.getInstance().removeAlert("transfer_cancel");
  }
}
