package com.evrizo.engine.sdk.async;

/**
 * An engine request failed for another reason (server unreachable or any other result code).
 */
public class UnknownException extends Exception {
    public UnknownException(String message) {
        super(message);
    }
}
