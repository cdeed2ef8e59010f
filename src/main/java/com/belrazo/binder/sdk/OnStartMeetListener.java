package com.belrazo.binder.sdk;

/** Host-app listener for a meet starting; kept by MXUICustomizer. */
public interface OnStartMeetListener {
}
