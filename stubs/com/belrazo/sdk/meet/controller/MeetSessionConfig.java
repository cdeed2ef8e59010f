/*
 * Holds eight public feature flags for a meet session; each starts false and is changed by its
 * setter or by writing the field.
 */
package com.belrazo.sdk.meet.controller;

/**
 * Stand-in for the chat SDK, whose service can't be had here: which features a meet session offers.
 */
public class MeetSessionConfig {
    public boolean telephonyEnabled;
    public boolean voIPEnabled;
    public boolean videoEnabled;
    public boolean autoJoinVoIPEnabled;
    public boolean inviteParticipantEnabled;
    public boolean meetLinkEnabled;
    public boolean annotationEnabled;
    public boolean meetIDEnabled;

    public void setTelephonyEnabled(boolean enabled) {
        telephonyEnabled = enabled;
    }

    public void setVoIPEnabled(boolean enabled) {
        voIPEnabled = enabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void setAutoJoinVoIPEnabled(boolean enabled) {
        autoJoinVoIPEnabled = enabled;
    }

    public void setInviteParticipantEnabled(boolean enabled) {
        inviteParticipantEnabled = enabled;
    }

    public void setMeetLinkEnabled(boolean enabled) {
        meetLinkEnabled = enabled;
    }

    public void setAnnotationEnabled(boolean enabled) {
        annotationEnabled = enabled;
    }

    public void setMeetIDEnabled(boolean enabled) {
        meetIDEnabled = enabled;
    }
}
