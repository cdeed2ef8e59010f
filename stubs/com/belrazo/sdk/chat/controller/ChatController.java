package com.belrazo.sdk.chat.controller;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the chat SDK, whose service can't be had here: one chat's conversation screen.
 */
public interface ChatController {
    void setChatConfig(ChatConfig config);

    Fragment createChatFragment();

    void cleanup();
}
