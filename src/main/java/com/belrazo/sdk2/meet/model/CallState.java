/*
 * Converts integer call status codes into enum constants that each keep their code, and groups the
 * codes 200 through 240 as terminal states.
 */
package com.belrazo.sdk2.meet.model;

public enum CallState {
    INVALID(0),

    INITIALIZED(100),
    RINGING(110),
    CONNECTING(120),
    CONNECTED(130),

    CANCELED(200),
    NO_ANSWER(210),
    DECLINED(220),
    ENDED(230),
    FAILED(240);

    /**
     * Any code outside the nine listed, including 0 and negative values, yields INVALID, so an
     * unknown status never throws.
     */
    public static CallState fromCode(int code) {
        switch (code) {
            case 100:
                return INITIALIZED;
            case 110:
                return RINGING;
            case 120:
                return CONNECTING;
            case 130:
                return CONNECTED;
            case 200:
                return CANCELED;
            case 210:
                return NO_ANSWER;
            case 220:
                return DECLINED;
            case 230:
                return ENDED;
            case 240:
                return FAILED;
            default:
                return INVALID;
        }
    }

    private int code;

    private CallState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * True only for CANCELED, NO_ANSWER, DECLINED, ENDED and FAILED; INVALID, with code 0, counts
     * as not terminal.
     */
    public boolean isTerminal() {
        return this.code == 200 || this.code == 210 || this.code == 220 || this.code == 230 || this.code == 240;
    }
}
