package com.belrazo.binder.sdk;

/** Host-app callback for header bar height changes; kept by MXUICustomizer. */
public interface OnHeaderBarHeightChangedCallback {
}
