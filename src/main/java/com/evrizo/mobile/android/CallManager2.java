/*
 * Routes outgoing calls, hang-ups and call transfers. An emergency number goes straight to the
 * native dialer. Any other number is tried over VoIP through the engine first, then falls back to
 * a callback screen or a native cellular call. When phone permissions are missing, the method
 * records the action and its number in the singleton's pending fields and asks for permission.
 * resumePendingAction later replays the recorded action and then clears it. Because all state
 * lives in the one shared instance, a newer pending request overwrites an older one.
 */
package com.evrizo.mobile.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.CallOperationResultListener;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.NetworkService;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.ui.CallbackCallActivity;

import java.lang.reflect.Method;

import logging.Logger2;

public class CallManager2 {

    private final String tag = "EvrizoCallsManager";

    private static CallManager2 instance = null;

    /**
     * The number waiting to be dialled or transferred. INIT_CALL and TRANSFER_CALL both use it,
     * and clearPendingAction leaves it untouched.
     */
    private String pendingNumber = null;

    private enum PendingAction {
        INIT_CALL,
        HANGUP_CALL,
        TRANSFER_CALL
    };

    /**
     * The action resumePendingAction replays. A null value means there is nothing to resume.
     */
    private PendingAction pendingAction = null;
    /**
     * The transfer target saved while phone permission is requested. The TRANSFER_CALL replay
     * needs it to be non-null.
     */
    private AppSettings.TransferType pendingTransferTarget = null;

    /**
     * The listener told of success when a deferred transfer is replayed. The immediate path in
     * startTransfer never calls it.
     */
    private CallTransferManager.TransferResultListener pendingTransferCallback = null;

    private CallManager2() {
    }

    /**
     * Lazily creates the shared instance on first use, so every caller sees the same pending
     * state.
     */
    public static CallManager2 getInstance(){
        if(instance == null) {
            instance =  new CallManager2();
        }
        return instance;
    }

