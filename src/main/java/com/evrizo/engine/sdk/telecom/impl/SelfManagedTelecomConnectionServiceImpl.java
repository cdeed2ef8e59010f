/*
 * Drives a self-managed Telecom phone account whose handle points at
 * SelfManagedVoipConnectionService. The handle and the account are held in static fields, shared
 * by all instances and by the static isEnabled. enableTelecomConnectionService registers the
 * account, disableTelecomConnectionService unregisters it, and isEnabled asks Telecom for its
 * current state. onCallCreated announces incoming engine calls through addNewIncomingCall, and
 * placeCall sends outgoing numbers through TelecomManager.placeCall using this account. Each call
 * path first checks the MANAGE_OWN_CALLS permission and, when it is missing, logs an error instead
 * of throwing.
 */
package com.evrizo.engine.sdk.telecom.impl;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.evrizo.engine.logger.LogUtils;
import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.CallLifecycleListener;
import com.evrizo.engine.sdk.telecom.SelfManagedVoipConnectionService;
import com.evrizo.engine.sdk.telecom.TelecomConnectionService;

@TargetApi(Build.VERSION_CODES.O)
public class SelfManagedTelecomConnectionServiceImpl implements TelecomConnectionService, CallLifecycleListener {
    private static final String LOG_TAG = SelfManagedTelecomConnectionServiceImpl.class.getSimpleName();

    /**
     * Serves both as the id inside the handle and as the account label given to
     * PhoneAccount.builder.
     */
    private static final String ACCOUNT_ID = "SelfManaged";

    /**
     * Built lazily from the first context passed in and then reused. That is enough because the
     * handle depends only on the package name and the service class name.
     */
    private static PhoneAccountHandle mPhoneAccountHandle;
    /**
     * Written by isEnabled, which stores Telecom's lookup result (null when the account is
     * unregistered), and by enableTelecomConnectionService, which stores the account it builds.
     * While it is non-null, enable registers it again without rebuilding it.
     */
    private static PhoneAccount mPhoneAccount;
    private final Context mContext;

    public SelfManagedTelecomConnectionServiceImpl(Context context) {
        mContext = context;
    }

    private static PhoneAccountHandle getPhoneAccountHandle(Context context) {
        if (mPhoneAccountHandle == null) {
            ComponentName componentName = new ComponentName(context.getApplicationContext().getPackageName(), SelfManagedVoipConnectionService.class.getName());
            mPhoneAccountHandle = new PhoneAccountHandle(componentName, ACCOUNT_ID);
        }
        return mPhoneAccountHandle;
    }

    /**
     * Returns false below API 26 or when no account is known. On API 31 and above without
     * READ_PHONE_NUMBERS, the lookup is skipped and the answer comes from whatever mPhoneAccount
     * last held.
     */
    public static boolean isEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (checkReadPhoneNumbersPermission(context)) {
                PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandle(context);
                // A null lookup result overwrites the cache, so the next call to enable builds a
                // fresh account.
                mPhoneAccount = ((TelecomManager)context.getSystemService(Context.TELECOM_SERVICE)).getPhoneAccount(phoneAccountHandle);
            }

