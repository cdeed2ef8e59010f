package com.belrazo.sdk.common.impl;

import android.content.Intent;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.notification.NotificationHelper;
import com.belrazo.sdk.notification.NotificationManager;

/**
 * Stand-in for the chat SDK, whose service can't be had here: keeps the linked user's device token in
 * ChatService and finds the chat a push is about among the linked user's chats.
 */
public class NotificationManagerImpl implements NotificationManager {
    @Override
    public void fetchChatFromChatNotification(final Intent intent, ApiCallback<Chat> callback) {
        ChatService.call(callback, () -> {
            Chat chat = ChatService.get().findChat(ChatService.get().me(), intent.getStringExtra(NotificationHelper.KEY_BOARD_ID));
            if (chat == null) {
                throw new ChatService.Failure(ChatService.ERROR_NOT_FOUND, "chat not found");
            }
            return chat;
        });
    }

    @Override
    public void setNotificationDeviceToken(String deviceToken) {
        ChatService.get().setDeviceToken(deviceToken);
    }
}
