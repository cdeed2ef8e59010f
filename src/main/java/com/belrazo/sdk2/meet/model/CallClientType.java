/*
 * Maps an integer client type to an enum constant: 10 gives UC, 20 gives PHONE, and any other
 * value gives INVALID.
 */
package com.belrazo.sdk2.meet.model;

public enum CallClientType {
    INVALID(0),
    UC(10),
    PHONE(20);

    public static CallClientType fromClientType(int clientType) {
        switch (clientType) {
            case 10:
                return UC;
            case 20:
                return PHONE;
            default:
                return INVALID;
        }
    }

    private CallClientType(int code) {
    }
}
