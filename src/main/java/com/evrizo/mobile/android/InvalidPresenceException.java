package com.evrizo.mobile.android;

/**
 * Thrown when a presence document cannot be applied.
 */
public class InvalidPresenceException extends Exception {

    public InvalidPresenceException(String message) {
        super(message);
    }
}
