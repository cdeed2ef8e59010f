package com.belrazo.binder.sdk;

/** Host-app callback for a long click on a user's avatar; kept by MXUICustomizer. */
public interface UserAvatarLongClickCallback {
}
