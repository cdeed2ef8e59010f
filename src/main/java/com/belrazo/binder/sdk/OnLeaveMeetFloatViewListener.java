package com.belrazo.binder.sdk;

/** Host-app listener for the meet leaving its floating view; kept by MXUICustomizer. */
public interface OnLeaveMeetFloatViewListener {
}
