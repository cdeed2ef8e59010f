package com.belrazo.meetsdk;

import com.belrazo.meetsdk.video.VideoCaptureSource;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: the local
 * camera of a meeting.
 */
public interface CameraCapture {
    VideoCaptureSource getCaptureSource();

    VideoTrack getLocalVideoTrack();

    void switchOffCamera(ApiCallback<Void> callback);

    void switchOnCamera(VideoCaptureSource captureSource, ApiCallback<Void> callback);
}
