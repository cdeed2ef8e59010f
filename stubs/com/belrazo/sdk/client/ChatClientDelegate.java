package com.belrazo.sdk.client;

import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationManager;

/**
 * Stand-in for the chat SDK, whose service can't be had here: what a linked account offers.
 */
public interface ChatClientDelegate {
    ChatRepo createChatRepo();

    MeetRepo createMeetRepo();

    ChatController createChatController(Chat chat);

    NotificationManager getNotificationManager();
}
