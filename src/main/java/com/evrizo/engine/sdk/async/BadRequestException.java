package com.evrizo.engine.sdk.async;

/**
 * An engine request failed with result code 400.
 */
public class BadRequestException extends Exception {
    public BadRequestException(String message) {
        super(message);
    }
}
