package com.evrizo.engine.sdk.async;

/**
 * An engine request failed with result code 401.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
