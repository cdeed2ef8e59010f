package com.belrazo.sdk.meet.model;

import com.belrazo.sdk.common.impl.ChatService;

/**
 * Stand-in for the chat SDK, whose service can't be had here: a meet kept in ChatService.
 */
public class Meet {
    private final ChatService.MeetData data;

    public Meet(ChatService.MeetData data) {
        this.data = data;
    }

    public String getID() {
        return data.id;
    }
}
