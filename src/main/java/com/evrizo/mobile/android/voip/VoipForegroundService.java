/*
 * Runs a foreground service that shows a VoIP notification on Android 8.0 and later. When it is
 * created, it goes foreground with the notification of the current primary call. It uses an empty
 * placeholder instead when there is no call or when the call notification cannot be built. A start
 * intent with the startforeground action swaps in a notification for the given call id and state
 * text. The stopforeground action, or any other action, shows a notification once more and then
 * stops the service.
 */
package com.evrizo.mobile.android.voip;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.evrizo.engine.sdk.Call;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;

import logging.Logger2;

/**
 * Service that keeps VoIP call notifications in the foreground.
 */
public class VoipForegroundService extends Service {

    private static final String TAG = "VoipForegroundService";

    /**
     * Every startForeground call in this class passes this id, so each call replaces the shown
     * notification instead of adding another.
     */
    private static final int VOIP_FOREGROUND_SERVICE_ID = 123882;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.d(TAG, "VoipForegroundService created");
        // At creation the placeholder uses the VoIP call channel, not the silent one.
        showForegroundNotification(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.e(TAG, "destroyed");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger2.e(TAG, "onStartCommand");

        // A null intent, which the system delivers when it restarts a sticky service, or an intent
        // without an action returns START_NOT_STICKY. The system will then not recreate the
        // service again.
        if (intent != null && intent.getAction() != null){
            String action = intent.getAction();
            switch (action){
                case "com.evrizo.mobile.android.voip.stopforeground": {
                    // The silent channel is picked here, so a placeholder shown just before
                    // stopping makes no sound or vibration.
                    showForegroundNotification(true);
                    Logger2.e(TAG, "Received Stop Foreground Intent - "+intent.getStringExtra("callId"));
                    stopVoipService();
                    break;
                }
                case "com.evrizo.mobile.android.voip.startforeground": {
                    // Either extra may be null; both go to the notification builder unchanged.
                    String callId = intent.getStringExtra("callId");
                    String message = intent.getStringExtra("callState");
                    Logger2.e(TAG, "Received Start Foreground Intent : "+callId+" "+message);
                    updateCallNotification(message, callId);
                    break;
                }
                // An unknown action is handled the same way as a stop request.
                default: {
                    showForegroundNotification(true);
                    stopVoipService();
                    break;
                }
            }
            // Every intent that carries an action returns START_STICKY, including the two that
            // stop the service.
            return START_STICKY;
        }else{
            return START_NOT_STICKY;
        }
    }

    /**
     * Puts the service in the foreground with the notification of the active call,
     * or with a placeholder notification if there is none.
     * @param silent whether the placeholder notification uses the channel without sound and vibration
     */
    private void showForegroundNotification(boolean silent) {
        // Below API 26 this method does nothing, so the service never calls startForeground on
        // those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){      // Android 8.0 (API 26) or later
            Logger2.e(TAG, "addDummyNotification - "+silent);
            Call activeCall = CallManager.getInstance().getPrimaryCall();
            if(activeCall != null){
                Logger2.e(TAG, "found active call : "+activeCall.getUniqueId());
                String callerName = EvrizoApplication.getInstance().getAppCore().getCallerName(activeCall);
                // The caller name is passed as the message text of the call notification.
                Notification notification = NotificationHandler.getInstance(getApplicationContext()).buildVoipCallNotification(callerName, activeCall.getUniqueId());
                if (notification != null) {
                    startForeground(VOIP_FOREGROUND_SERVICE_ID, notification);
                }else{
                    Logger2.e(TAG, "notification is null for the active call with state - "+activeCall.getCallState());
                    // startForeground needs a notification, so the placeholder stands in when the
                    // call notification cannot be built.
                    Notification fallbackNotification = buildNotification(silent);
                    startForeground(VOIP_FOREGROUND_SERVICE_ID, fallbackNotification);
                }
            }else {
                Logger2.e(TAG, "adding dummy notification");
                Notification notification = buildNotification(silent);

                startForeground(VOIP_FOREGROUND_SERVICE_ID, notification);
            }
        }
    }

    private void stopVoipService() {
        try {
            // Stops the service through the application context with an explicit intent for this
            // class. Any exception is logged as a warning and swallowed, so the caller carries on.
            EvrizoApplication.getInstance().stopService(new Intent(EvrizoApplication.getInstance(), VoipForegroundService.class));
        } catch (Exception e) {
            Logger2.w(TAG, "Error stopping service : " + e.getMessage());
        }
    }

    private Notification buildNotification(boolean silent) {
        // Notification builder
        String channelId = silent ? NotificationHandler.TCP_APP_NOTIFICATIONS_WITHOUT_SOUND_VIBRATION_CHANNEL : NotificationHandler.TCP_APP_VOIP_CALL_NOTIFICATIONS;
        // Title, text and ticker are empty strings, so the placeholder shows only the call icon
        // and the time of building.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setAutoCancel(true)
                .setContentTitle("")
                .setSmallIcon(R.drawable.ic_stat_notify_call)
                .setContentText("")
                .setTicker("")
                .setWhen(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * Shows the notification of the given call in the foreground.
     */
    public void updateCallNotification(CharSequence message, String callId) {
        // If the builder returns null, the current foreground notification stays as it is and
        // nothing is logged.
        Notification notification = NotificationHandler.getInstance(getApplicationContext()).buildVoipCallNotification(message, callId);
        if (notification != null) {
            startForeground(VOIP_FOREGROUND_SERVICE_ID, notification);
            Logger2.e(TAG, "updateVoipCallNotification in Foreground service");

        }
    }
}
