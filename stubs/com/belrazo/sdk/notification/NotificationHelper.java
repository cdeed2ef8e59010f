package com.belrazo.sdk.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.sdk.common.impl.ChatService;

/**
 * Stand-in for the chat SDK, whose service can't be had here: reads the chat service's push payload
 * (copied into intent extras): "board_id" the chat, "board_name" its topic, "user_id" the recipient,
 * "type" the notification type (100 a chat message, 200 a meet), "message" the text to show.
 */
public final class NotificationHelper {
    public static final String KEY_BOARD_ID = "board_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_MESSAGE = "message";

    private NotificationHelper() {
    }

    public static boolean isBelrazoMessage(Intent intent) {
        return intent != null && intent.hasExtra(KEY_BOARD_ID);
    }

    /** A push of the chat service with a recipient and a type. */
    public static boolean isValidBelrazoMessage(Intent intent) {
        return isBelrazoMessage(intent) && !TextUtils.isEmpty(intent.getStringExtra(KEY_USER_ID)) && getValidNotificationType(intent) > 0;
    }

    /** The push's type, or 0 when it has none. */
    public static int getValidNotificationType(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        Object type = extras != null ? extras.get(KEY_TYPE) : null;
        try {
            return type != null ? Integer.parseInt(String.valueOf(type).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getNotificationMessageText(Context context, Intent intent) {
        return intent.getStringExtra(KEY_MESSAGE);
    }

    /** Brings the chat the push is about up to date for the linked user; false when it isn't theirs. */
    public static boolean preProcessMXNotification(Intent intent) {
        String chatId = intent.getStringExtra(KEY_BOARD_ID);
        return !TextUtils.isEmpty(chatId) && ChatService.get().touch(chatId);
    }
}
