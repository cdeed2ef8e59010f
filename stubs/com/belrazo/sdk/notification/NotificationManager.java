package com.belrazo.sdk.notification;

import android.content.Intent;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;

/**
 * Stand-in for the chat SDK, whose service can't be had here: push registration and chat pushes.
 */
public interface NotificationManager {
    void fetchChatFromChatNotification(Intent intent, ApiCallback<Chat> callback);

    void setNotificationDeviceToken(String deviceToken);
}
