package com.belrazo.binder.sdk;

/** Host-app listener for a message having been sent; kept by MXUICustomizer. */
public interface OnMessageSendListener {
}
