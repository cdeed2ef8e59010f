package com.evrizo.engine.sdk;

/**
 * Told before and after a call is answered, declined or hung up; each method gets the call's unique
 * id.
 */
public interface CallsInterceptor {
    void onAnswering(String uniqueId);

    void onAnswered(String uniqueId);

    void onDeclining(String uniqueId);

    void onDeclined(String uniqueId);

    void onHangingUp(String uniqueId);

    void onHungUp(String uniqueId);
}
