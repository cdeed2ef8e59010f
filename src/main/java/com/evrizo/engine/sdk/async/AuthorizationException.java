package com.evrizo.engine.sdk.async;

/**
 * An engine request failed with result code 403.
 */
public class AuthorizationException extends Exception {
    public AuthorizationException(String message) {
        super(message);
    }
}
