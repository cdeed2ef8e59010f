/*
 * Coordinates call transfer. startTransfer picks attended or blind from the stored policy, or asks
 * through a dialog. performTransfer then sends the transfer over HTTP through TransferManager when
 * that feature is on and a network is connected, and otherwise through CallManager2 with a
 * configured DTMF prefix. All state is static and shared with TransferRequestCallback,
 * TransferNotifier and CancelActionListener, which clear transferInProgress, call onTransferEnded
 * and start or stop polling. Status listeners learn whether a transfer is available after engine
 * call-state changes and telephony idle or off-hook changes. Registering the first status listener
 * hooks both sources, and removing the last unhooks them.
 */
package com.evrizo.mobile.android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.CallStateListener;
import com.evrizo.engine.sdk.telecom.impl.SelfManagedTelecomConnectionServiceImpl;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.Logger2;

public class CallTransferManager {
    private static final String TAG = "CallTransferManager";
    /**
     * Package-visible so the transfer callbacks can clear it directly; they then call
     * onTransferEnded so transfer-state listeners see the new value. The poll also overwrites it
     * with each TransferManager answer.
     */
    static boolean transferInProgress;
    /**
     * Copy-on-write, so notifyStatusListeners can iterate while listeners are added or removed.
     * Created lazily by registerStatusListener and never set back to null.
     */
    private static CopyOnWriteArrayList<StateListener> statusListeners;
    /**
     * A set, so adding the same listener twice keeps one entry and it is notified once. Created
     * lazily by addTransferListener.
     */
    private static HashSet<TransferStateListener> transferStateListeners;

    /**
     * Holds only the VoIP blind-transfer dialog; its dismiss listener and dismissConfirmDialog
     * both clear it.
     */
    private static AlertDialog confirmDialog;

    /**
     * Null means no engine listener is registered; registerCallStateListener creates one only in
     * that case, and unregisterStatusListener nulls it after unregistering.
     */
    private static CallStateListener callStateListener;
    /**
     * Null means telephony monitoring is stopped; start and stop use it to avoid a second monitor.
     */
    private static CallStateMonitor telephonyStateMonitor;

    /**
     * Created on the main looper by schedulePoll; until then removePollCallbacks has nothing to
     * cancel.
     */
    private static Handler handler;

    /**
     * Each run asks TransferManager whether the transfer is still supported and stores the answer
     * in transferInProgress. True re-posts this runnable after 5000 ms. False removes the cancel
     * alert and notifies listeners, which ends the loop.
     */
    private static Runnable transferPollRunnable = new Runnable() {
        @Override
        public void run() {
            TransferManager.getInstance().checkTransferSupport(new TransferManager.TransferSupportCallback() {
                @Override
                public void onResult(boolean transferSupported) {
                    transferInProgress = transferSupported;
                    if (!transferInProgress) {
                        EvrizoAlertsManager.getInstance().removeAlert("transfer_cancel");
                        onTransferEnded();
                    } else {
                        // handler is non-null here, because this runnable is only ever posted by
                        // schedulePoll, which creates it, or by itself.
                        handler.postDelayed(transferPollRunnable, 5000);
                    }
                }

                // Nothing is re-posted here, so an error stops polling and the transfer is
                // treated as ended.
                @Override
                public void onError(int errorCode, String errorMessage) {
                    transferInProgress = false;
                    EvrizoAlertsManager.getInstance().removeAlert("transfer_cancel");
                    onTransferEnded();
                }
            });
        }
    };

    /**
     * Returns silently for an empty number or while a transfer is already in progress, so
     * resultListener hears nothing in those cases.
     */
    public static void startTransfer(AppCompatActivity activity, String transferNumber, String contactName, TransferResultListener resultListener) {
        if (TextUtils.isEmpty(transferNumber)) return;
        if (isTransferInProgress()) return;
        // The policy is stored as an enum ordinal with ASK as the default, so the setting must
        // hold an index within TransferPolicy.values(); any other value throws
        // ArrayIndexOutOfBoundsException here.
        AppSettings.TransferPolicy transferPolicy = AppSettings.TransferPolicy.values()[AppSettings.getInstance().getInt(AppSettings.SettingKey.UserSelectedTransfer, AppSettings.TransferPolicy.ASK.ordinal())];
        switch (transferPolicy) {
            case ALWAYS_ATTENDED_TRANSFER:
                performTransfer(activity, transferNumber, contactName, AppSettings.TransferType.ATTENDED_TRANSFER, resultListener);
                break;
            case ALWAYS_BLIND_TRANSFER:
                performTransfer(activity, transferNumber, contactName, AppSettings.TransferType.BLIND_TRANSFER, resultListener);
                break;
            case ASK:
                // Only the dialog's buttons lead on to performTransfer; dismissing it starts no
                // transfer.
                createTransferTypeDialog(activity, transferNumber, contactName, resultListener).show();
                break;
        }
    }

