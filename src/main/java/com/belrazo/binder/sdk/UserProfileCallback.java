package com.belrazo.binder.sdk;

/** Host-app callback for showing a user's profile; kept by MXUICustomizer. */
public interface UserProfileCallback {
}
