package com.belrazo.binder.ui.vo;

/** Where a voice message's audio is: idle, being downloaded, or playing. */
public enum AudioFeedState {
    NORMAL, DOWNLOAD, PLAYING
}
