/*
 * Forwards phone call state changes to one CallStateListener2. Below Android 12 (S) it uses
 * PhoneStateListener.listen. From S on, it uses a TelephonyCallback run on the main executor.
 * startListening stores the listener, registers the path that matches the SDK level, and returns
 * false if READ_PHONE_STATE is missing on S or a SecurityException occurs. stopListening removes
 * the registration made by that same path. The companion's callState reads the current state on
 * demand without any registration.
 */
package com.evrizo.mobile.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import logging.Logger2

/**
 * Class to monitor the phone call state related events.
 */
class CallStateMonitor {

    /**
     * Set by startListening before any callback is registered, which is what the !! in
     * ModernCallStateCallback relies on.
     */
    private var listener: CallStateListener2? = null

    /**
     * Kept so stopListening can unregister the same object that was registered.
     */
    private var telephonyCallback: ModernCallStateCallback? = null

    private val telephonyManager: TelephonyManager =
        EvrizoApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    interface CallStateListener2 {
        fun onCallStateChanged(state: Int)
    }

    /**
     * Not an inner class, so it gets the listener through its constructor when it is created.
     */
    private class LegacyPhoneStateListener(private val listener: CallStateListener2) : PhoneStateListener() {

        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            Logger2.d("Telephony", "PhoneStateListener onCallStateChanged: $state")
            listener.onCallStateChanged(state)
        }
    }

    /**
     * Inner class, so it reads the outer listener field each time an event arrives.
     */
    private inner class ModernCallStateCallback :
        TelephonyCallback(),
        TelephonyCallback.CallStateListener {

        override fun onCallStateChanged(state: Int) {
            Logger2.d("Telephony", "TelephonyCallback.CallStateListener onCallStateChanged: $state")
            listener!!.onCallStateChanged(state)
        }
    }

    /**
     * Kept so stopListening can pass the same instance with LISTEN_NONE.
     */
    private var phoneStateListener: PhoneStateListener? = null

    /**
     * Start listening to relevant call state events.
     */
    fun startListening(aListener: CallStateListener2):Boolean {
        var result : Boolean = true
        listener = aListener
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                phoneStateListener = LegacyPhoneStateListener(listener!!)
                run {
                    // register under this app's own identity
                    val token: Long = Binder.clearCallingIdentity()
                    telephonyManager.listen(
                        phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE
                    )
                    // Restores the caller identity saved in token, so later code on this thread
                    // runs as it did before.
                    Binder.restoreCallingIdentity(token)
                }
            } else {
                // On S and later, registration requires READ_PHONE_STATE. Without it, nothing is
                // registered and false is returned.
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        EvrizoApplication.getInstance(),
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    telephonyCallback = ModernCallStateCallback()
                    // register under this app's own identity
                    val token: Long = Binder.clearCallingIdentity()
                    telephonyManager.registerTelephonyCallback(
                        EvrizoApplication.getInstance().mainExecutor,
                        telephonyCallback!!
                    )
                    Binder.restoreCallingIdentity(token)
                }else{
                    result = false
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException on either path becomes a false result plus a log entry. The
            // listener field stays set.
            result = false
            Logger2.e(
                "Telephony",
                "Security Exception while registerPhoneStateListener " + Log.getStackTraceString(e)
            )
        }

        return result
    }

    /**
     * Stop listening to call state events
     */
    fun stopListening() {
        // Picks the path by SDK level, as startListening does. The null checks skip unregistering
        // when nothing was registered. The fields are not cleared afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (telephonyCallback != null) {
                telephonyManager.unregisterTelephonyCallback(telephonyCallback!!)
            }
        } else {
            if (phoneStateListener != null) {
                telephonyManager.listen(
                    phoneStateListener,
                    PhoneStateListener.LISTEN_NONE
                )
            }
        }
    }

    companion object {
        /**
         * Return current phone state.
         */
        val callState: Int
            get() {
                val aTelephonyManager =
                    EvrizoApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(
                            EvrizoApplication.getInstance(),
                            Manifest.permission.READ_PHONE_STATE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Reads the call state of the active data subscription rather than the
                        // device-wide value.
                        aTelephonyManager.createForSubscriptionId(
                            SubscriptionManager.getActiveDataSubscriptionId()
                        ).callStateForSubscription
                    } else {
                        // Without the permission it reports idle, so callers cannot tell an idle
                        // phone from missing permission.
                        TelephonyManager.CALL_STATE_IDLE
                    }
                } else {
                    aTelephonyManager.callState
                }
            }

    }

}
