package com.evrizo.engine.sdk.async;

/**
 * An engine request failed with result code 404.
 */
public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
