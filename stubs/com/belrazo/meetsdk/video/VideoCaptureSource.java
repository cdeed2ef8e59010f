package com.belrazo.meetsdk.video;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: which camera
 * captures, by the code the provider takes.
 */
public enum VideoCaptureSource {
    Front(0),
    Back(1);

    private final int value;

    VideoCaptureSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
