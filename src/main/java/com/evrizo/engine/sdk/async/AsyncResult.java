package com.evrizo.engine.sdk.async;

/**
 * The value an asynchronous engine request produced.
 */
public class AsyncResult<T> {
    private final T result;

    public AsyncResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
