package com.belrazo.audio;

/**
 * Stand-in for the chat SDK's audio engine (native), which can't be had here: the error codes its
 * audio component reports.
 */
public enum AudioErrorCode {
    NETWORK_PROXY_PASSWD(1),
    NETWORK_PROXY_FAILED(2),
    INVALID_STATE(3),
    TIMEOUT_JOINSERVER(4),
    INTERNAL_SERVER(5),
    AUDIO_CREATE_WEBRTC(6),
    AUDIO_DEVICE_PLAYBACK(7),
    AUDIO_DEVICE_RECORDING(8);

    private final int value;

    AudioErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
