package com.belrazo.meetsdk.error;

import com.belrazo.meetsdk.SessionError;
import com.belrazo.mxvideo.AVProvider;

/**
 * Stand-in for the chat SDK's meeting library (native media), which can't be had here: a session error
 * with its code.
 */
public class SessionErrorImp implements SessionError {
    private final int errorCode;

    private SessionErrorImp(int errorCode) {
        this.errorCode = errorCode;
    }

    public static SessionError getError(int errorCode) {
        return new SessionErrorImp(errorCode);
    }

    /**
     * The session error of a failure of the audio/video provider.
     */
    public static SessionError fromAVErrorCode(AVProvider.AVErrorCode errorCode) {
        return new SessionErrorImp(errorCode.getValue());
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "SessionError{" + errorCode + "}";
    }
}
