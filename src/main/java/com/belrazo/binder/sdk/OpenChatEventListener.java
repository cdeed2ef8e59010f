package com.belrazo.binder.sdk;

/** Host-app listener for opening a chat; must be set before MXUICustomizer.setForceTablet. */
public interface OpenChatEventListener {
}
