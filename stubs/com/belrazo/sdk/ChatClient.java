package com.belrazo.sdk;

import android.app.Application;

import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ChatService;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

/**
 * Stand-in for the chat SDK, whose service can't be had here: the entry point. It sets up the service's
 * domain and links or unlinks the account in ChatService.
 */
public final class ChatClient {
    private ChatClient() {
    }

    public static void initialize(Application app) {
        // The SDK's UI side keeps the application context for its strings and resources.
        com.belrazo.binder.ui.app.ApplicationDelegate.initialize(app);
        ChatService.get().initialize(app);
        com.belrazo.binder.ui.app.ApplicationDelegate.initialize(app);
    }

    public static void setupDomain(String baseDomain, String httpsDomain, String wssDomain, String certificate) {
        ChatService.get().setupDomain(httpsDomain, wssDomain);
    }

    public static void linkWithUniqueId(final String uniqueId, final String clientId, final String clientSecret, final String orgId,
                                        ApiCallback<ChatClientDelegate> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().link(uniqueId, clientId, clientSecret, orgId);
            return ChatClientDelegateImpl.getInstance();
        });
    }

    public static boolean isLinked() {
        return ChatService.get().isLinked();
    }

    public static void unlink(ApiCallback<Void> callback) {
        ChatService.call(callback, () -> {
            ChatService.get().unlink();
            return null;
        });
    }

    /** The linked user, or null. */
    public static User getMyProfile() {
        String me = ChatService.get().linkedUserId;
        return me != null ? new UserImpl(me) : null;
    }

    /** Null while no account is linked. */
    public static ChatClientDelegate getClientDelegate() {
        return isLinked() ? ChatClientDelegateImpl.getInstance() : null;
    }
}
