/*
 * Registers a system-managed phone account whose handle points at VoipConnectionService, and
 * routes the engine's calls through it. enableTelecomConnectionService builds and registers the
 * account and also stores the TelecomManager that onCallCreated and
 * disableTelecomConnectionService later use, so enable must run on the same instance first.
 * onCallCreated announces every call, incoming or outgoing, through addNewIncomingCall with the
 * call-id extra that VoipConnectionService.onCreateIncomingConnection reads. placeCall goes
 * through TelecomManager.placeCall, which reaches onCreateOutgoingConnection.
 */
package com.evrizo.engine.sdk.telecom.impl;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.evrizo.engine.logger.LogUtils;
import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.CallLifecycleListener;
import com.evrizo.engine.sdk.R;
import com.evrizo.engine.sdk.telecom.TelecomConnectionService;
import com.evrizo.engine.sdk.telecom.VoipConnectionService;

public class TelecomConnectionServiceImpl implements TelecomConnectionService, CallLifecycleListener {
    private static final String LOG_TAG = TelecomConnectionServiceImpl.class.getSimpleName();
    /**
     * Used only as the id inside the handle; the visible account label comes from the app_name
     * resource.
     */
    private static final String ACCOUNT_ID = "SystemManaged";
    /**
     * Static and built lazily, so it is shared by all instances and by the static isEnabled.
     */
    private static PhoneAccountHandle phoneAccountHandle;
    private final Context context;
    /**
     * Set only by enableTelecomConnectionService and read by onCallCreated and
     * disableTelecomConnectionService.
     */
    private TelecomManager telecomManager;

    public TelecomConnectionServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * On API 31 and above, both READ_PHONE_STATE and READ_PHONE_NUMBERS must be granted; on older
     * versions this always returns true.
     */
    private static boolean checkPhoneStatePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return (PermissionChecker.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    private static PhoneAccountHandle getPhoneAccountHandle(Context context) {
        if(phoneAccountHandle == null) {
            ComponentName componentName = new ComponentName(context.getApplicationContext().getPackageName(), VoipConnectionService.class.getName());
            phoneAccountHandle = new PhoneAccountHandle(componentName, ACCOUNT_ID);
        }
        return phoneAccountHandle;
    }

    /**
     * Returns false when the permissions are missing or the account is not registered; otherwise
     * it returns the account's enabled flag as Telecom reports it.
     */
    public static boolean isEnabled(Context context) {
       if (checkPhoneStatePermission(context)) {
           PhoneAccountHandle phoneAccountHandle = TelecomConnectionServiceImpl.getPhoneAccountHandle(context);
           TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
           PhoneAccount phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);

           if(phoneAccount != null) {
               return phoneAccount.isEnabled();
           }
       }
       return false;
    }

    @Override
    public void enableTelecomConnectionService() {
        telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // The account is labelled with the app name and is registered as both a connection manager
        // and a call provider.
        PhoneAccount phoneAccount = PhoneAccount.builder(getPhoneAccountHandle(context), context.getString(R.string.app_name))
                .setCapabilities(PhoneAccount.CAPABILITY_CONNECTION_MANAGER | PhoneAccount.CAPABILITY_CALL_PROVIDER)
                .build();
        telecomManager.registerPhoneAccount(phoneAccount);
    }

    @Override
    public Intent getPhoneAccountIntent() {
        if(Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity" ));
            return intent;
        } else {
            return new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
        }
    }

    @Override
    public void onCallCreated(Call call) {

        LogUtils.d(LOG_TAG, "onCallCreated : " + call.getUniqueId());

        // isEnabled is checked again for each new call, so while the account is off or missing,
        // nothing is announced to Telecom.
        if(isEnabled(context)) {
            Bundle bundle = new Bundle();
            // The tel scheme is always used here; unlike the self-managed path, no sip prefix
            // check is made.
            Uri numberUri = Uri.fromParts("tel", call.getRemotePartyDisplayNumber(), null);

            bundle.putParcelable("incoming_number", numberUri);
            bundle.putString(VoipConnectionService.VOIP_CONNECTION_SERVICE_CALL_ID, call.getUniqueId());

            // Outgoing engine calls also go through addNewIncomingCall and are marked only by a
            // callType value of "outgoing".
            if(!call.isIncoming()) {
                bundle.putString("callType", "outgoing");
            }

            // Because the id is stored under VOIP_CONNECTION_SERVICE_CALL_ID, the request passes
            // the check in onCreateIncomingConnection, which then finds the call by that id.
            telecomManager.addNewIncomingCall(getPhoneAccountHandle(context), bundle);
        }
    }

    @Override
    public void onCallTerminated(Call call) {

        LogUtils.d(LOG_TAG, "onCallTerminated : " + call.getUniqueId());
    }



    /**
     * Unlike the self-managed path, this does no API-level check and instead requires CALL_PHONE.
     * It returns true only when TelecomManager.placeCall returns without throwing.
     */
    @Override
    public boolean placeCall(String phoneOrSipNumber, String displayName, String callOpUuid) {
        boolean placedCallSuccessfully = false;

        {
            // Place the outgoing call through the system-managed ConnectionService
            LogUtils.i(LOG_TAG, "placeCall - System-managed ConnectionService enabled, placing call to " + phoneOrSipNumber + " (" + displayName + ")"
                    + ", callOpUUID=" + callOpUuid);
            Uri handle;
            if (phoneOrSipNumber.startsWith(PhoneAccount.SCHEME_SIP + ":")) {
                handle = Uri.parse(phoneOrSipNumber);
            } else {
                handle = Uri.fromParts(PhoneAccount.SCHEME_TEL, phoneOrSipNumber, null);
            }

            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, getPhoneAccountHandle(context));
            extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false); // disable speaker phone

            Bundle callOpExtras = new Bundle();
            if (displayName != null && !displayName.isEmpty()) {
                callOpExtras.putString("displayName", displayName);
            }
            callOpExtras.putString("callOpUUID", callOpUuid);

            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callOpExtras);

            // Without CALL_PHONE, the extras are still built but no call is placed, and the method
            // returns false.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    tm.placeCall(handle, extras);
                    placedCallSuccessfully = true;
                } catch (Exception e) {

                    LogUtils.e(LOG_TAG, "TelecomManager.placeCall failed with exception: ", Log.getStackTraceString(e));
                }
            }
        }

        return placedCallSuccessfully;
    }

    @Override
    public void disableTelecomConnectionService() {
        // Uses the TelecomManager stored by enableTelecomConnectionService, so enable must have
        // run on this instance before this is called.
        telecomManager.unregisterPhoneAccount(getPhoneAccountHandle(context));
    }
}
