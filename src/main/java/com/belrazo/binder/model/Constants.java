package com.belrazo.binder.model;

/**
 * Codes shared by the binder model.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * A roster's place in a meet's waiting room.
     */
    public enum WaitingStatus {
        NONE(0),
        WAITING(10),
        ADMITTED(20);

        private final int value;

        WaitingStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes give NONE.
         */
        public static WaitingStatus valueOf(int value) {
            for (WaitingStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NONE;
        }
    }
}
