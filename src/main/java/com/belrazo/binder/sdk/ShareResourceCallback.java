package com.belrazo.binder.sdk;

/** Host-app callback for sharing a resource out of the SDK; kept by MXUICustomizer. */
public interface ShareResourceCallback {
}
