package com.belrazo.binder.sdk;

/** Host-app callback that supplies a meet recording's URL; kept by MXUICustomizer. */
public interface OnRequestMeetRecordingUrlCallback {
}
