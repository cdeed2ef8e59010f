package com.evrizo.mobile.android;

/**
 * The outcome of a call recording action (pause, resume, save, discard, start, stop).
 */
public interface RecordingCallback {

    void onSuccess();

    void onFailure();
}
