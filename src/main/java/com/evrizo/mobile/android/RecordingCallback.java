package com.evrizo.mobile.android;

/**
 * The outcome of a call recording action (pause, resume, save, discard, start, stop): a
 * ResultCallback, so the recording rows can hand it to repositories that take one.
 */
public interface RecordingCallback extends ResultCallback {
}
