package com.belrazo.binder.sdk;

/** Host-app callback for the meet tab being selected; kept by MXUICustomizer. */
public interface MeetTabSelectedCallback {
}
