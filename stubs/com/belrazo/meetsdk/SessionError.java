package com.belrazo.meetsdk;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: an error of a
 * meeting session, by its code.
 */
public interface SessionError {
    int getErrorCode();
}
