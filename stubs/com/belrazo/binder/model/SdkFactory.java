package com.belrazo.binder.model;

import com.belrazo.isdk.MxBinderSdk;

/**
 * Stand-in for the chat SDK's factory of its native binder core, which can't be had here: hands out
 * the one in-memory MxBinderSdk.
 */
public final class SdkFactory {
    private static final MxBinderSdk binderSdk = new MxBinderSdk();

    private SdkFactory() {
    }

    public static MxBinderSdk getBinderSdk() {
        return binderSdk;
    }
}
