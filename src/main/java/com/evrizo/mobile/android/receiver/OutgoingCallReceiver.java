/*
 * Handles an outgoing-call broadcast by leaving the call alone when the number is a known contact
 * or the CallSetup setting is "direct", which is also the default when unset. In any other case it
 * cancels the dialled call and opens CallbackCallActivity with the number.
 */
package com.evrizo.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.ui.CallbackCallActivity;

import logging.Logger2;

public class OutgoingCallReceiver extends BroadcastReceiver {
    private static final String _TAG = "OutgoingCallReceiver";

    public void onReceive(Context context, Intent intent) {
        Logger2.info(_TAG, intent.getAction());
        CallManager2 callMgr = CallManager2.getInstance();
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER).toString();
        if (callMgr.isKnownContact(phoneNumber) || AppSettings.getInstance().getString(AppSettings.SettingKey.CallSetup, "direct").equals("direct")) {
            return;
        }
        // For the ordered outgoing-call broadcast, a null result number stops the platform from
        // placing the call. This must be set before onReceive returns.
        setResultData(null);
        Intent callbackIntent = new Intent(context, CallbackCallActivity.class);
        // NEW_TASK is needed because a receiver's Context is not an Activity.
        callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callbackIntent.putExtra("number", phoneNumber);
        context.startActivity(callbackIntent);
    }
}
