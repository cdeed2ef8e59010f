package com.belrazo.binder.sdk;

/** Host-app callback for a received message; kept by MXUICustomizer. */
public interface OnMessageReceivedCallback {
}
