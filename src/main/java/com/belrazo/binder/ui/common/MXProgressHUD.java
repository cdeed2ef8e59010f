package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * One process-wide modal progress spinner. show puts it over the given activity (replacing one
 * shown over another), dismiss hides it, destory drops it when its activity goes away.
 */
public class MXProgressHUD {

    private static Dialog sDialog;
    /** The activity sDialog is shown over. */
    private static Context sOwner;

    public static void show(Context context) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        if (sDialog != null) {
            if (sOwner == context) {
                if (!sDialog.isShowing()) {
                    sDialog.show();
                }
                return;
            }
            dismiss();
        }
        Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(new ProgressBar(context));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        sDialog = dialog;
        sOwner = context;
        dialog.show();
    }

    public static void dismiss() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                try {
                    sDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // The window was already removed with its activity.
                }
            }
            sDialog = null;
            sOwner = null;
        }
    }

    /** Drops the spinner only when it belongs to the given context. */
    public static void destory(Context context) {
        if (sDialog != null && sOwner == context) {
            dismiss();
        }
    }
}
