package com.belrazo.binder.sdk;

/** Host-app callback for a message about to be sent; kept by MXUICustomizer. */
public interface OnSendMessageCallback {
}
