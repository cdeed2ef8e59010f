package com.belrazo.meetsdk;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: a chat
 * message sent during a meeting session.
 */
public interface ChatMessage {

    long getCreatedTime();

    String getMessage();

    Participant getSender();
}