    /**
     * Runs only while telephony reports off-hook. The HTTP path applies when the HTTP feature is
     * on and Wi-Fi or mobile data is connected; otherwise the DTMF path needs a non-empty transfer
     * prefix. With an empty prefix nothing happens and resultListener is not called.
     */
    private static void performTransfer(AppCompatActivity activity, String transferNumber, String contactName, AppSettings.TransferType transferType, TransferResultListener resultListener) {
        int callState = CallStateMonitor.Companion.getCallState();
        if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
            return;
        }
        if ((AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureHTTPTransfer, false)
                && (DateFormatter.isWifiConnected(activity) || DateFormatter.isMobileConnected(activity)))) {
            if (activity instanceof MainFragmentActivity) {
                ((MainFragmentActivity) activity).setProgressVisible(true);
            }
            // The flag is set before notifying, so listeners get onTransferActive.
            // TransferRequestCallback, TransferNotifier, CancelActionListener or the poll clears
            // it later.
            transferInProgress = true;
            notifyTransferStateListeners();
            TransferManager.getInstance().startTransfer(transferNumber, transferType, new TransferRequestCallback(transferType, activity, resultListener));

        } else {
            String prefix = AppSettings.getInstance().getString(AppSettings.SettingKey.TransferPrefix, "");
            if (prefix.length() != 0) {
                if (CallManager2.getInstance().startTransfer(activity, transferNumber, transferType, resultListener)) {
                    // DTMF success is reported at once with a null call id and leaves
                    // transferInProgress untouched, so no polling or cancel alert follows.
                    resultListener.onTransferSuccess(TransferMethod.DTMF, transferType, null);
                }
            }
        }
    }

    /**
     * The engine call-state listener is released only when the last status listener is gone.
     * Telephony monitoring stops with it, and registerStatusListener starts it again.
     */
    public static void unregisterStatusListener(StateListener statusListener) {
        if (statusListeners != null) {
            statusListeners.remove(statusListener);
            if (statusListeners.isEmpty()) {
                EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().unRegisterCallStateListener(callStateListener);
                // Nulling it lets the next registerStatusListener build and register a fresh
                // engine listener.
                callStateListener = null;
                stopTelephonyMonitoring();
            }
        }
    }

    /**
     * Does nothing when the set was never created or the listener is absent. Otherwise the
     * listener is removed by identity through the iterator and then again by equality.
     */
    public static void unregisterTransferListener(TransferStateListener transferStateListener) {

        if (transferStateListeners != null && transferStateListeners.contains(transferStateListener)) {
            Iterator<TransferStateListener> iterator = transferStateListeners.iterator();
            while (iterator.hasNext()) {
                TransferStateListener stateListener = iterator.next();
                if (stateListener == transferStateListener) {
                    iterator.remove();
                }
            }
            transferStateListeners.remove(transferStateListener);
        }

    }

    /**
     * Does nothing for an empty number or a null call; otherwise the engine call is transferred
     * directly, without touching the in-progress flag or polling.
     */
    private static void transferCall(Context context, Call call, String number) {
        if (TextUtils.isEmpty(number) || call == null) return;
        call.transferTo(number);
    }

    /**
     * With several calls only the current call counts, and it must be connected or resuming with
     * no blind transfer running. With exactly one call, held states also qualify: for example, a
     * single call on hold passes, but a held current call among two does not. The call must allow
     * transfer and not be a conference; no calls gives false.
     */
    private static boolean hasTransferableCall() {
        List<Call> calls = CallManager.getInstance().getSortedCalls();
        boolean result = false;
        if (!calls.isEmpty()) {
            if (calls.size() > 1) {
                Call currentCall = CallManager.getInstance().getCurrentCall();
                if (currentCall != null && currentCall.canTransfer()
                        && !currentCall.isConference()
                        && CallManager.getInstance().isCallInStates(currentCall, Call.CallStates.Connected, Call.CallStates.Resuming)
                        && !CallManager.getInstance().hasBlindTransferInProgress()) {
                    result = true;
                }
            } else {
                Call call = calls.get(0);
                if (call != null && call.canTransfer() && !call.isConference()
                        && CallManager.getInstance().isCallInStates(call, Call.CallStates.Connected,
                        Call.CallStates.OnHold, Call.CallStates.Holding, Call.CallStates.Resuming, Call.CallStates.RemoteHold)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Engine calls are checked first. Otherwise a cellular call qualifies only when telephony is
     * off-hook and isInManagedCall holds, and then either HTTP transfer is enabled with a
     * connected network, or a DTMF prefix is set, matching the two paths performTransfer takes.
     */
    public static boolean isTransferAvailable() {
        if (hasTransferableCall()) return true;
        int state = CallStateMonitor.Companion.getCallState();
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (isInManagedCall()) {
                if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureHTTPTransfer, false)
                        && (DateFormatter.isWifiConnected(EvrizoApplication.getInstance())
                        || DateFormatter.isMobileConnected(EvrizoApplication.getInstance()))) {
                    return true;
                }
                //check if DTMF Transfer is possible
                String prefix = AppSettings.getInstance().getString(AppSettings.SettingKey.TransferPrefix, "");

                if (prefix.length() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only a run already queued; a check still waiting on TransferManager re-posts the
     * runnable if its answer is true.
     */
    private static void removePollCallbacks() {
        if (handler != null) {
            handler.removeCallbacks(transferPollRunnable);
        }
    }

    /**
     * Returns the builder unshown so the caller decides when to show it. Positive means blind,
     * neutral means attended, and there is no negative button.
     */
    public static AlertDialog.Builder createTransferTypeDialog(AppCompatActivity activity, String transferNumber, String contactName, TransferResultListener resultListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.select_transfer_type).setPositiveButton(R.string.transfer_type_blind, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                performTransfer(activity, transferNumber, contactName, AppSettings.TransferType.BLIND_TRANSFER, resultListener);
            }
        }).setNeutralButton(R.string.transfer_type_attended, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                performTransfer(activity, transferNumber, contactName, AppSettings.TransferType.ATTENDED_TRANSFER, resultListener);
            }
        }).setMessage(R.string.select_transfer_type_info);
        return builder;
    }

    /**
     * Clears the field even when the dialog is not showing, so a second call finds nothing to
     * dismiss.
     */
    public static void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = null;
    }

    /**
     * Each call queues one more run without removing earlier ones, and each run re-posts itself,
     * so two calls without stopPolling give two poll chains.
     */
    private static void schedulePoll() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(transferPollRunnable, 5000);  // first poll after 5 sec
    }

    /**
     * Defaults to true, so below API 26, with the self-managed connection service disabled, or
     * without READ_PHONE_STATE, the off-hook state alone decides. Only when all three checks pass
     * does TelecomManager's answer replace the default.
     */
    private static boolean isInManagedCall() {
        boolean inManagedCall = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelecomManager telecomManager = (TelecomManager) EvrizoApplication.getInstance().getSystemService(Context.TELECOM_SERVICE);
            boolean enabled = SelfManagedTelecomConnectionServiceImpl.isEnabled(EvrizoApplication.getInstance());

            if (telecomManager != null && enabled &&
                    EvrizoApplication.getInstance().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                inManagedCall = telecomManager.isInManagedCall();
            }
        }
        Logger2.log(TAG, "isInManagedCall -> " + inManagedCall);
        return inManagedCall;
    }

    /**
     * Availability is computed once per notification, and every listener receives that same value.
     */
    private static void notifyStatusListeners() {
        if (statusListeners != null) {
            boolean isAvailable = isTransferAvailable();
            for (StateListener listener : statusListeners) {
                listener.onStateChanged(isAvailable);
            }
        }
    }

    /**
     * The flag is read for each listener at call time, so callers must set transferInProgress
     * before calling this.
     */
    private static void notifyTransferStateListeners() {
        if (transferStateListeners != null) {
            for (TransferStateListener transferStateListener : transferStateListeners) {
                if (isTransferInProgress()) {
                    transferStateListener.onTransferActive();
                } else {
                    transferStateListener.onTransferIdle();
                }
            }
        }
    }

    /**
     * Registers at most one engine listener. Only call-state changes trigger a status
     * notification; transfer-status changes are logged, and the other callbacks do nothing.
     */
    private static void registerCallStateListener() {
        if (callStateListener == null) {
            callStateListener = new CallStateListener() {
                @Override
                public void onCallStateChanged(Call call, Call.CallStates state) {
                    notifyStatusListeners();
                }

                @Override
                public void onCallDurationChanged(Call call, long durationInMilliseconds) {

                }

                @Override
                public void onCallQualityChanged(Call call, double quality) {

                }

                @Override
                public void onCallRemotePartyChanged(Call call) {

                }

                @Override
                public void onCallTransferStatusChanged(Call call, TransferStatus status) {
                    Logger2.log(TAG, "onCallTransferStatusChanged: " + status.name());

                }

                @Override
                public void onCallCapabilitiesChanged(Call call) {

                }
            };
            EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().registerCallStateListener(callStateListener);

        }
    }

    /**
     * The list accepts duplicates, so a listener added twice is notified twice and needs two
     * unregister calls before the engine listener and telephony monitor are released.
     */
    public static void registerStatusListener(StateListener stateListener) {
        if (statusListeners == null) {
            statusListeners = new CopyOnWriteArrayList<>();
        }
        registerCallStateListener();
        statusListeners.add(stateListener);
        startTelephonyMonitoring();
    }

    /**
     * Ringing changes are ignored; idle and off-hook changes re-evaluate availability for every
     * status listener.
     */
    private static void startTelephonyMonitoring() {
        if (telephonyStateMonitor == null) {
            telephonyStateMonitor = new CallStateMonitor();
            telephonyStateMonitor.startListening(new CallStateMonitor.CallStateListener2() {
                @Override
                public void onCallStateChanged(int state) {
                    if (state == TelephonyManager.CALL_STATE_IDLE || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        notifyStatusListeners();
                    }
                }
            });
        }
    }

    public static void addTransferListener(TransferStateListener transferStateListener) {
        if (transferStateListeners == null) {
            transferStateListeners = new HashSet<>();
        }
        transferStateListeners.add(transferStateListener);
    }

    private static void stopTelephonyMonitoring() {
        if (telephonyStateMonitor != null) {
            telephonyStateMonitor.stopListening();
            telephonyStateMonitor = null;
        }
    }

    /**
     * The current call is captured when the dialog opens, so confirming transfers that call even
     * if another becomes current meanwhile; contactName is only logged.
     */
    public static void showVoipBlindTransferDialog(Context context, String transferNumber, String contactName) {
        Logger2.log(TAG, "showVoipBlindTransferDialog : " + transferNumber + " , " + contactName);

        final Call call = CallManager.getInstance().getCurrentCall();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                transferCall(context, call, transferNumber);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field is cleared only if it still points at this dialog, so a newer dialog
                // shown meanwhile stays tracked.
                if (confirmDialog == dialog) {
                    confirmDialog = null;
                }
            }
        }).setMessage(R.string.transfer_confirmation_message);
        // show() displays the dialog and returns it. A previous dialog held in the field is
        // replaced, not dismissed.
        confirmDialog = builder.show();
    }

    /**
     * Notified by notifyTransferStateListeners with onTransferActive or onTransferIdle, depending
     * on transferInProgress at that moment.
     */
    public interface TransferStateListener {
        void onTransferActive();

        void onTransferIdle();
    }


    /**
     * Every caller clears transferInProgress first, so listeners receive onTransferIdle.
     */
    static void onTransferEnded() {
        notifyTransferStateListeners();
    }

    /**
     * Start and stop polling whether the transfer is still in progress.
     */
    static void stopPolling() {
        removePollCallbacks();
    }

    static void startPolling() {
        schedulePoll();
    }

    public static boolean isTransferInProgress() {
        return transferInProgress;
    }

    /**
     * Resets the flag without notifying transfer-state listeners.
     */
    public static void clearTransferInProgress(boolean inProgress) {
        transferInProgress = false;
    }

    /**
     * HTTP is reported by TransferRequestCallback, and DTMF by the prefix path in performTransfer.
     */
    public enum TransferMethod {HTTP, DTMF}

    /**
     * onTransferSuccess carries a call id only for HTTP; the DTMF path passes null.
     */
    public interface TransferResultListener {
        void onTransferSuccess(TransferMethod method, AppSettings.TransferType type, String mCallId);

        void onTransferFailure(TransferMethod method, int errorCode, String message);
    }
}