    // Ends the ongoing cellular call through the hidden ITelephony interface
    private boolean endCallViaTelephony(Context context) {
        // Stays false unless every reflective step succeeds. Any exception, such as a missing
        // hidden method or a refused call, is logged and reported as false.
        boolean ret = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getITelephony is looked up on the runtime class of the service object and made
            // accessible, because it is not part of the public API.
            Method getITelephonyMethod = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);
            Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
            Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());
            Method endCallMethod = ITelephonyClass.getDeclaredMethod("endCall");
            endCallMethod.invoke(ITelephonyStub);
            ret = true;
        } catch (Exception ex) {
            Logger2.error("CallTransferManager", "PhoneStateReceiver **" + ex.toString());
        }
        return ret;
    }

    /**
     * Returns true only if the call was ended right away. A false return can also mean the hang-up
     * is deferred until permission is granted.
     */
    public boolean hangUp(AppCompatActivity targetActivity) {
        PermissionManager permissionManager = PermissionManager.getInstance();
        if(permissionManager.hasPhonePermissions(targetActivity)) {
            clearPendingAction();
            return endCallViaTelephony(targetActivity);
        } else {
            setPendingAction(PendingAction.HANGUP_CALL);
            permissionManager.requestPhonePermissions(targetActivity);
            return false;
        }
    }

    /**
     * Dials pendingNumber natively. This method neither clears the number nor the pending action;
     * resumePendingAction clears the action afterwards.
     */
    public void startPendingCall(Context context) {
        if(pendingNumber != null) {
            // The popup broadcast goes out before the permission check, so it is sent even when
            // the call itself is then skipped.
            Intent popupIntent = new Intent("AUTO_POPUP_UI");
            context.sendBroadcast(popupIntent);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", pendingNumber, null));
            context.startActivity(callIntent);
        }
    }

    /**
     * The context argument is not used. The result is false when the engine or its call service is
     * missing, and true only when at least one engine call exists.
     */
    public boolean hasActiveCalls(Context context) {
        EvrizoApplication application = EvrizoApplication.getInstance();

        Engine engine = application.getAppCore().getEngine();
        return (engine!= null && engine.getCallService() != null && engine.getCallService().getCalls().size() > 0);
    }

    /**
     * Replays whatever action was deferred for missing permissions. The action is cleared
     * afterwards in every case, so each request is replayed at most once.
     */
    public void resumePendingAction(AppCompatActivity targetActivity) {
        if(pendingAction != null) {
            switch(pendingAction) {
                case INIT_CALL:
                    startPendingCall(targetActivity);
                    break;
                case HANGUP_CALL:
                    // The hang-up result is ignored here. The transfer_cancel alert is removed
                    // whether or not the call actually ended.
                    endCallViaTelephony(targetActivity);
                    EvrizoAlertsManager.getInstance().removeAlert("transfer_cancel");
                    break;
                case TRANSFER_CALL:
                    if(!TextUtils.isEmpty(pendingNumber) && pendingTransferTarget != null) {
                        CallTransfer.startTransfer(targetActivity, pendingNumber, pendingTransferTarget);
                        // Success is reported through DTMF straight after the transfer starts,
                        // without waiting for any result from it.
                        pendingTransferCallback.onTransferSuccess(CallTransferManager.TransferMethod.DTMF, pendingTransferTarget, null);
                    }
                    break;
            }
        }

        clearPendingAction();
    }

    /**
     * Picks the call path in this order: emergency number, then VoIP, then callback screen, then
     * native call. An empty number is ignored.
     */
    public void placeCall(String number, Context context, String contactId, ContactDTO contactDTO) {
        if(TextUtils.isEmpty(number))
            return;

        // isKnownContact is true only for emergency numbers, which bypass VoIP and callback
        // entirely.
        boolean knownContact = isKnownContact(number);
        if(knownContact) {
            pendingNumber = number;
            PermissionManager permissionManager = PermissionManager.getInstance();
            if(permissionManager.hasPhonePermissions(context)) {
                // NEW_TASK is set because the context may be a non-activity context, from which
                // starting an activity needs that flag.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
            } else {
                // Without phone permission, ACTION_DIAL is used instead. It only opens the dialer
                // with the number filled in, so the user places the call.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialIntent);
            }
        } else {
            // A true result here means VoIP was chosen, even if the engine skipped placing the
            // call. In that case no fallback follows.
            boolean voipPlaced = placeVoipCall(number, context);
            if(!voipPlaced) {
                // When the CallSetup setting is missing it defaults to direct, which always leads
                // to the native-call branch below.
                String setupType = AppSettings.getInstance().getString(AppSettings.SettingKey.CallSetup, "direct");
                // The callback screen is used only when call setup is not direct and a network is
                // available. Otherwise the call goes out over the cellular network.
                if(!setupType.equals("direct") && DateFormatter.isNetworkAvailable(EvrizoApplication.getInstance())) {
                    // pendingNumber is cleared because the callback screen takes over the call.
                    // Nothing is left to resume.
                    pendingNumber = null;
                    Intent callbackIntent = new Intent(context, CallbackCallActivity.class);
                    callbackIntent.putExtra("number", number);
                    if(!TextUtils.isEmpty(contactId))
                        callbackIntent.putExtra("contact.id", contactId);
                    if(contactDTO != null) {
                        callbackIntent.putExtra("contactDTO", contactDTO.toContentValues());
                    }
                    context.startActivity(callbackIntent);
                } else {
                    // The number is stored before the permission checks so that INIT_CALL can dial
                    // it after permission is granted.
                    pendingNumber = number;
                    PermissionManager permissionManager = PermissionManager.getInstance();
                    if(permissionManager.hasPhonePermissions(context)) {
                        Intent popupIntent = new Intent("AUTO_POPUP_UI");
                        context.sendBroadcast(popupIntent);

                        // The phone-permission group check is followed by a separate CALL_PHONE
                        // check. If it fails, the method returns with INIT_CALL not set.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
                        // resolveActivity guards against devices with no activity that can handle
                        // ACTION_CALL. On such devices the call is silently skipped.
                        if (callIntent.resolveActivity(EvrizoApplication.getInstance().getPackageManager()) != null) {
                            context.startActivity(callIntent);
                        }
                        // Any older deferred action is dropped once a direct call has been
                        // attempted.
                        clearPendingAction();
                    } else if(context instanceof AppCompatActivity) {
                        // The Phone permission group is marked as not yet asked before the
                        // INIT_CALL request goes out.
                        permissionManager.savePermissionAsked(PermissionManager.PermissionGroup.Phone, false);
                        setPendingAction(PendingAction.INIT_CALL);
                        permissionManager.requestPhonePermissions((AppCompatActivity) context);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the transfer started at once. Returns false when it is deferred until
     * phone permission is granted, in which case the listener fires on replay.
     */
    public boolean startTransfer(AppCompatActivity targetActivity, String number, AppSettings.TransferType transferType, CallTransferManager.TransferResultListener transferResultListener) {
        PermissionManager permissionManager = PermissionManager.getInstance();
        if(permissionManager.hasPhonePermissions(targetActivity)) {
            CallTransfer.startTransfer(targetActivity, number, transferType);
            // The pending transfer fields are cleared on the immediate path, but pendingAction is
            // left as it was.
            pendingTransferTarget = null;
            pendingNumber = null;
            return true;
        } else {
            pendingTransferTarget = transferType;
            pendingNumber = number;
            pendingTransferCallback = transferResultListener;
            setPendingAction(PendingAction.TRANSFER_CALL);
            permissionManager.requestPhonePermissions(targetActivity);
            return false;
        }
    }

    /**
     * Returns whether VoIP is allowed right now. The call itself completes asynchronously, and its
     * listener only logs success or failure.
     */
    public boolean placeVoipCall(String number, Context context) {
        EvrizoApplication application = EvrizoApplication.getInstance();
        boolean canPlaceVoipCall = false;

        if(application.getAppCore().isEngineReady()) {
            Engine engine = application.getAppCore().getEngine();
            if(engine != null && engine.isLoggedIn()) {
                // The policy comes from settings and defaults to None, which makes VoIP
                // unavailable.
                NetworkService.NetworkPolicy networkPolicy = NetworkService.NetworkPolicy.fromInt(AppSettings.getInstance().getInt(AppSettings.SettingKey.NetworkPolicy, NetworkService.NetworkPolicy.None.getValue()));
                // WifiOnly needs Wi-Fi, and WifiAndMobile accepts Wi-Fi or mobile data. Any other
                // policy value leaves VoIP off.
                switch (networkPolicy) {
                    case WifiOnly:
                        canPlaceVoipCall = DateFormatter.isWifiConnected(context);
                        break;
                    case WifiAndMobile:
                        canPlaceVoipCall = DateFormatter.isWifiConnected(context) || DateFormatter.isMobileConnected(context);
                        break;
                    default:
                        canPlaceVoipCall = false;
                }
            }
        }
        if(canPlaceVoipCall) {
            Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
            // The call is placed only while the engine holds 0 or 1 calls. With 2 existing calls
            // nothing is placed, yet the method still returns true.
            if(engine.getCallService().getCalls().size() <= 1) {
                engine.getCallService().placeCall(number, "", new CallOperationResultListener() {
                    @Override
                    public void callOperationSuccess(Call call) {
                        if (call != null) {
                            Logger2.info(tag, "callOperationSuccess " + call.getUniqueId());
                        }
                    }

                    @Override
                    public void callOperationFailure(CallOperationResultListener.FailureReasons reason) {
                        Logger2.info(tag, "callOperationFailure " + reason.name());
                    }
                });
            }
        }
        return canPlaceVoipCall;
    }

    public boolean isKnownContact(String number) {
        // Only emergency numbers, as judged by AppSettings, count as known.
        boolean isEmergencyNumber = AppSettings.getInstance().isEmergencyNumber(number);
        if(isEmergencyNumber) {
            return true;
        }
        return false;
    }

    public void clearPendingAction() {
        pendingAction = null;
    }

    public void setPendingAction(PendingAction action) {
        pendingAction = action;
    }
}
