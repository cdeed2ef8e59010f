package com.belrazo.binder.sdk;

/** Host-app listener for the meet going into its floating view; kept by MXUICustomizer. */
public interface OnEnterMeetFloatViewListener {
}
