package com.evrizo.engine.sdk.firebase;

import android.content.Context;
import android.text.TextUtils;

import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.EngineFactory;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles the engine's call pushes: a push with a call id announces an incoming call.
 */
public class PushNotificationManager {
    private static final int PENDING_CALL_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);
    private static final PushNotificationManager HANDLER = new PushNotificationManager();

    public static PushNotificationManager getHandler() {
        return HANDLER;
    }

    public static boolean shouldHandlePush(RemoteMessage message) {
        return message != null && !TextUtils.isEmpty(message.getData().get("callId"));
    }

    /**
     * Signs the engine in if needed and reports the pending call from the push payload.
     */
    public void handlePush(Context context, RemoteMessage message) {
        Engine engine = EngineFactory.getInstance(context);
        engine.autoSignIn();
        engine.forceResume();
        Map<String, String> data = message.getData();
        engine.getCallService().reportPendingIncomingCallFromPushPayload(data.get("callId"), data.get("X-Evrizo-CTI-Call-ID"),
                data.get("remotePartyDisplayName"), data.get("remotePartyDisplayNumber"), data.get("remotePartyId"),
                PENDING_CALL_TIMEOUT_MILLIS);
    }
}
