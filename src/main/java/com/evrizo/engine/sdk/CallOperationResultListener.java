package com.evrizo.engine.sdk;

/**
 * Result of placing a call.
 */
public interface CallOperationResultListener {

    enum FailureReasons {
        /**
         * The engine is not signed in, or the network policy or a cellular call forbids calls now.
         */
        CallNotAllowed,
        InvalidNumber,
        /**
         * Telecom refused the call.
         */
        ConnectionServiceFailure
    }

    void callOperationSuccess(Call call);

    void callOperationFailure(FailureReasons reason);
}
