package com.belrazo.binder.sdk;

/** Host-app listener for a meet ending; kept by MXUICustomizer. */
public interface OnEndMeetListener {
}
