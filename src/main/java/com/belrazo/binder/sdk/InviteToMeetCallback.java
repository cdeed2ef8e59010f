package com.belrazo.binder.sdk;

/** Host-app callback for inviting (or re-inviting) people to a meet; kept by MXUICustomizer. */
public interface InviteToMeetCallback {
}
