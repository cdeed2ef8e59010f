package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.evrizo.mobile.android.R;

/**
 * Dialogs shared by the collaboration screens.
 */
public class DialogUtils {

    /**
     * Shows the message with one OK button. Nothing is shown without an activity.
     */
    public static void showErrorDialog(String message, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }
}
