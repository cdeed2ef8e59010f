/*
 * Maps a component failure, given as a category value and an error code, onto a SessionError from
 * SessionErrorImp's table. Category 10 is checked against two fixed codes, and every other
 * category is checked against AudioErrorCode values.
 */
package com.belrazo.meetsdk.util;

import com.belrazo.audio.AudioErrorCode;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;

public final class ErrorConverter {
    public static SessionError convert(MxSession.ComponentType type, int type1, int errorCode) {
        // This default is returned when no branch matches. For example, type1 10 with errorCode 5
        // gives getError(1).
        SessionError error = SessionErrorImp.getError(1);
        if (type1 == 10) {
            if (errorCode == 31) {
                // Code 31 in category 10 picks a different session error for the Audio component
                // than for any other component.
                if (type == MxSession.ComponentType.Audio)
                    error = SessionErrorImp.getError(1027);
                else
                    error = SessionErrorImp.getError(1283);
            } else if (errorCode == 32) {
                error = SessionErrorImp.getError(1028);
            }
        } else {
            // The two proxy codes give the same session error, and so do the two device codes
            // below.
            if (errorCode == AudioErrorCode.NETWORK_PROXY_PASSWD.getValue()
                    || errorCode == AudioErrorCode.NETWORK_PROXY_FAILED.getValue()) {
                error = SessionErrorImp.getError(3);
            } else if (errorCode == AudioErrorCode.INVALID_STATE.getValue()) {
                error = SessionErrorImp.getError(1030);
            } else if (errorCode == AudioErrorCode.TIMEOUT_JOINSERVER.getValue()) {
                error = SessionErrorImp.getError(1031);
            } else if (errorCode == AudioErrorCode.INTERNAL_SERVER.getValue()) {
                error = SessionErrorImp.getError(1033);
            } else if (errorCode == AudioErrorCode.AUDIO_CREATE_WEBRTC.getValue()) {
                error = SessionErrorImp.getError(1034);
            } else if (errorCode == AudioErrorCode.AUDIO_DEVICE_PLAYBACK.getValue()
                    || errorCode == AudioErrorCode.AUDIO_DEVICE_RECORDING.getValue()) {
                error = SessionErrorImp.getError(1032);
            }
        }
        return error;
    }

    /**
     * The constructor is private, so the class cannot be instantiated and is used only through its
     * static convert method.
     */
    private ErrorConverter() {

    }
}
