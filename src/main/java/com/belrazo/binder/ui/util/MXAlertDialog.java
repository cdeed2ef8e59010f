/*
 * Builds an AlertDialog with the message and an OK button, shows it, and returns it so the caller
 * can dismiss it.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.sdk.R;

/** A plain message box with an OK button; the listener hears when it goes away. */
public class MXAlertDialog {

    public interface OnAlertDialogListener {
        void onCancelled();
    }

    public static AlertDialog showAlert(Context context, String message, final OnAlertDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .create();
        // Tied to dismissal, not cancel, so onCancelled also runs after OK or a dismiss call; a
        // null listener is skipped.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
        dialog.show();
        return dialog;
    }
}
