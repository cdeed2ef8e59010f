package com.belrazo.meetsdk;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: a meeting
 * session's parts.
 */
public interface MxSession {
    enum ComponentType {Audio, Video}
}
