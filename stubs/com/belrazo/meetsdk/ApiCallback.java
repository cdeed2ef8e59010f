package com.belrazo.meetsdk;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: the result of a
 * meeting call: its value, or the session error.
 */
public interface ApiCallback<T> {
    void onCompleted(T result);

    void onFailed(SessionError error);
}
