package com.belrazo.sdk.common.model;

import com.belrazo.sdk.common.ApiCallback;

/**
 * Stand-in for the chat SDK, whose service can't be had here: a user of the chat service.
 */
public interface User {
    String getUniqueId();

    boolean isMyself();

    /** Reports the local path of the user's avatar picture. */
    void fetchAvatar(ApiCallback<String> callback);
}
