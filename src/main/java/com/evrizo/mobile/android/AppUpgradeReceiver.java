/*
 * Runs only on the broadcast for this app's own package being replaced. It stores a version string
 * as a pending setting and lets contact sync react to the upgrade. On API 26 and later it deletes
 * two notification channels, then commits the pending settings.
 */
package com.evrizo.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import contactsync.ContactsSyncUtil;

public class AppUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            AppSettings.getInstance().setPendingValue(AppSettings.SettingKey.AppVersion,"6.15.0.8099");

            ContactsSyncUtil.Companion.handleAppUpgrade();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHandler.getInstance(context).deleteNotificationChannel("evrizo_app_notifications_channel");
                NotificationHandler.getInstance(context).deleteNotificationChannel(NotificationHandler.TCP_APP_VOIP_CALL_NOTIFICATIONS);
            }

            // Until this commit the version value is only pending; any other intent action stores
            // nothing.
            AppSettings.getInstance().commitChanges();
        }
    }
}
