/*
 * Feeds the device's cellular call state to the native engine and answers whether the phone is
 * busy, but stands aside whenever one of this app's Telecom phone accounts is enabled. initialize
 * registers phoneStateListener with TelephonyManager once the permission check passes. Each
 * callback turns the platform state into a CallState name and sends it through callStateChanged to
 * enginesdkJNI. isBusy instead polls TelephonyManager on demand. Both paths first ask
 * isConnectionServiceEnabled, which looks up two phone accounts under this app's package, and
 * checkPhoneStatePermission gates every telephony query.
 */
package com.evrizo.engine;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evrizo.engine.logger.LogUtils;

public class Telephony {
    /**
     * The native side receives these as strings from toString, so renaming a constant changes what
     * it sees.
     */
    public enum CallState {
        IDLE, RINGING, OFFHOOK
    }

    /**
     * Supplies the package name for phone-account lookups and the telephony and telecom system
     * services.
     */
    private Context context;

    public Telephony(Context context) {
        LogUtils.d("Telephony", "Initiating Android Engine Telephony");
        this.context = context;
    }

    /**
     * Builds a handle from this app's package, the given service class name and the account id,
     * then asks TelecomManager for the registered account; the result is null when nothing is
     * registered under that handle.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private PhoneAccount getPhoneAccount(String className, String id) {
        ComponentName componentName = new ComponentName(context.getApplicationContext().getPackageName(), className);
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(componentName, id);
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return telecomManager.getPhoneAccount(phoneAccountHandle);
    }

    /**
     * True when either the system-managed or the self-managed account exists and is enabled; for
     * example, a missing system account and a disabled self-managed one give false. Without the
     * phone grants it returns false before any Telecom lookup.
     */
    private boolean isConnectionServiceEnabled() {
        boolean isConnectionServiceEnabled = false;
        if (!checkPhoneStatePermission()) {
            return false;
        }
        PhoneAccount phoneAccountSystem = getPhoneAccount("com.evrizo.engine.sdk.telecom.VoipConnectionService", "SystemManaged");
        PhoneAccount phoneAccountSelf = getPhoneAccount("com.evrizo.engine.sdk.telecom.SelfManagedVoipConnectionService", "SelfManaged");
        boolean isPhoneAccountSystemEnabled = false;
        if (phoneAccountSystem != null) {
            isPhoneAccountSystemEnabled = phoneAccountSystem.isEnabled();
            LogUtils.d("Telephony", "System Managed ConnectionService is available and currently " + (isPhoneAccountSystemEnabled ? "enabled" : "disabled"));
        } else {
            LogUtils.d("Telephony", "System Managed ConnectionService is unavailable");
        }

        boolean isPhoneAccountSelfEnabled = false;
        if (phoneAccountSelf != null) {
            isPhoneAccountSelfEnabled = phoneAccountSelf.isEnabled();
            LogUtils.d("Telephony", "Self Managerd ConnectionService is available and currently " + (isPhoneAccountSelfEnabled ? "enabled" : "disabled"));
        } else {
            LogUtils.d("Telephony", "Self Managed ConnectionService is unavailable");
        }

        // Either account alone is enough to hand call-state handling to the ConnectionService
        // path.
        if (isPhoneAccountSelfEnabled || isPhoneAccountSystemEnabled) {
            isConnectionServiceEnabled = true;
        }
        return isConnectionServiceEnabled;
    }

    /**
     * Held in a field so initialize registers this one instance. The ConnectionService check runs
     * on every callback, so enabling an account later stops forwarding without re-registering.
     * States outside the three cases match no branch and forward nothing.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            if (isConnectionServiceEnabled()) {
                return;
            }
            LogUtils.d("Telephony", "PhoneStateListener onCallStateChanged: " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    callStateChanged(CallState.RINGING.toString());
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callStateChanged(CallState.OFFHOOK.toString());
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    callStateChanged(CallState.IDLE.toString());
                    break;
            }
        }
    };

    /**
     * Must run before any state change is forwarded; without the grants nothing is registered and
     * this method does not retry.
     */
    public void initialize() {
        LogUtils.d("Telephony", "initialize()");
        if (checkPhoneStatePermission()) {
            LogUtils.d("Telephony", "Permissions are granted to start PhoneStateListener");
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private boolean checkPhoneStatePermission() {
        // Only Android 12 (S) and newer need the READ_PHONE_NUMBERS and READ_PHONE_STATE grants;
        // older versions always pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    // Returns whether the phone is ringing or off-hook.
    // Always false while a ConnectionService phone account is enabled.
    public boolean isBusy() {
        if (isConnectionServiceEnabled()) {
            return false;
        }
        TelephonyManager telephonyManager;
        boolean isBusy = false;
        if (checkPhoneStatePermission()) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Ringing or off-hook counts as busy; idle does not, and without the grants the result
            // stays false.
            isBusy = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
        }
        LogUtils.d("Telephony", "isBusy : " + isBusy);
        return isBusy;
    }

    /**
     * Hands this instance and the state name, such as "RINGING", to the native engine.
     */
    private void callStateChanged(String s) {
        enginesdkJNI.Telephony_callStateChanged(this, s);
    }
}
