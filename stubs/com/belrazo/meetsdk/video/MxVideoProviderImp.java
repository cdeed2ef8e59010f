package com.belrazo.meetsdk.video;

import com.belrazo.mxvideo.AVProvider;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: the video part of
 * a session, valid while it has its audio/video provider.
 */
public class MxVideoProviderImp {
    private final AVProvider avProvider;

    public MxVideoProviderImp(AVProvider avProvider) {
        this.avProvider = avProvider;
    }

    public boolean isComponentValid() {
        return avProvider != null;
    }

    public AVProvider getAvProvider() {
        return avProvider;
    }
}
