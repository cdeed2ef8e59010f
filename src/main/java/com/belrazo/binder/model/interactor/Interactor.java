package com.belrazo.binder.model.interactor;

/**
 * An interactor runs the requests of one part of the binder model against the SDK and reports
 * through callbacks.
 */
public interface Interactor {

    /**
     * The result of one request: its value on success, else the SDK's error code and description.
     */
    interface Callback<T> {
        void onCompleted(T result);

        void onError(int errorCode, String message);
    }
}
