package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ChatService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat SDK, whose service can't be had here: a chat's members and settings, changed in
 * ChatService on behalf of the linked user. After cleanup it is detached and every call fails.
 */
public class ChatDetail {
    private String chatId;

    ChatDetail(String chatId) {
        this.chatId = chatId;
    }

    private String chatId() {
        if (chatId == null) {
            throw new ChatService.Failure(ChatService.ERROR_NOT_FOUND, "chat detail cleaned up");
        }
        return chatId;
    }

    public void inviteMembers(final String orgId, final List<String> uniqueIds, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().inviteMembers(ChatService.get().me(), chatId(), orgId, uniqueIds);
            return null;
        });
    }

    public void getMembers(ApiCallback<List<ChatMember>> callback) {
        ChatService.call(callback, () -> {
            List<ChatMember> members = new ArrayList<>();
            synchronized (ChatService.get()) {
                for (ChatService.MemberData member : ChatService.get().memberChat(ChatService.get().me(), chatId()).members.values()) {
                    members.add(new ChatMember(member));
                }
            }
            return members;
        });
    }

    public void removeMember(final String uniqueId, String orgId, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().removeMember(ChatService.get().me(), chatId(), uniqueId);
            return null;
        });
    }

    public void updateUserAccessType(final ChatMember member, final Chat.MemberAccessType type, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().updateAccessType(ChatService.get().me(), chatId(), member.getUniqueId(), type);
            return null;
        });
    }

    public void updateChatTopic(final String topic, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().updateTopic(ChatService.get().me(), chatId(), topic);
            return null;
        });
    }

    public void updateChatDescription(final String description, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().updateDescription(ChatService.get().me(), chatId(), description);
            return null;
        });
    }

    public void updateChatCover(final String path, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().updateCover(ChatService.get().me(), chatId(), path);
            return null;
        });
    }

    public void getChatDescription(ApiCallback<String> callback) {
        ChatService.call(callback, () -> ChatService.get().description(ChatService.get().me(), chatId()));
    }

    public void duplicateChat(final String topic, ApiCallback<Chat> callback) {
        ChatService.call(callback, () -> ChatService.get().duplicateChat(ChatService.get().me(), chatId(), topic));
    }

    public void cleanup() {
        chatId = null;
    }
}
