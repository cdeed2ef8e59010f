package com.evrizo.engine.sdk;

/**
 * Sign-in and sign-out events of the engine.
 */
public interface EngineListener {

    /**
     * The native SignoutReason values.
     */
    enum SigningOutReason {
        SignoutReasonUnknown,
        SignoutReasonConnectionFailed,
        SignoutReasonAuthenticationFailed,
        SignoutReasonUserDisabled,
        SignoutReasonPasswordExpired
    }

    /**
     * The native SigningInFailure values.
     */
    enum SigningInFailureCode {
        Unknown,
        ConnectionFailed,
        AuthenticationFailed,
        UserDisabled,
        PasswordExpired
    }

    void onSigningOut(SigningOutReason reason);

    void onSignedOut(SigningOutReason reason);

    void onSigningIn();

    void onSignedIn();

    void onSigningInFailed(SigningInFailureCode reason);
}
