/*
 * Receives Firebase push messages and token refreshes. Each message's data is copied into an
 * Intent. Collaboration messages are checked against the enabled feature and the last signed-in
 * user, and may become a notification. Other messages are logged and, when auto sign-in is on and
 * the sender is the default sender, either cancel the incoming VoIP call through a REST DELETE
 * under a Wi-Fi-only policy off Wi-Fi, or take a short wake lock and continue on the main thread.
 * There the engine is started with the push token and a pending call is reported, or the push is
 * passed to the engine's push manager.
 */
package com.evrizo.mobile.android.firebase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belrazo.sdk.notification.NotificationHelper;
import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.EngineFactory;
import com.evrizo.engine.sdk.NetworkService;
import com.evrizo.engine.sdk.firebase.PushNotificationManager;
import com.evrizo.engine.sdk.telecom.impl.TelecomConnectionServiceImpl;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.BelrazoCredentialsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.voip.VoipAlarmBroadCastReceiver;
import com.evrizo.mobile.android.voip.VoipForegroundService;

import app.chat.settings.BelrazoHelper;
import app.engine.EngineManager;
import logging.Logger2;
import network.TextRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Push Message Receiver
 */
public class FirebaseMessageReceiver extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessageReceiver";
    /**
     * Read when the service is constructed, so EvrizoApplication must already have an instance.
     */
    private final SharedPreferences lastUserPrefs = EvrizoApplication.getInstance().
            getSharedPreferences("last_user", Context.MODE_PRIVATE);

    /**
     * Never returns null. A null message, an empty key, a missing entry or an empty value all give
     * "", so callers can concatenate and test with TextUtils.isEmpty without null checks.
     */
    private String getDataValue(RemoteMessage message, String dataKey) {
        String data = "";
        if (message != null && !TextUtils.isEmpty(dataKey)) {
            data = message.getData().get(dataKey);
            if (TextUtils.isEmpty(data)) {
                data = "";
            }
        }
        return data;
    }

    /**
     * Reports an incoming call carried in the push to the engine's call service. It does nothing
     * when the engine or call service is absent, when the message has no data, when callId is
     * empty, or when CallManager already holds a call with that id, so a repeated push for the
     * same call is reported only once.
     */
    private void reportPendingCall(RemoteMessage message) {
        final Engine engine = EvrizoApplication.getInstance().getAppCore().getEngine();
        if (engine == null
                || engine.getCallService() == null
                || message == null || message.getData().isEmpty()) {
            return;
        }
        final String callId = getDataValue(message, "callId");
        final String CTICallId = getDataValue(message, "X-Evrizo-CTI-Call-ID");
        final String remotePartyDisplayName = getDataValue(message, "remotePartyDisplayName");
        final String remotePartyDisplayNumber = getDataValue(message, "remotePartyDisplayNumber");
        final String remotePartyId = getDataValue(message, "remotePartyId");
        // TimeUnit turns 10 seconds into 10000 milliseconds, the timeout passed with the pending
        // call.
        final int pnsTimeoutMillis = ((int) TimeUnit.SECONDS.toMillis(10));
        if (TextUtils.isEmpty(callId) ||
                CallManager.getInstance().hasCallWithId(callId)
           ) {
            Logger2.debug(TAG, "not reporting pending call as it already exists : " + callId + ", " + CTICallId
                    + ", " + remotePartyDisplayName + ", " + remotePartyDisplayNumber + ", " + remotePartyId);
            return;
        }
        Logger2.debug(TAG, "reportPendingIncomingCallFromPushPayload(" + callId + ", " + CTICallId
                + ", " + remotePartyDisplayName + ", " + remotePartyDisplayNumber + ", " + remotePartyId
                + " , " + pnsTimeoutMillis + " )");
        engine.getCallService().reportPendingIncomingCallFromPushPayload(callId, CTICallId, remotePartyDisplayName,
                remotePartyDisplayNumber, remotePartyId, pnsTimeoutMillis);
    }

    /**
     * Posts a notification that opens MainFragmentActivity. The title is the app label unless the
     * payload carries board_name. Every payload extra is copied into the launch intent.
     */
    private void showNotification(String text, Intent intent) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);

        Intent notifyIntent = new Intent(this, MainFragmentActivity.class);
        String title = getString(getApplicationInfo().labelRes);
        if (intent != null) {
            notifyIntent.putExtras(intent);
            if (intent.hasExtra("board_name")) {
                title = intent.getStringExtra("board_name");
            }
        }
        // Put after putExtras, so ntype 12 overrides any ntype value that came in the payload.
        notifyIntent.putExtra("ntype", 12);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification replaces the extras of the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                NotificationHandler.TCP_APP_NOTIFICATIONS_WITH_SOUND_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(text)
                ).setContentText(text)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        // soundUri is used only below API 26. From API 26 on, the channel governs
        // sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(NotificationHandler.soundUri);
        }
        builder.setContentIntent(pendingIntent);
        // Both the global Notification setting and the NotificationIM setting must be on, each
        // defaulting to true. Otherwise the notification is built but never posted.
        if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.Notification, true)
                && AppSettings.getInstance().getBoolean(AppSettings.SettingKey.NotificationIM, true)) {
            // The fixed id makes each new message replace the earlier notification. With
            // setOnlyAlertOnce, a replacement does not sound again while the earlier one is still
            // showing.
            nm.notify(123880, builder.build());
        }
    }

    /**
     * The token reaches the engine only if an engine instance already exists. Otherwise this call
     * drops it.
     */
    private void registerPushToken(String token) {
        if (EngineFactory.hasInstance(getApplicationContext())) {
            EngineFactory.getInstance(getApplicationContext()).setPushToken(token);
        }
    }

    /**
     * Never blocked on Wi-Fi. Otherwise blocked only when the policy is WifiOnly. The default
     * policy is WifiAndMobile.
     */
    private boolean isWifiOnlyBlocked() {
        // Example: on mobile data with the stored policy equal to WifiOnly this returns true. With
        // no stored policy, the WifiAndMobile default makes it return false.
        return DateFormatter.isWifiConnected(this.getApplication())
                ? false
                : AppSettings.getInstance().getInt(AppSettings.SettingKey.NetworkPolicy,
                NetworkService.NetworkPolicy.WifiAndMobile.getValue()) ==
                NetworkService.NetworkPolicy.WifiOnly.getValue();
    }

    /**
     * Handle the evrizo pushNotification here.
     */
    private void handlePushMessage(final RemoteMessage message) {
        // The branch depends on whether the telecom connection service is enabled. When it is not,
        // the app core starts with the push token, and its completion callback resumes the engine
        // and reports the pending call. When it is enabled, the message is handed to the engine's
        // push handler only if shouldHandlePush accepts it. Otherwise the message is dropped.
        if (!TelecomConnectionServiceImpl.isEnabled(getApplicationContext())) {
            EvrizoApplication.getInstance().getAppCore().startWithPushToken(new EngineManager.LoginCallback() {
                @Override
                public void onComplete() {
                    Logger2.debug(TAG, "forceResume");
                    EvrizoApplication.getInstance().getAppCore().getEngine().forceResume();
                    // The foreground decision comes from whether VoipForegroundService is running.
                    // The AppForeground setting below is only logged and does not affect the
                    // branch.
                    final boolean isAppForeground =
                            DateFormatter.isServiceRunning(getApplicationContext(), VoipForegroundService.class);
                    Logger2.debug(TAG, "isAppForeground : "
                            + AppSettings.getInstance().getBoolean(AppSettings.SettingKey.AppForeground, false)
                            + " , " + isAppForeground);
                    // While VoipForegroundService runs, no pending call is reported from here.
                    if (!isAppForeground) {
                        reportPendingCall(message);
                    }
                    Logger2.debug(TAG, "deviceInfo -> " + DateFormatter.getDeviceInfo());
                }
            });
        } else if (PushNotificationManager.shouldHandlePush(message)) {
            // delegate evrizo push notification to engine push manager
            EvrizoApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    PushNotificationManager.getHandler().handlePush(getApplication(), message);
                }
            });
        }
    }

    /**
     * Wakes the device through VoipAlarmBroadcastReceiver about 100 ms from now.
     * setAndAllowWhileIdle with RTC_WAKEUP lets the alarm fire in doze. Request code 100 with
     * FLAG_UPDATE_CURRENT means a second call reuses the same PendingIntent, so it replaces the
     * pending alarm instead of adding another.
     */
    private void scheduleWakeAlarm() {
        Logger2.debug(TAG, "triggering AlarmService");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, VoipAlarmBroadCastReceiver.class);
        // Records when the alarm was scheduled, read as the triggerTime extra by the receiver.
        i.putExtra("triggerTime", System.currentTimeMillis());
        PendingIntent pi = PendingIntent.getBroadcast(this, 100, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerAtMillis = System.currentTimeMillis() + TimeUnit.MILLISECONDS.toMillis(100);
        if (alarmManager != null) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        }
    }

    /**
     * Keeps the CPU awake while the push is handled. The partial wake lock is given a 10-second
     * timeout (10000 ms), so it releases itself and needs no explicit release. The alarm fallback
     * runs only when the lock is not held and the device is in doze. If PowerManager is
     * unavailable, nothing happens.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            boolean isDozeMode = powerManager.isDeviceIdleMode();
            Logger2.info(TAG, "DozeMode: " + isDozeMode + ", now Acquiring WakeLock");
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    " evrizo:incomingCallWakeLock");
            boolean isWakeLockAcquired = false;
            if (wl != null) {
                wl.acquire(TimeUnit.SECONDS.toMillis(10));
                isWakeLockAcquired = wl.isHeld();
                Logger2.info(TAG, "WakeLock acquired : " + isWakeLockAcquired);
            }
            if (!isWakeLockAcquired && isDozeMode) {
                scheduleWakeAlarm();
            }
        }
    }

    /**
     * A collaboration push counts only if collaboration is enabled, the helper accepts the
     * message, and its user_id extra equals the stored last userId. TextUtils.equals treats two
     * nulls as equal, so a payload without user_id matches when no userId is stored.
     */
    private boolean isValidBelrazoUser(Intent intent) {
        if (!BelrazoCredentialsManager.isCollaborationEnabled()) {
            return false;
        }
        if (!NotificationHelper.isValidBelrazoMessage(intent)) {
            return false;
        }
        if (lastUserPrefs != null) {
            final String receivedUserId = intent.getStringExtra("user_id");
            final String lastActiveUserId = lastUserPrefs.getString("userId", null);
            Logger2.debug(TAG, "user_id : " + receivedUserId + " , last_user_id  : " + lastActiveUserId);
            return TextUtils.equals(receivedUserId, lastActiveUserId);
        }
        return true;
    }

    /**
     * Writes every data entry as "key : value , " followed by "Sent time : " and the send time in
     * the local time zone, using the pattern yyyy-MM-dd'T'HH:mm:ss.SSSZ. Example: data {callId:
     * a1} gives "callId : a1 , Sent time : " plus the formatted time. The text goes to Logger2 and
     * also to the engine logger when one exists.
     */
    private void logPushMessage(final RemoteMessage message) {
        if (message != null) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                builder.append(key)
                        .append(" : ")
                        .append(value)
                        .append(" , ");
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            final String date = dateFormat.format(new Date(message.getSentTime()));
            String logText = builder.append("Sent time : ").append(date).toString();
            EngineManager engineManager = EvrizoApplication.getInstance().getAppCore();
            Logger2.debug(TAG, logText);
            if (engineManager != null && engineManager.getEngineLogger() != null) {
                engineManager.getEngineLogger().logInfoAt(logText, "PushMessage", System.currentTimeMillis());
            }
        }
    }

    /**
     * The data map is copied into Intent extras first, because the collaboration helpers read from
     * an Intent. Channels are created before any notification can be posted. Messages from a
     * sender other than the default one, or received while auto sign-in is off, are logged but
     * otherwise ignored.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        EvrizoApplication.getInstance().getAppCore().resumeLogging();
        Logger2.debug(TAG, "Push Message Received : " + message.toString());
        final Intent intent = new Intent();
        for (String key : message.getData().keySet()) {
            String value = message.getData().get(key);
            intent.putExtra(key, value);
        }
        /// 1. MX or Evrizo
        NotificationHandler.getInstance(getApplicationContext()).createNotificationChannels();
        if (NotificationHelper.isBelrazoMessage(intent)) {
            /// 1.1 Collaboration push
            final String notificationMessage = NotificationHelper.getNotificationMessageText(this, intent);
            // The pre-processing result is only logged and does not decide whether a notification
            // is shown.
            final boolean handled = NotificationHelper.preProcessMXNotification(intent);
            final boolean isValidBelrazoNotification = isValidBelrazoUser(intent);
            Logger2.debug(TAG, "handled : " + handled + " , isValidBelrazoNotification : " + isValidBelrazoNotification);
            if (isValidBelrazoNotification && !TextUtils.isEmpty(notificationMessage)) {
                final int nType = NotificationHelper.getValidNotificationType(intent);
                Logger2.info(TAG, "Here comes a notification: type=" + nType);
                // Only notification types 100 and 200 produce a notification. Every other type is
                // accepted but shows nothing.
                switch (nType) {
                    case 100:
                    case 200:
                        showNotification(notificationMessage, intent);
                        break;
                }
            } else {
                Logger2.warning(TAG, "Ignore invalid remote notification.");
            }
        } else { /// 1.2 Evrizo push
            /// 2. Only AutoSignin
            logPushMessage(message);
            if (EvrizoApplication.getInstance().getAppCore().getEngine().isAutoSignIn()) {
                /// 3. Only VOIP push
                if (TextUtils.equals(message.getFrom(), getString(R.string.gcm_defaultSenderId))) {
                    Logger2.info(TAG, "Got push: "+ message.getSentTime() + ":" + System.currentTimeMillis());
                    // Off Wi-Fi under a Wi-Fi-only policy the call is not taken. Instead a DELETE
                    // for the callId from the payload is queued on the app's request queue,
                    // uncached, and its outcome is only logged.
                    if (isWifiOnlyBlocked()) {
                        Logger2.info(TAG, "shouldCancelIncomingVoIPCall");

                        // Cancel the incoming VoIP call via gateway REST API
                        final String target = message.getData().get("callId");

                        Request<String> request = new TextRequest(Request.Method.DELETE,
                                ContactsUris.getMvoipSipInstancesUrl(target).toString(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Logger2.info(TAG, "Cancelled VoIP call");
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger2.warning(TAG, "Failed to cancel VoIP call");
                            }
                        });
                        request.setShouldCache(false);
                        ((EvrizoApplication) getApplication())
                                .getRequestQueueHolder()
                                .add(request);

                    } else {
                        // 4. acquire wake lock, schedule an alarm if it fails in doze mode
                        acquireWakeLock();

                        // Handle push message within corresponding thread
                        EvrizoApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handlePushMessage(message);
                            }
                        });
                    }

                }
            }
        }

    }

    /**
     * The new token always goes to the engine first, if an engine exists. When a separate chat
     * push sender id is configured, the chat helper registers for push on its own. Otherwise it
     * reuses this same token as its device token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        registerPushToken(token);
        Logger2.verbose(TAG, "voip token updated");
        if (!TextUtils.isEmpty(AppSettings.getInstance().getString(AppSettings.SettingKey.BelrazoPushSenderId, ""))) {
            BelrazoHelper.getInstance(EvrizoApplication.getInstance()).registerPush();
        } else {
            BelrazoHelper.getInstance(EvrizoApplication.getInstance()).setDeviceToken(token);
            Logger2.info(TAG, "chat token same as voip token");
        }
    }

}
