package com.belrazo.meetsdk;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: a video stream
 * of a meeting and its frame size.
 */
public interface VideoTrack {

    class VideoDimension {
        public int width;
        public int height;

        public VideoDimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
