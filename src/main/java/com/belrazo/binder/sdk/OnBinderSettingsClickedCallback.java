package com.belrazo.binder.sdk;

/** Host-app callback for the binder settings button; kept by MXUICustomizer. */
public interface OnBinderSettingsClickedCallback {
}
