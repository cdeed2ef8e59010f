/*
 * Keeps an ongoing transfer notification in sync with the phone's telephony call state and with
 * whether a transfer is available. start registers a telephony state listener and this object as a
 * connection listener, then shows or cancels the notification to match the current telephony
 * state. Every show or cancel broadcasts the new transfer state to this package. While the phone
 * is off-hook, an AUTO_POPUP_UI receiver is registered. When that receiver fires and the setting
 * allows it, the main activity comes forward five seconds later. A return to idle cancels any such
 * pending launch and unregisters the receiver.
 */
package com.evrizo.mobile.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.evrizo.mobile.android.ui.MainFragmentActivity;

import logging.Logger2;
import navigation.HistoryActions;

public class MidcallManager implements ConnectionListener {

    private final static String IDLE_STATE = "IDLE";
    public static MidcallManager instance;
    /**
     * Holds the last state passed to broadcastTransferState: "IDLE" after a cancel, "SINGLE" after
     * a show.
     */
    private static String transferState = "IDLE";
    /**
     * The same id is used for notify and cancel, so a cancel removes the notification that was
     * shown.
     */
    private final int NOTIFICATION_ID = 123890;
    private final String TAG = "MidcallManager";
    /**
     * One receiver object is kept so the same instance can be unregistered later.
     * isPopupRegistered prevents unregistering it when it was never registered, which Android
     * rejects with an exception.
     */
    final private AutoPopupReceiver popupReceiver = new AutoPopupReceiver();
    /**
     * Filled in by start or lazily by cancelTransferNotification. While it is null,
     * showTransferNotification returns without showing anything.
     */
    private NotificationManager notificationManager;
    private CallStateMonitor callStateMonitor;
    /**
     * Holds the result of startListening. If that returned false, the next start call creates a
     * new monitor and tries again.
     */
    private boolean listening = false;
    /**
     * Uses the main looper, so the delayed activity launch runs on the UI thread and the idle case
     * can cancel it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MidcallManager() {
    }

    private void broadcastTransferState(String state) {
        transferState = state;
        Intent transferStatesIntent = new Intent("GSM_TRANSFER_STATE");
        transferStatesIntent.setPackage(EvrizoApplication.getInstance().getPackageName());
        transferStatesIntent.putExtra("state", state);
        EvrizoApplication.getInstance().sendBroadcast(transferStatesIntent);
    }

    public static MidcallManager getInstance() {
        if (instance == null) {
            instance = new MidcallManager();
        }

        return instance;
    }

    /**
     * Besides removing the notification, this clears the transfer flag, removes the cancel alert,
     * broadcasts IDLE and refreshes history. All of this runs even when nothing was shown.
     */
    private void cancelTransferNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) EvrizoApplication.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        CallTransferManager.clearTransferInProgress(false);
        EvrizoAlertsManager.getInstance().removeAlert("transfer_cancel");
        broadcastTransferState(IDLE_STATE);
        HistoryActions.refresh(EvrizoApplication.getInstance());
    }

    private void showTransferNotification() {
        if (notificationManager == null) {
            return;
        }

        // The channels are created before the notification is built so that its channel exists on
        // Android 8 and later.
        NotificationHandler
                .getInstance(EvrizoApplication.getInstance())
                .createNotificationChannels();

        Intent notificationIntent = new Intent(EvrizoApplication.getInstance(), MainFragmentActivity.class);
        notificationIntent.setAction("transfer");
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT reuses the same request code 0 entry.
        PendingIntent intent = PendingIntent.getActivity(
                EvrizoApplication.getInstance(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(EvrizoApplication.getInstance(), NotificationHandler.TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL)
                .setContentIntent(intent)
                .setTicker(
                        EvrizoApplication.getInstance().getString(
                                R.string.transfer_call_notification_one_ticker,
                                EvrizoApplication.getInstance().getString(R.string.app_name)))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(
                        EvrizoApplication.getInstance().getString(
                                R.string.transfer_call_notification_one_title,
                                EvrizoApplication.getInstance().getString(R.string.app_name)))
                .setSmallIcon(R.drawable.ic_stat_notify_transfer)
                .build();

        // The ongoing flag keeps the notification from being swiped away. Auto-cancel still
        // removes it when it is tapped.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(NOTIFICATION_ID, notification);

        broadcastTransferState("SINGLE");
    }

    public void start() {
        if (!listening) {
            callStateMonitor = new CallStateMonitor();
            listening = callStateMonitor.startListening(telephonyListener);

            notificationManager = (NotificationManager) EvrizoApplication.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            EvrizoApplication.getInstance().addListener(this);

        }

        // Off-hook shows the notification only when a transfer is available, and idle always
        // cancels it. Any other telephony state leaves the notification unchanged.
        if (callStateMonitor != null) {
            CallStateMonitor.Companion monitor = CallStateMonitor.Companion;

            Logger2.log(TAG, "TelephonyManager call state : " + monitor.getCallState());

            if (monitor.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (CallTransferManager.isTransferAvailable()) {
                    showTransferNotification();
                }
            } else if (monitor.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                cancelTransferNotification();
            }
        }
    }

    @Override
    public void onConnected() {
        // Connecting and disconnecting both re-check transfer availability and then show or cancel
        // the notification.
        if (CallTransferManager.isTransferAvailable()) {
            showTransferNotification();
        } else {
            cancelTransferNotification();
        }
    }

    @Override
    public void onDisconnected() {
        if (CallTransferManager.isTransferAvailable()) {
            showTransferNotification();
        } else {
            cancelTransferNotification();
        }
    }

    private class AutoPopupReceiver extends BroadcastReceiver {
        public boolean isPopupRegistered = false;

        @Override
        public void onReceive(final Context context, Intent intent) {
            // The setting is stored as a string. When it is missing, it defaults to "true", so the
            // popup is on.
            if (AppSettings.getInstance().getString(AppSettings.SettingKey.gsmTransferPopup, "true").equals("true")) {
                // The launch is delayed by 5000 ms. The idle case removes it if the call ends
                // first.
                mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent i = new Intent(context, MainFragmentActivity.class);
                        // brings the main activity up, clearing
                        // all the other activities on top of it
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(i);
                    }
                }, 5000);
            }
        }

    }

    private final CallStateMonitor.CallStateListener2 telephonyListener = new CallStateMonitor.CallStateListener2() {
        @Override
        public void onCallStateChanged(int callState) {
            switch (callState) {
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    if (CallTransferManager.isTransferAvailable()) {
                        showTransferNotification();
                    }

                    // The receiver is registered on every off-hook report, and the flag tells the
                    // idle case to unregister it.
                    IntentFilter intentFilter = new IntentFilter("AUTO_POPUP_UI");
                    EvrizoApplication.getInstance().registerReceiver(popupReceiver, intentFilter);
                    popupReceiver.isPopupRegistered = true;
                }
                break;
                case TelephonyManager.CALL_STATE_IDLE: {
                    cancelTransferNotification();
                    // Removes every pending runnable on mainHandler, which includes any delayed
                    // activity launch.
                    mainHandler.removeCallbacksAndMessages(null);

                    if (popupReceiver.isPopupRegistered) {
                        EvrizoApplication.getInstance().unregisterReceiver(popupReceiver);
                        popupReceiver.isPopupRegistered = false;
                    }
                }
                break;
            }
        }
    };
}
