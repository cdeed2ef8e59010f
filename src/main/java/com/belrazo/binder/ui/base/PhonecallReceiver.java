/*
 * Derives call start, call end and missed-call callbacks from system broadcasts. onReceive records
 * the number of an outgoing call or maps the phone-state text to a TelephonyManager state.
 * onCallStateChanged compares that state with the previous one to pick a callback. All state is
 * static so it outlives each receiver instance, and the transitions depend on the broadcasts
 * arriving in order.
 */
package com.belrazo.binder.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the system's outgoing-call and phone-state broadcasts into call start/end callbacks.
 * The state is static because the system creates a new receiver for every broadcast.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * The process starts as if the phone were idle, so a first RINGING or OFFHOOK broadcast starts
     * a call.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // This broadcast carries no state; the number waits here for the OFFHOOK that starts
            // the outgoing call.
            return;
        }
        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (stateStr == null) {
            return;
        }
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // Any state text other than OFFHOOK and RINGING, IDLE included, counts as idle.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        onCallStateChanged(context, state, number);
    }

    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    /**
     * Incoming: IDLE -> RINGING starts it, RINGING -> OFFHOOK answers it, -> IDLE ends it (or
     * misses it when it was never answered). Outgoing: IDLE -> OFFHOOK starts it.
     */
    private void onCallStateChanged(Context context, int state, String number) {
        // A repeated broadcast of the same state is ignored, so each callback fires once per
        // transition.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK right after RINGING is an answered incoming call and fires nothing; the
                // incoming flag and the ringing time stay for the end.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Trace: RINGING, OFFHOOK, IDLE gives onIncomingCallStarted, then
                // onIncomingCallEnded with the ringing time as start; RINGING then IDLE gives
                // onMissedCall instead.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated after the switch so that each case above compares against the previous state.
        lastState = state;
    }
}
