package com.belrazo.sdk.client.impl;

import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.impl.ChatService;
import com.belrazo.sdk.common.impl.NotificationManagerImpl;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationManager;

/**
 * Stand-in for the chat SDK, whose service can't be had here: the one delegate of the linked account.
 */
public class ChatClientDelegateImpl implements ChatClientDelegate {
    private static final ChatClientDelegateImpl INSTANCE = new ChatClientDelegateImpl();
    private final NotificationManager notificationManager = new NotificationManagerImpl();

    public static ChatClientDelegateImpl getInstance() {
        return INSTANCE;
    }

    public String getHttpsDomain() {
        return ChatService.get().httpsDomain;
    }

    @Override
    public ChatRepo createChatRepo() {
        return new ChatRepo();
    }

    @Override
    public MeetRepo createMeetRepo() {
        return new MeetRepo();
    }

    @Override
    public ChatController createChatController(Chat chat) {
        return new ChatControllerImpl(chat);
    }

    @Override
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
