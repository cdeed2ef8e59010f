package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ChatService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat SDK, whose service can't be had here: the linked user's chats in ChatService,
 * and the calls that create, accept, delete or leave them.
 */
public class ChatRepo implements BaseRepo<Chat> {
    private OnRepoChangedListener<Chat> listener;

    @Override
    public List<Chat> getList() {
        String me = ChatService.get().linkedUserId;
        return me != null ? ChatService.get().chatsOf(me) : new ArrayList<>();
    }

    @Override
    public void setOnChangedListener(OnRepoChangedListener<Chat> listener) {
        if (this.listener != null) {
            ChatService.get().removeChatListener(this.listener);
        }
        this.listener = listener;
        if (listener != null) {
            ChatService.get().addChatListener(listener);
        }
    }

    public Chat getChatById(String chatId) {
        String me = ChatService.get().linkedUserId;
        return me != null ? ChatService.get().findChat(me, chatId) : null;
    }

    public void startIndividualChat(final String uniqueId, final String orgId, ApiCallback<Chat> callback) {
        ChatService.call(callback, () -> ChatService.get().startIndividualChat(ChatService.get().me(), uniqueId, orgId));
    }

    public void createGroupChat(final String topic, ApiCallback<Chat> callback) {
        ChatService.call(callback, () -> ChatService.get().createGroupChat(ChatService.get().me(), topic));
    }

    public void acceptChat(final Chat chat, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().acceptChat(ChatService.get().me(), chat.getId());
            return null;
        });
    }

    public void deleteOrLeaveChat(final Chat chat, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().deleteOrLeaveChat(ChatService.get().me(), chat.getId());
            return null;
        });
    }
}
