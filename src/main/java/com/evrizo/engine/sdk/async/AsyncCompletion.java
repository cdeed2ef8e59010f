package com.evrizo.engine.sdk.async;

/**
 * Completion of an asynchronous engine request, called on the main thread.
 */
public interface AsyncCompletion<T> {
    void onSuccess(AsyncResult<T> result);

    /**
     * t is one of AuthenticationException, AuthorizationException, BadRequestException,
     * NotFoundException or UnknownException.
     */
    void onFailure(Throwable t);
}