            if (mPhoneAccount != null) {
                return mPhoneAccount.isEnabled();
            }
        }

        return false;
    }

    @Override
    public void disableTelecomConnectionService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtils.d(LOG_TAG, "disableTelecomConnectionService()");
            PhoneAccountHandle handle = getPhoneAccountHandle(mContext);

            TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
            tm.unregisterPhoneAccount(handle);
        }
    }

    @Override
    public void enableTelecomConnectionService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtils.d(LOG_TAG, "enableTelecomConnectionService()");

            // Registering a self-managed account requires MANAGE_OWN_CALLS; without it nothing is
            // registered and only an error is logged.
            if (PermissionChecker.checkSelfPermission(mContext.getApplicationContext(), Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED) {
                if (mPhoneAccount == null) {
                    PhoneAccount.Builder builder;
                    // Accepts both tel and sip addresses and marks the account as self-managed
                    // rather than a normal call provider.
                    builder = PhoneAccount.builder(getPhoneAccountHandle(mContext), ACCOUNT_ID)
                            .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                            .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);

                    mPhoneAccount = builder.build();
                }

                TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
                tm.registerPhoneAccount(mPhoneAccount);
            } else {
                LogUtils.e(LOG_TAG, "enableTelecomConnectionService - cannot use ConnectionService, MANAGE_OWN_CALLS permission not granted");
            }
        }
    }

    @Override
    public Intent getPhoneAccountIntent() {
        // On devices whose manufacturer is Samsung, the intent names the telecom settings activity
        // directly; on all other devices it uses the standard change-phone-accounts action.
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity" ));
            return intent;
        } else {
            return new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
        }
    }

    @Override
    public void onCallCreated(Call call) {
        // Only incoming calls are announced here; outgoing calls reach Telecom through placeCall.
        if (call.isIncoming()) {
            // MUST call addNewIncomingCall to handle incoming call with ConnectionService and display native InCallUI
            LogUtils.i(LOG_TAG, "onCallCreated - incoming call detected, uniqueId: " + call.getUniqueId());
            if (PermissionChecker.checkSelfPermission(mContext.getApplicationContext(), Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED) {

                Bundle extras = new Bundle();
                // The address is chosen in this order: display number with tel, then remote party
                // id with sip, then display name with tel. For example, an empty number and the id
                // alice@host give sip:alice@host.
                String phoneOrSipNumber = call.getRemotePartyDisplayNumber();
                String scheme = PhoneAccount.SCHEME_TEL;
                if (TextUtils.isEmpty(phoneOrSipNumber)) {
                    phoneOrSipNumber = call.getRemotePartyId();

                    if (TextUtils.isEmpty(phoneOrSipNumber)) {
                        phoneOrSipNumber = call.getRemotePartyDisplayName();
                    } else {
                        // prefer SIP address over display name if available
                        scheme = PhoneAccount.SCHEME_SIP;
                    }
                }

                // If all three candidates are empty, no address extras are added and only the
                // call's unique id is passed on.
                if (!TextUtils.isEmpty(phoneOrSipNumber)) {
                    Uri handle;
                    // A value that already starts with "sip:" is parsed as it is, so it does not
                    // become sip:sip:...; any other value is wrapped with the chosen scheme, so
                    // 5551234 becomes tel:5551234.
                    if (phoneOrSipNumber.startsWith(PhoneAccount.SCHEME_SIP + ":")) {
                        handle = Uri.parse(phoneOrSipNumber);
                    } else {
                        handle = Uri.fromParts(scheme, phoneOrSipNumber, null);
                    }
                    if (handle != null) {
                        LogUtils.i(LOG_TAG, "onCallCreated - setting incoming call address in ConnectionRequest to " + handle);
                        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, handle);

                        // The same address is also stored under an "incoming_number" key,
                        // alongside the standard Telecom extra.
                        extras.putParcelable("incoming_number", handle);
                    }
                }

                // pass the call's uniqueId via extras to the ConnectionRequest
                extras.putString("callUniqueId", call.getUniqueId());

                ((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).addNewIncomingCall(
                        getPhoneAccountHandle(mContext), extras
                );

            } else {
                LogUtils.e(LOG_TAG, "onCallCreated - cannot use ConnectionService, MANAGE_OWN_CALLS permission not granted");
            }
        }
    }

    /**
     * Nothing is released when a call ends, because this class keeps no per-call state.
     */
    @Override
    public void onCallTerminated(Call call) {
    }

    /**
     * Returns true only when TelecomManager.placeCall returns without throwing. It returns false
     * when the API level is below 26, when MANAGE_OWN_CALLS is missing, or when the call throws. A
     * true result does not mean the call has connected.
     */
    @Override
    public boolean placeCall(String phoneOrSipNumber, String displayName, String callOpUuid) {
        boolean placedCallSuccessfully = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (PermissionChecker.checkSelfPermission(mContext.getApplicationContext(), Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED) {
                LogUtils.i(LOG_TAG, "placeCall - ConnectionService enabled, placing call to " + phoneOrSipNumber + " (" + displayName + ")"
                        + ", callOpUUID=" + callOpUuid);
                Uri handle;
                // Uses the same "sip:" prefix rule as onCallCreated; here every other value gets
                // the tel scheme.
                if (phoneOrSipNumber.startsWith(PhoneAccount.SCHEME_SIP + ":")) {
                    handle = Uri.parse(phoneOrSipNumber);
                } else {
                    handle = Uri.fromParts(PhoneAccount.SCHEME_TEL, phoneOrSipNumber, null);
                }

                Bundle extras = new Bundle();
                // Names this account's handle explicitly so that Telecom routes the call to the
                // self-managed service.
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, getPhoneAccountHandle(mContext));

                Bundle callOpExtras = new Bundle();
                // The display name is added only when it is non-empty, while callOpUUID is always
                // written, even when it is null.
                if (displayName != null && !displayName.isEmpty()) {
                    callOpExtras.putString("displayName", displayName);
                }
                callOpExtras.putString("callOpUUID", callOpUuid);

                extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callOpExtras);

                try {
                    TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
                    tm.placeCall(handle, extras);
                    placedCallSuccessfully = true;
                } catch (Exception e) {
                    LogUtils.e(LOG_TAG, "TelecomManager.placeCall failed with exception: ", Log.getStackTraceString(e));
                }
            } else {
                LogUtils.e(LOG_TAG, "placeCall - cannot use ConnectionService, MANAGE_OWN_CALLS permission not granted");
            }
        } else {
            LogUtils.w(LOG_TAG, "placeCall - cannot use ConnectionService, OS version too old");
        }

        return placedCallSuccessfully;
    }

    /**
     * Below API 31 this always returns true; from API 31 it requires READ_PHONE_NUMBERS, which
     * isEnabled needs before it can look up the account.
     */
    private static boolean checkReadPhoneNumbersPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return (PermissionChecker.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED);
        } else {
            return true;
        }
    }
}
