package com.belrazo.mxvideo;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: the audio/video
 * provider. It keeps whether the user's own video runs.
 */
public class AVProvider {
    private boolean myVideoStarted;

    public enum AVErrorCode {
        VIDEO_NOT_STARTED(1284);

        private final int value;

        AVErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(AVErrorCode errorCode);
    }

    public void startMyVideo(int captureSource, ApiCallback callback) {
        myVideoStarted = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void stopMyVideo(ApiCallback callback) {
        if (!myVideoStarted) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.VIDEO_NOT_STARTED);
            }
            return;
        }
        myVideoStarted = false;
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
