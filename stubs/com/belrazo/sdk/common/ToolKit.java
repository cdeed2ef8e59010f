package com.belrazo.sdk.common;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.ChatService;

/**
 * Stand-in for the chat SDK, whose service can't be had here: uploads a file into a chat's feed in
 * ChatService (its content is kept, so the local file may be removed afterwards).
 */
public final class ToolKit {
    private ToolKit() {
    }

    public static void saveFileToChat(final Chat chat, final String fileName, final String path, ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().saveFile(ChatService.get().me(), chat.getId(), fileName, path);
            return null;
        });
    }
}
