package app.presence;

/**
 * Outcome of a presence fetch or update.
 */
public interface PresenceCallback {

    void onSuccess();
    void onFailure();

}
