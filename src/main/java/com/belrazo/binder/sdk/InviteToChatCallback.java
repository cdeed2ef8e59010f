package com.belrazo.binder.sdk;

/** Host-app callback for inviting people to a chat; kept by MXUICustomizer. */
public interface InviteToChatCallback {
}
