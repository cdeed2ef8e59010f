package com.belrazo.binder.sdk;

/** Host-app callback for a user action beyond the plan's limit; kept by MXUICustomizer. */
public interface UserActionExceededCallback {
}
