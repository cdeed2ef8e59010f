package com.belrazo.meetsdk;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: a
 * participant of a meeting session, as the roster entries of the binder model present it.
 */
public interface Participant {

    enum VoipStatus {None, Mute, Unmute}

    enum VideoStatus {NotIn, InCameraOff, InCameraOn}

    enum CallInStatus {None, Mute, Unmute}

    String getParticipantId();

    String getIdentifyId();

    String getName();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getOrgId();

    int getTag();

    boolean isMyself();

    boolean isOnline();

    boolean isPureCallinUser();

    VoipStatus getVoipStatus();

    VideoStatus getVideoStatus();

    CallInStatus getCallInStatus();
}
