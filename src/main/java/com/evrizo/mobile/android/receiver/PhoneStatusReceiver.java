/*
 * Starts the MidcallManager singleton on any broadcast it receives, but only when a transfer
 * prefix is configured or the HTTP transfer feature is on. With an empty prefix and the feature
 * off, it returns without doing anything.
 */
package com.evrizo.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.MidcallManager;

import logging.Logger2;

public class PhoneStatusReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("PhoneStatusReceiver", "intent action: " + intent.getAction());
        if (AppSettings.getInstance().getString(AppSettings.SettingKey.TransferPrefix, "").length() == 0 && !AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureHTTPTransfer, false)) {
            return;
        }
        MidcallManager.getInstance().start();
        Logger2.debug("PhoneStatusReceiver", "MidcallManager started");
    }
}
