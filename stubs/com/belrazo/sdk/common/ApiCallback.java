package com.belrazo.sdk.common;

/**
 * Stand-in for the chat SDK, whose service can't be had here: the answer to a call, on the main thread.
 */
public interface ApiCallback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String errorMessage);
}
