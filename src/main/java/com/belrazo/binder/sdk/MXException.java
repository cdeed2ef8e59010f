package com.belrazo.binder.sdk;

/** Errors the SDK's customization calls throw at the host app. */
public class MXException extends Exception {

    public MXException(String message) {
        super(message);
    }

    /** Thrown by MXUICustomizer.setForceTablet when no OpenChatEventListener was set first. */
    public static class OpenChatEventListenerMissed extends MXException {
        public OpenChatEventListenerMissed() {
            super("OpenChatEventListener must be set before this call");
        }
    }
}
