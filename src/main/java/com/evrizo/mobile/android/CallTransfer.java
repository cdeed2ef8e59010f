/*
 * Places a transfer call by building a tel: URI and starting it with the system call intent. The
 * number is built from the stored TransferPrefix, a digit chosen by transfer type and by whether
 * the number has a '+', and dialing pause and wait characters.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class CallTransfer {
    /**
     * Does nothing when the number is empty or phone permissions are missing; whether the
     * notification appears depends on the stored FeatureTransfer value, not on transferType.
     */
    public static void startTransfer(Context context, String phone, AppSettings.TransferType transferType) {
        if (!TextUtils.isEmpty(phone) && PermissionManager.getInstance().hasPhonePermissions(context)) {
            context.startActivity(new Intent(Intent.ACTION_CALL, buildTransferUri(phone, transferType)));
            if (AppSettings.getInstance().getInt(AppSettings.SettingKey.FeatureTransfer, AppSettings.TransferType.BLIND_TRANSFER.ordinal()) == AppSettings.TransferType.ATTENDED_TRANSFER.ordinal()) {
                NotificationHandler.getInstance(context).showNotification(9, context.getResources().getString(R.string.attended_transfer_notification_ticker), context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.attended_transfer_notification_text), System.currentTimeMillis(), null);
            }
        }
    }

    public static Uri buildTransferUri(String phone, AppSettings.TransferType transferType) {
        if (!TextUtils.isEmpty(phone)) {
            String transferNumber = "";
            // With an empty prefix, attended turns "+441" into "3441" and "555" into "2555", while
            // blind gives "1441" and "0555"; every '+' is replaced.
            switch (transferType) {
                case ATTENDED_TRANSFER:
                    transferNumber = AppSettings.getInstance().getString(AppSettings.SettingKey.TransferPrefix, "")
                            + (phone.contains("+") ? phone.replace('+', '3') : "2" + phone);
                    break;
                default:
                    transferNumber = AppSettings.getInstance().getString(AppSettings.SettingKey.TransferPrefix, "")
                            + (phone.contains("+") ? phone.replace('+', '1') : "0" + phone);
                    break;
            }
            // p/P become ',' and w/W become ';', and any ',' or ';' adds a trailing '#', so
            // "0555p12" becomes "0555,12#".
            if (transferNumber.contains("p")) {
                transferNumber = transferNumber.replace('p', ',');
            }
            if (transferNumber.contains("P")) {
                transferNumber = transferNumber.replace('P', ',');
            }
            if (transferNumber.contains("w")) {
                transferNumber = transferNumber.replace('w', ';');
            }
            if (transferNumber.contains("W")) {
                transferNumber = transferNumber.replace('W', ';');
            }
            if (transferNumber.contains(",") || transferNumber.contains(";")) {
                transferNumber = transferNumber + "#";
            }
            return Uri.fromParts("tel", transferNumber, null);
        }
        return null;
    }
}
